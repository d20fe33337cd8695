/*
 * Shows text tabs in a grid with one column per tab. A click is offered to the listener, and the
 * tab becomes selected only when the listener returns true; the old and new tabs are then rebound.
 */
package app.common.adapter

import android.content.Context
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.torrelia.miaoji.R
import com.torrelia.miaoji.app.BaseAdapter

/**
 * A strip of text tabs, one of them selected.
 */
class TabAdapter(context: Context) : BaseAdapter<String>(context) {

    interface OnTabClickListener {
        /** Returns true when the tab's page was shown. */
        fun onTabClick(recyclerView: RecyclerView?, position: Int): Boolean
    }

    var listener: OnTabClickListener? = null

    private var selectedPosition = 0

    init {
        // A click on the tab already selected still reaches the listener. With no listener,
        // nothing is selected.
        setOnItemClickListener { recyclerView, _, position ->
            if (listener?.onTabClick(recyclerView, position) == true) {
                setSelectedPosition(position)
            }
        }
    }

    fun addTab(title: String) {
        addItem(itemCount, title)
        (recyclerView?.layoutManager as? GridLayoutManager)?.spanCount = itemCount
    }

    fun setSelectedPosition(position: Int) {
        val previous = selectedPosition
        selectedPosition = position
        notifyItemChanged(previous)
        notifyItemChanged(position)
    }

    override fun createLayoutManager(context: Context): RecyclerView.LayoutManager =
        GridLayoutManager(context, itemCount.coerceAtLeast(1))

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder = TabHolder()

    inner class TabHolder : BaseViewHolder(R.layout.ui_tab_item) {
        private val titleView: TextView? = findViewById(R.id.tv_tab_title)
        private val lineView = findViewById<android.view.View>(R.id.v_tab_line)

        override fun bind(position: Int) {
            titleView?.text = getItem(position)
            val selected = position == selectedPosition
            getItemView().isSelected = selected
            // INVISIBLE rather than GONE keeps the line's space, so a tab has the same height
            // whether selected or not.
            lineView?.visibility = if (selected) android.view.View.VISIBLE else android.view.View.INVISIBLE
        }
    }
}
