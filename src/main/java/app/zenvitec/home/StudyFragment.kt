/*
 * Displays one piece of card text parsed as HTML. newInstance packs the content and a type-4 flag
 * into the arguments Bundle, where they survive the fragment being recreated. initView reads them
 * back, renders the content with HtmlCompat in legacy mode and centres it horizontally only when
 * the flag is set.
 */
package app.zenvitec.home

import android.os.Bundle
import androidx.core.text.HtmlCompat
import android.view.Gravity
import android.widget.TextView
import app.common.base.BaseActivity
import app.common.base.BaseFragment
import com.torrelia.miaoji.R

/**
 * One analysis page of a card (释义, 出处, ...): its text, which may carry simple HTML. Cards of type 4
 * show it centred.
 */
class StudyFragment : BaseFragment<BaseActivity>() {

    companion object {
        private const val KEY_CONTENT = "content"
        private const val KEY_TYPE_4 = "isType4"

        fun newInstance(content: String?, isType4: Boolean): StudyFragment {
            val fragment = StudyFragment()
            fragment.arguments = Bundle().apply {
                putString(KEY_CONTENT, content)
                putBoolean(KEY_TYPE_4, isType4)
            }
            return fragment
        }
    }

    private val contentView: TextView? by lazy { findViewById(R.id.tv_study_fragment_content) }

    override fun getLayoutId(): Int = R.layout.study_fragment

    override fun initView() {
        // Null content becomes an empty string, so the view shows nothing rather than failing in
        // the parser.
        contentView?.text = HtmlCompat.fromHtml(getStringArg(KEY_CONTENT) ?: "", HtmlCompat.FROM_HTML_MODE_LEGACY)
        if (arguments?.getBoolean(KEY_TYPE_4) == true) contentView?.gravity = Gravity.CENTER_HORIZONTAL
    }
}
