package com.torrelia.miaoji.ui.home.me.view

import android.view.View
import app.common.base.BaseActivity
import com.torrelia.miaoji.R

/**
 * 联系我们: how to reach the team; the button leads to the feedback form.
 */
class ContactUsActivity : BaseActivity() {

    override fun getLayoutId(): Int = R.layout.contact_us_activity

    override fun initView() {
        setOnClickListener(findViewById<View>(R.id.btn_contact_us_feedback))
    }

    override fun onClick(view: View) {
        startActivity(FeedBackActivity::class.java)
    }
}
