/*
 * Shows saved search-history entries as a list of text rows. onCreateViewHolder gives each row a
 * SearchHistoryViewHolder built from search_history_item, and bind reads the item at that position
 * and puts its content into the row's text view.
 */
package app.adapter

import android.content.Context
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import com.torrelia.miaoji.R
import com.torrelia.miaoji.app.BaseAdapter

class SearchHistoryAdapter(context: Context) : BaseAdapter<SearchHistoryAdapter.SearchHistoryItem>(context) {

    // Setters take non-null values, while the stored values may start out as null
    class SearchHistoryItem(@JvmField var id: Int?, @JvmField var content: String?, @JvmField var type: Int?) {

        fun getContent(): String? = content

        fun getId(): Int? = id

        fun getType(): Int? = type

        fun setContent(content: String) {
            this.content = content
        }

        fun setId(id: Int) {
            this.id = id
        }

        fun setType(type: Int) {
            this.type = type
        }
    }

    inner class SearchHistoryViewHolder : BaseViewHolder(R.layout.search_history_item) {

        /**
         * The lazy delegate runs the view lookup once, on first access, and reuses the result for
         * the rest of this holder's life.
         */
        val historyText by lazy {
            findViewById<AppCompatTextView>(R.id.tx_history)
        }

        override fun bind(position: Int) {
            getItem(position).let {
                // TextView treats null text as empty, so an item whose content is still null shows
                // a blank row.
                historyText?.text = it.getContent()
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder = SearchHistoryViewHolder()
}
