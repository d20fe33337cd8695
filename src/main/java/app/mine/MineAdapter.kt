/*
 * Renders each MenuItem as one row. onCreateViewHolder always returns a MenuViewHolder, whose icon
 * and title views are filled from the item at the bound position.
 */
package app.mine

import android.content.Context
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.torrelia.miaoji.R
import com.torrelia.miaoji.app.BaseAdapter

/**
 * The menu rows of the "me" page: icon and title; the click handler switches on [MenuItem.id].
 */
class MineAdapter(context: Context) : BaseAdapter<MineAdapter.MenuItem>(context) {

    data class MenuItem(val id: Int, val title: String, val iconRes: Int)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder = MenuViewHolder()

    inner class MenuViewHolder : BaseViewHolder(R.layout.mine_item) {

        /**
         * Looked up once per holder on first use and then kept; nullable, so a layout without the
         * id just leaves that part blank.
         */
        private val iconView: ImageView? by lazy { findViewById(R.id.iv_mine_item_icon) }
        private val titleView: TextView? by lazy { findViewById(R.id.tv_mine_item_title) }

        override fun bind(position: Int) {
            val item = getItem(position)
            iconView?.setImageResource(item.iconRes)
            titleView?.text = item.title
        }
    }
}
