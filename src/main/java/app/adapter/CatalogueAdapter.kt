/*
 * Shows a category tree as a flat list of rows and expands or collapses branches by editing that
 * list in place. Binding styles each row from buttonStatus, sizes and indents it by the bean's
 * leave depth, and shows the arrow only for beans with children. toggleItem inserts a bean's
 * childList right after it, or removes it through removeChildren, which also closes open
 * sub-branches. Each bean's isOpen flag must match whether its children are actually in the list.
 */
package app.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.torrelia.miaoji.app.BaseAdapter
import app.common.ui.PayApi
import com.torrelia.miaoji.R
import com.torrelia.miaoji.http.api.zenvitec.SentenceCatalogueApi
import com.torrelia.miaoji.http.api.zenvitec.SentenceCatalogueApi.Bean

class CatalogueAdapter(context: Context) :
    BaseAdapter<SentenceCatalogueApi.Bean>(context) , PayApi{

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        return CatalogueViewHolder()
    }
    inner class CatalogueViewHolder : BaseViewHolder(R.layout.cp_catalogue_item) {


        // Left padding per nesting level, in dp
        private val indentStep = 10f
        /**
         * Each view is looked up once, on first access, and then reused every time this recycled
         * holder is bound again.
         */
        private val iconView: AppCompatImageView? by lazy { findViewById(R.id.iv_cp_catalogue_icon) }
        private val nameView: AppCompatTextView? by lazy { findViewById(R.id.tv_cp_catalogue_name) }
        private val countView: AppCompatTextView? by lazy { findViewById(R.id.tv_cp_catalogue_count) }
        private val totalView: AppCompatTextView? by lazy { findViewById(R.id.tv_cp_catalogue_total) }

        @SuppressLint("SetTextI18n")
        override fun bind(position: Int) {
            val item = getItem(position)
            // Styling runs first and sets color and typeface in every branch, so a recycled holder
            // never keeps the previous row's look.
            applyLevelStyle(item.buttonStatus)

            nameView?.text = item.categoryName
            countView!!.text = "" + item.unLearnCardTotal
            totalView!!.text = "/" + item.cardTotal

            if (item.childList.size > 0) {
                iconView?.visibility = View.VISIBLE
            } else {
                iconView?.visibility = View.GONE
            }

            // The arrow image is set even while hidden, so it is already correct if the row gains
            // children; isOpen picks the open or closed drawable.
            iconView?.setImageResource(
                if (item.isOpen) R.drawable.catalogue_open_ic else R.drawable.catalogue_close_ic
            )

            // Depth sets the font size in sp: leave 0 gives 16, leave 1 gives 14, and any other
            // value gives 12.
            if (item.leave == 0) {
                nameView!!.setTextSize(16f)
            } else if (item.leave == 1) {
                nameView!!.setTextSize(14f)
            } else {
                nameView!!.setTextSize(12f)
            }

            // The indent grows by 10 dp per level, converted to pixels by dpToPx: leave 0 gives 10
            // dp, and leave 2 gives 30 dp.
            getItemView().setPadding(
                dpToPx(
                    context,
                    (item.leave + 1) * indentStep
                ), 0, 0, 0
            )

            // The tags hold the position from the latest bind and are overwritten on each rebind.
            totalView!!.setTag(position)
            nameView!!.setTag(position)
        }

        private fun applyLevelStyle(levelStatus: Int) {
            // Statuses 1 and 5 make the name bold, and 4 and 5 turn the count blue. Any status
            // other than 1, 2, 4 or 5 greys the name and icon to black_9.
            when (levelStatus) {
                1 -> {
                    countView!!.setTextColor(getColor(R.color.common_black_6))
                    nameView!!.setTextColor(getColor(R.color.common_black_3))
                    nameView!!.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD))
                    if (iconView != null) {
                        iconView!!.setColorFilter(getColor(R.color.common_black_3))
                    }
                }

                2 -> {
                    countView!!.setTextColor(getColor(R.color.common_black_6))
                    nameView!!.setTextColor(getColor(R.color.common_black_3))
                    if (iconView != null) {
                        iconView!!.setColorFilter(getColor(R.color.common_black_3))
                    }
                    nameView!!.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL))
                }

                4 -> {
                    countView!!.setTextColor(getColor(R.color.common_blue_color))
                    nameView!!.setTextColor(getColor(R.color.common_black_3))
                    if (iconView != null) {
                        iconView!!.setColorFilter(getColor(R.color.common_black_3))
                    }
                    nameView!!.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL))
                }

                5 -> {
                    countView!!.setTextColor(getColor(R.color.common_blue_color))
                    nameView!!.setTextColor(getColor(R.color.common_black_3))
                    if (iconView != null) {
                        iconView!!.setColorFilter(getColor(R.color.common_black_3))
                    }
                    nameView!!.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD))
                }

                else -> {
                    countView!!.setTextColor(getColor(R.color.common_black_6))
                    nameView!!.setTextColor(getColor(R.color.common_black_9))
                    if (iconView != null) {
                        iconView!!.setColorFilter(getColor(R.color.common_black_9))
                    }
                    nameView!!.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL))
                }
            }
        }
    }

    // Removes every entry under the given parent from the flattened list, also collapsing open sub-levels
    fun removeChildren(id: Int, list: MutableList<Bean>, start: Int) {
        // The scan runs from start to the end of the list. After removeAt, the index is
        // decremented so that the index++ revisits the slot the next entry shifted into. An open
        // removed child is closed, and its own children are removed by the recursive call from
        // that same spot.
        var index = start
        while (index < list.size) {
            val data = list[index]
            if (id == data.parentId) {
                list.removeAt(index--)

                if (data.childList.size > 0 && data.isOpen) {
                    data.isOpen = false
                    removeChildren(data.categoryId, list, index)
                }
            }
            index++
        }
    }

    // Expands or collapses the entry at the given position in the flattened list
    fun toggleItem(mList: MutableList<Bean>, position: Int) {
        val data = mList[position]

        // Collapsing scans from 0 because children are matched by parentId, not by position. When
        // expanding, a bean at position 2 with leave 0 and three children sets them to leave 1 and
        // places them at positions 3 to 5.
        if (data.isOpen) {
            data.isOpen = false
            removeChildren(data.categoryId, mList, 0)
        } else {
            data.isOpen = true
            val childrenList: List<Bean> = data.childList

            val childCount = childrenList.size
            val leave = data.leave + 1

            for (i in 0 until childCount) {
                childrenList[i].leave = leave
            }

            // Only the list and the beans' fields change here; this method does not notify the
            // adapter.
            mList.addAll(position + 1, childrenList)
        }

    }

}
