/*
 * Shows the records studied today for one book and lets the user open any of them in the detail
 * screen. The launcher stores the book id and name as intent extras. The request reads the id
 * back, and the click handler reads the name. Records reach the list only through
 * loadTodayRecords, whose callback fills the adapter created in initView.
 */
package com.torrelia.miaoji.ui.home.zenvitec.view

import app.adapter.StudyCollectAdapter
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.common.base.BaseActivity
import com.torrelia.miaoji.http.HttpCallback
import com.torrelia.miaoji.R
import com.torrelia.miaoji.http.api.zenvitec.StudyInfoApi
import com.torrelia.miaoji.http.api.zenvitec.StudyRecordTodayApi
import com.torrelia.miaoji.http.model.HttpData
import app.common.base.RecyclerAdapter
import com.torrelia.miaoji.http.HttpClient
import app.common.util.JsonHelper

class StudyCompleteActivity : BaseActivity() {
    companion object Launcher {
        fun start(context: Context, bookId: String?, bookName: String?) {
            val intent = Intent(context, StudyCompleteActivity::class.java)
            intent.putExtra("studyBookId", bookId)
            intent.putExtra("studyBookName", bookName)
            // Starting an activity from a non-Activity context, such as an application or service
            // context, requires the new-task flag.
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.study_complete_activity
    }

    private val recyclerView: RecyclerView? by lazy { findViewById(R.id.rv_study_complete) }
    private val backButton: TextView? by lazy { findViewById(R.id.btn_study_complete_back) }
    private var adapter: StudyCollectAdapter? = null

    override fun initData() {
        loadTodayRecords()
    }

    override fun initView() {
        // This adapter must exist before the today-records response arrives, because that callback
        // dereferences it with !!.
        adapter = StudyCollectAdapter(this, true)
        adapter!!.setOnItemClickListener(RecordItemClickListener(adapter!!, this))
        recyclerView?.adapter = adapter
        backButton?.setOnClickListener { finish() }
    }

    /**
     * Sends the book id to the today-records endpoint. A null response or null data list leaves
     * the list unchanged.
     */
    fun loadTodayRecords() {
        HttpClient.get(this).api(
            StudyRecordTodayApi().setBookId(getString("studyBookId").toString())
        ).request(object : HttpCallback<HttpData<List<StudyRecordTodayApi.Bean>>>(this) {
            override fun onSucceed(data: HttpData<List<StudyRecordTodayApi.Bean>>?) {
                data?.data?.let {
                    adapter!!.setData(it)
                }
            }
        })
    }

    /**
     * Opens the detail screen for the tapped record and passes the book name read from the owning
     * activity's extras.
     */
    class RecordItemClickListener(
        private val adapter: StudyCollectAdapter,
        private val activity: StudyCompleteActivity
    ) :
        RecyclerAdapter.ItemClickListener {
            override fun onItemClick(recyclerView: RecyclerView?, view: View?, position: Int) {
                val data = adapter.getItem(position)
                // Only the card id comes from the tapped record. Every other field is zero, false
                // or an empty string before the object is serialized to JSON for the detail
                // screen.
                val info = StudyInfoApi.SentenceInfo(
                    data.cardId, 0, false, false, "", "", 0, 0, 0, 0, 0, 0
                )
                StudyDetailActivity.start(adapter.getContext(), 0,
                     JsonHelper.getSingletonGson().toJson(info), "", activity.getString("studyBookName"),
                     false, 1
                     )
            }
        }
}
