/*
 * Shows sentence bank entries as rows of a list, one row per GalbeNiaApi.SentenceBankBean. The
 * adapter gives every row a SentenceHotViewHolder inflated from sentence_hot_item. On bind, the
 * holder reads the item at its position through getItem and fills in the cover image, name,
 * learned count, total and reset button.
 */
package sentence

import android.content.Context
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.torrelia.miaoji.R
import com.torrelia.miaoji.http.api.zenvitec.GalbeNiaApi
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.torrelia.miaoji.app.BaseAdapter
import com.bumptech.glide.Glide

/**
 *    desc   : 热门：句库适配器
 */
 class SentenceHotAdapter(context: Context): BaseAdapter<GalbeNiaApi.SentenceBankBean>(context) {

    /**
     * The same holder is returned whatever the viewType, so every row uses one layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        return SentenceHotViewHolder()
    }

    inner class SentenceHotViewHolder : BaseViewHolder(R.layout.sentence_hot_item) {
        /**
         * Each lazy lookup runs on first access and is then kept for the holder's lifetime, so a
         * recycled row reuses its view references.
         */
        private val cover: AppCompatImageView? by lazy { findViewById(R.id.iv_sentence_cover) }
        private val name: AppCompatTextView? by lazy { findViewById(R.id.tv_sentence_name) }
        private val currentCount: AppCompatTextView? by lazy { findViewById(R.id.tv_sentence_current_count) }
        private val total: AppCompatTextView? by lazy { findViewById(R.id.tv_sentence_total) }
        private val resetButton: AppCompatTextView? by lazy { findViewById(R.id.btn_sentence_reset) }

        override fun bind(position: Int) {
            val itemData = getItem(position)
            // Cover image: cropped, then rounded by 5dp
            Glide.with(context).load(itemData.img)
                .transform(
                    MultiTransformation(
                        CenterCrop(),
                        RoundedCorners(this@SentenceHotAdapter.resources.getDimension(R.dimen.dp_5).toInt())
                    )
                )
                .into(cover!!)
            name?.text = itemData.name
            currentCount?.text = itemData.learnNum.toString()
            // Count and total sit in separate views: learnNum 3 and count 20 show "3" beside
            // "/20句".
            total?.text = "/${itemData.count}句"
            // The reset button is usable only once progress exists: learnNum 0 disables it, and
            // learnNum 3 enables it.
            resetButton?.isEnabled = itemData.learnNum != 0
        }
    }
}
