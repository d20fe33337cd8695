/*
 * Shows the chosen photos as a horizontal strip. createLayoutManager supplies a horizontal
 * LinearLayoutManager. Each PhotoViewHolder loads its item's path with Glide, centre-cropped, and
 * shows the delete view only when the item is deletable.
 */
package app.mine

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.torrelia.miaoji.R
import com.torrelia.miaoji.app.BaseAdapter

/**
 * The photos picked for a report, in a row; a deletable photo shows its delete button.
 */
class PhotoAdapter(context: Context) : BaseAdapter<PhotoAdapter.Item>(context) {

    /**
     * The path is exposed only through a getter; deletable affects nothing but the delete view's
     * visibility at bind time.
     */
    class Item(private val path: String, val deletable: Boolean) {
        fun getPath(): String = path
    }

    override fun createLayoutManager(context: Context): RecyclerView.LayoutManager =
        LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder = PhotoViewHolder()

    inner class PhotoViewHolder : BaseViewHolder(R.layout.photo_item) {

        private val imageView: ImageView? by lazy { findViewById(R.id.iv_photo_select_image) }
        private val deleteView: View? by lazy { findViewById(R.id.iv_photo_select_delete) }

        override fun bind(position: Int) {
            val item = getItem(position)
            imageView?.let { Glide.with(context).load(item.getPath()).centerCrop().into(it) }
            // Visibility is set on every bind, in both directions, because a recycled holder still
            // carries the previous item's visibility.
            deleteView?.visibility = if (item.deletable) View.VISIBLE else View.GONE
        }
    }
}
