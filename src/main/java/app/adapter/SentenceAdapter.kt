/*
 * Binds sentence bank beans into cards. The cover is loaded with Glide, center-cropped and then
 * rounded with the dp_10 dimension as radius. Name, introduce and the heat count fill the text
 * views. Price decides whether the paid tag and price appear, and isBuy picks the tag wording.
 */
package app.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.torrelia.miaoji.app.BaseAdapter
import com.bumptech.glide.Glide
import com.torrelia.miaoji.R
import com.torrelia.miaoji.http.api.zenvitec.GalbeNiaApi.SentenceBankBean
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.resource.bitmap.CenterCrop

class SentenceAdapter(context: Context) :
    BaseAdapter<SentenceBankBean>(context) {

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): BaseViewHolder {
        return SentenceViewHolder()
    }

    inner class SentenceViewHolder :
        BaseViewHolder(R.layout.cp_sentence_item) {

        private val coverView: ImageView? by lazy { findViewById(R.id.iv_sentence_cover) }
        private val tagView: TextView? by lazy { findViewById(R.id.tv_sentence_tag) }
        private val titleView: TextView? by lazy { findViewById(R.id.tv_sentence_title) }
        private val synopsisView: TextView? by lazy { findViewById(R.id.tv_sentence_synopsis) }
        private val priceView: TextView? by lazy { findViewById(R.id.tv_sentence_price) }
        private val hotView: TextView? by lazy { findViewById(R.id.tv_sentence_hot) }

        override fun bind(position: Int) {
            val sentenceBean = getItem(position)
            coverView?.let {
                // Loading is skipped when the cover view is absent. CenterCrop runs before
                // RoundedCorners, so the corners are cut from the cropped image.
                Glide.with(context)
                    .load(sentenceBean.img)
                    .transform(MultiTransformation(CenterCrop(), RoundedCorners(resources.getDimension(R.dimen.dp_10).toInt())))
                    .into(it)
            }
            titleView?.text = sentenceBean.name
            synopsisView?.text = sentenceBean.introduce
            // Appends 热度 (heat) to the number, so 120 becomes 120热度.
            hotView?.text = "${sentenceBean.degreeHeat}热度"
            // Free entries hide the paid tag and the price
            when (sentenceBean.price) {
                // Only an exact 0.0 counts as free. INVISIBLE keeps the space of both views, so
                // the card layout does not shift between free and paid rows.
                0.0 -> {
                    tagView?.visibility = View.INVISIBLE
                    priceView?.visibility = View.INVISIBLE
                }

                else -> {
                    tagView?.visibility = View.VISIBLE
                    // An isBuy of 1 shows 已付费, and any other value shows 付费. For example, price
                    // 9.9 with isBuy 0 gives the tag 付费 and the text 价格：￥9.9.
                    tagView?.text = if (sentenceBean.isBuy == 1) {
                        "已付费"
                    } else "付费"

                    priceView?.visibility = View.VISIBLE
                    priceView?.text = "价格：￥${sentenceBean.price}"
                }
            }
        }

    }
}
