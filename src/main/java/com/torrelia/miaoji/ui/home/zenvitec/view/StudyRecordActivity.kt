/*
 * Shows a book's study records split into three tabs, each backed by a StudyRecordFragment for one
 * status code. The tab strip and the ViewPager stay in step in both directions: tapping a tab
 * moves the pager, and selecting a page highlights the tab. Both the book id and the name must be
 * in the intent, because every fragment and the search action read them with !!.
 */
package com.torrelia.miaoji.ui.home.zenvitec.view

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.common.base.BaseActivity
import app.common.base.BaseFragment
import com.hjq.bar.TitleBar
import com.torrelia.miaoji.R
import app.common.base.FragmentAdapter
import app.zenvitec.home.StudyRecordFragment
import app.common.adapter.TabAdapter

/**
 * 学习记录
 */
class StudyRecordActivity : BaseActivity(), TabAdapter.OnTabClickListener, ViewPager.OnPageChangeListener {
    companion object Launcher {
        fun start(context: Context, bookId: String, bookName: String) {
            val intent = Intent(context, StudyRecordActivity::class.java)
            intent.putExtra("studyBookId", bookId)
            intent.putExtra("studyBookName", bookName)
            // Starting an activity from a non-Activity context requires the new-task flag.
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.study_record_activity
    }

    private val tabList: RecyclerView? by lazy { findViewById(R.id.rv_study_record_tab) }
    private val pager: ViewPager? by lazy { findViewById(R.id.vp_study_record_pager) }
    private var adapter: TabAdapter? = null
    private var pagerAdapter: FragmentAdapter<BaseFragment<*>>? = null

    override fun initData() {
        // The adapter is created in initView. While it is null these calls do nothing, so the tabs
        // and the click listener appear only if initView ran first. The titles follow the same
        // order as the pages.
        adapter?.addTab("学习中")
        adapter?.addTab("未学习")
        adapter?.addTab("搁置")
        adapter?.listener = this
    }

    override fun initView() {
        pagerAdapter = FragmentAdapter<BaseFragment<*>>(this)
        // Status codes 1, 2 and 3 are added in tab order, so each page index equals its tab index.
        pagerAdapter!!.addFragment(
            StudyRecordFragment.newInstance(1,
                getString("studyBookId")!!, getString("studyBookName")!!),
            "学习中"
        )
        pagerAdapter!!.addFragment(
            StudyRecordFragment.newInstance(2,
                getString("studyBookId")!!, getString("studyBookName")!!),
            "未学习"
        )
        pagerAdapter!!.addFragment(
            StudyRecordFragment.newInstance(3,
                getString("studyBookId")!!, getString("studyBookName")!!),
            "搁置"
        )
        pager?.adapter = pagerAdapter
        pager?.addOnPageChangeListener(this)
        adapter = TabAdapter(this)
        tabList?.adapter = adapter
    }

    /**
     * Uses the tab position directly as the page index, which relies on the matching order set up
     * in initView and initData.
     */
    override fun onTabClick(recyclerView: RecyclerView?, position: Int): Boolean {
        pager?.currentItem = position
        return true
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

    }

    /**
     * Highlights the matching tab whenever the page changes, whether by swiping or by a tab tap.
     */
    override fun onPageSelected(position: Int) {
        adapter?.setSelectedPosition(position)
    }

    override fun onPageScrollStateChanged(state: Int) {
    }

    /**
     * Detaches the pager adapter and both listeners so the pager and the tab adapter stop
     * referring to this activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        pager?.adapter = null
        pager?.removeOnPageChangeListener(this)
        adapter?.listener = null
    }

    /**
     * Opens sentence search for the same book, passing along the id and name from this activity's
     * extras.
     */
    override fun onRightClick(titleBar: TitleBar?) {
        SentenceSearchActivity.start(context, getString("studyBookId")!!, getString("studyBookName")!!)
    }
}
