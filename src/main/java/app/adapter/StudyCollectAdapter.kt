/*
 * Lists today's study records as single text rows. The mComplete flag picks which record field
 * each row shows. It is set from the constructor but can be changed later.
 */
package app.adapter

import android.content.Context
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import com.torrelia.miaoji.R
import com.torrelia.miaoji.http.api.zenvitec.StudyRecordTodayApi
import com.torrelia.miaoji.app.BaseAdapter

class StudyCollectAdapter(context: Context, isComplete: Boolean) : BaseAdapter<StudyRecordTodayApi.Bean>(context) {

    /**
     * Changing this flag affects only rows bound after the change. Rows already on screen keep
     * their old text until they are rebound.
     */
    var mComplete: Boolean = isComplete

    inner class StudyCollectViewHolder : BaseViewHolder(R.layout.study_collect_item) {

        val contentView by lazy {
            findViewById<AppCompatTextView>(R.id.tv_collect_content)
        }

        override fun bind(position: Int) {
            getItem(position).let {
                // With mComplete true, a record shows its cardName. With false, the same record
                // shows its title instead.
                contentView?.text = if (mComplete) it.cardName else it.title
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder = StudyCollectViewHolder()
}
