/*
 * Lists MoreProductsApi.Bean entries. Each ProductViewHolder loads the bean's icon with Glide,
 * showing the app logo until the image arrives, and writes the bean's name and intro into two text
 * views.
 */
package app.mine

import android.content.Context
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.torrelia.miaoji.R
import com.torrelia.miaoji.app.BaseAdapter
import com.torrelia.miaoji.http.api.me.MoreProductsApi

/**
 * The team's other apps: icon, name and introduction.
 */
class ProductsAdapter(context: Context) : BaseAdapter<MoreProductsApi.Bean>(context) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder = ProductViewHolder()

    inner class ProductViewHolder : BaseViewHolder(R.layout.product_item) {

        private val iconView: ImageView? by lazy { findViewById(R.id.iv_product_icon) }
        private val nameView: TextView? by lazy { findViewById(R.id.tv_product_name) }
        private val introView: TextView? by lazy { findViewById(R.id.tv_product_intro) }

        override fun bind(position: Int) {
            val bean = getItem(position)
            // Glide shows the placeholder while the new image loads, so a recycled row does not
            // keep showing another product's icon.
            iconView?.let { Glide.with(context).load(bean.icon).placeholder(R.mipmap.app_logo).into(it) }
            nameView?.text = bean.name
            introView?.text = bean.intro
        }
    }
}
