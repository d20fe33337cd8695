package app.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.torrelia.miaoji.R
import com.torrelia.miaoji.app.BaseAdapter
import com.torrelia.miaoji.http.api.zenvitec.StudyRecordApi

/**
 * Study record rows: sentence, schedule status and counts. [type] is the list the rows come from:
 * 1 学习中, 2 未学习, 3 搁置, 4 search results. Not-learned rows have no record to relearn, so they get no
 * relearn button.
 */
class RecordAdapter(context: Context, private val type: Int) : BaseAdapter<StudyRecordApi.RecordInfo>(context) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder = RecordViewHolder()

    inner class RecordViewHolder : BaseViewHolder(R.layout.record_item) {

        private val titleView: TextView? by lazy { findViewById(R.id.tv_record_title) }
        private val statusView: TextView? by lazy { findViewById(R.id.tv_record_status) }
        private val countView: TextView? by lazy { findViewById(R.id.tv_record_count) }
        private val relearnView: View? by lazy { findViewById(R.id.btn_sr_relearn) }

        override fun bind(position: Int) {
            val item = getItem(position)
            titleView?.text = item.title
            statusView?.text = item.statusDesc
            countView?.text = "复习${item.recordCount}次 · 遗忘${item.forgetCount}次"
            relearnView?.visibility = if (type != 2 && item.recordId != 0) View.VISIBLE else View.GONE
        }
    }
}
