/*
 * Drives a horizontal tab strip with one RecyclerView row per title. Attaching to a RecyclerView
 * stores it and installs a horizontal LinearLayoutManager. The stored RecyclerView is passed to
 * the click listener and used for scrolling. Selection is a single index: a tapped tab becomes
 * selected only when the listener returns true. setSelectedIndex rebinds the old and new rows and
 * then scrolls to the new one.
 */
package app.zenvitec.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.torrelia.miaoji.R

/**
 * The tab strip over the card's analysis pages: one title per page, the selected one marked by its
 * colour and underline; the tabs scroll. Its one caller passes [mode] 1 and [fixed] false.
 */
class StudyPagerAdapter(private val context: Context, mode: Int, fixed: Boolean) :
    RecyclerView.Adapter<StudyPagerAdapter.TabViewHolder>() {

    interface OnItemClickListener {
        fun onItemClick(recyclerView: RecyclerView?, position: Int): Boolean
    }

    private val titles = ArrayList<String>()
    private var selectedIndex = 0
    private var listener: OnItemClickListener? = null
    private var recyclerView: RecyclerView? = null

    fun addTitle(title: String?) {
        // A null title becomes an empty tab instead of being skipped, so tab positions stay in
        // step with the order of addTitle calls.
        titles.add(title ?: "")
        notifyItemInserted(titles.size - 1)
    }

    fun setOnItemClickListener(listener: OnItemClickListener?) {
        this.listener = listener
    }

    fun setSelectedIndex(index: Int) {
        // The same index needs no redraw or scroll.
        if (index == selectedIndex) return
        val old = selectedIndex
        selectedIndex = index
        // Rebinding both rows moves the highlight: when the index changes from 0 to 2, row 0 loses
        // its underline and row 2 gains it.
        notifyItemChanged(old)
        notifyItemChanged(index)
        recyclerView?.smoothScrollToPosition(index)
    }

    override fun getItemCount(): Int = titles.size

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = recyclerView
        recyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = null
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TabViewHolder =
        TabViewHolder(LayoutInflater.from(context).inflate(R.layout.study_pager_tab_item, parent, false))

    override fun onBindViewHolder(holder: TabViewHolder, position: Int) {
        val selected = position == selectedIndex
        holder.titleView.text = titles[position]
        holder.titleView.isSelected = selected
        holder.lineView.visibility = if (selected) View.VISIBLE else View.INVISIBLE
        holder.itemView.setOnClickListener {
            // The position is read at click time rather than captured at bind time, so it stays
            // correct after inserts; NO_POSITION means the holder is no longer bound, and the
            // click is ignored.
            val index = holder.bindingAdapterPosition
            // A missing listener, or one that returns false, leaves the selection unchanged.
            if (index != RecyclerView.NO_POSITION && listener?.onItemClick(recyclerView, index) == true) {
                setSelectedIndex(index)
            }
        }
    }

    class TabViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleView: TextView = itemView.findViewById(R.id.tv_study_tab_title)
        val lineView: View = itemView.findViewById(R.id.v_study_tab_line)
    }
}
