/*
 * Shows the home screen's bottom navigation as a grid with one column per item, so the items share
 * the width equally. A click goes to the listener first, and the item becomes selected only when
 * the listener reports that its page was shown. selectTab then rebinds the old and new positions,
 * so each holder's selected state follows selectedPosition.
 */
package app.common.adapter

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.torrelia.miaoji.R
import com.torrelia.miaoji.app.BaseAdapter

/**
 * The bottom navigation of the home screen: one icon-and-title item per page, one of them selected.
 */
class NavigationAdapter(context: Context) : BaseAdapter<NavigationAdapter.TabItem>(context) {

    class TabItem(val title: String, val icon: Drawable?)

    interface OnTabSelectedListener {
        /** Returns true when the page was shown, which selects the item. */
        fun onNavigationSelected(position: Int): Boolean
    }

    private var selectedPosition = 0
    private var listener: OnTabSelectedListener? = null

    init {
        // A click on the item already selected is ignored. With no listener the null result is not
        // true, so nothing changes.
        setOnItemClickListener { _, _, position ->
            if (position != selectedPosition && listener?.onNavigationSelected(position) == true) {
                selectTab(position)
            }
        }
    }

    fun addItem(item: TabItem) {
        // The span count is raised to the new item count to keep one column per item; for example,
        // a fourth item turns three columns into four.
        addItem(itemCount, item)
        (recyclerView?.layoutManager as? GridLayoutManager)?.spanCount = itemCount
    }

    fun setOnTabSelectedListener(listener: OnTabSelectedListener?) {
        this.listener = listener
    }

    fun selectTab(position: Int) {
        val previous = selectedPosition
        selectedPosition = position
        // Both positions are rebound: the old one to clear its selection and the new one to show
        // it.
        notifyItemChanged(previous)
        notifyItemChanged(position)
    }

    override fun createLayoutManager(context: Context): RecyclerView.LayoutManager =
        GridLayoutManager(context, itemCount.coerceAtLeast(1))

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder = ItemHolder()

    inner class ItemHolder : BaseViewHolder(R.layout.ui_navigation_item) {
        private val iconView: ImageView? = findViewById(R.id.iv_navigation_icon)
        private val titleView: TextView? = findViewById(R.id.tv_navigation_title)

        override fun bind(position: Int) {
            val item = getItem(position)
            iconView?.setImageDrawable(item.icon)
            titleView?.text = item.title
            getItemView().isSelected = position == selectedPosition
        }
    }
}
