/*
 * Renders a vertical list of sentence-bank sections, each row holding a title, an optional "more"
 * link and a three-column grid of banks built by the nested SentenceAdapter. A tap on a grid item
 * opens the hot-sentence screen, opens the purchase screen, posts a "cpRefresh" event when the
 * bank is already the selected one, or asks for confirmation and then switches banks over HTTP.
 * The owner must keep selectedId current, because every click decision compares against it.
 * SearchAdapter reuses the grid without a parent row, so its item count is never capped.
 */
package sentence

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.common.ui.ToastHost
import app.common.base.BaseDialog
import com.torrelia.miaoji.http.HttpCallback
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.jeremyliao.liveeventbus.LiveEventBus
import com.torrelia.miaoji.R
import app.common.base.BaseActivity
import com.torrelia.miaoji.app.BaseAdapter
import com.torrelia.miaoji.http.api.zenvitec.SentenceBankSwitchApi
import com.torrelia.miaoji.http.api.zenvitec.GalbeNiaApi
import com.torrelia.miaoji.http.model.HttpData
import com.torrelia.miaoji.ui.home.resource.view.SentenceBankBuyActivity
import com.torrelia.miaoji.ui.home.resource.view.SentenceHotActivity
import app.common.dialog.MessageDialog
import com.torrelia.miaoji.http.HttpClient
import com.bumptech.glide.Glide

/**
 * 选句界面适配器
 * */
class SentenceBankAdapter(context: Context) :BaseAdapter<GalbeNiaApi.ResInfo>(context), ToastHost {

    /**
     * Section kinds, compared against ResInfo.sortType and SentenceBankBean-level sortType to
     * choose click handling, tag text and content text.
     */
    companion object{
        // 已有词句
        const val TYPE_OWNED = 1
        // 热门词句
        const val TYPE_HOT = 2
        // 选择词句
        const val TYPE_PAID = 3
    }

    /**
     * Id of the bank currently in use; a tap on the bank with this id only posts a refresh instead
     * of prompting a switch.
     */
    var selectedId = 0

     /**
      * Every row uses the same holder, so viewType is ignored.
      */
     override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        return BankItemHolder()
    }

    /**
     *  词句类型选择 类型的适配器
     * */
    inner class BankItemHolder : BaseViewHolder(R.layout.sentence_bank_item){

        private val titleView: AppCompatTextView? by lazy {
            findViewById(R.id.tv_sentence_bank_title)
        }

        private val moreView: AppCompatTextView? by lazy {
            findViewById(R.id.tv_sentence_bank_more)
        }

        private val bankListView : RecyclerView? by lazy{
            findViewById(R.id.rv_sentence_bank)
        }

        /**
         * Replaced on every bind, so a recycled row never keeps the previous section's books.
         */
        private var innerAdapter : SentenceAdapter? = null

        override fun bind(position: Int) {
            val info = getItem(position)

            titleView?.text = (info.typeName)
            // INVISIBLE rather than GONE keeps the header height the same for every section type.
            moreView?.visibility = (if (info.sortType == TYPE_PAID) View.VISIBLE else View.INVISIBLE)

            // 创建 內部的 句子 适配器 内层
            val sentenceAdapter = SentenceAdapter(context, info.sortType, true)
            // This position shadows the row position and indexes the inner grid, which is what
            // getItem on sentenceAdapter needs.
            sentenceAdapter.setOnItemClickListener { _, _, position ->
                val bean = sentenceAdapter.getItem(position)

                // Hot items navigate only; they never trigger a switch or purchase check.
                if (info.sortType == TYPE_HOT) {
                    // 跳转 热门词句 界面
                    SentenceHotActivity.start(sentenceAdapter.context,selectedId,bean.typeId,bean.name)
                }else {
                    // Owned banks skip the purchase check; a bank that is not the current one
                    // falls through to promptSwitch.
                    if (info.sortType == TYPE_OWNED) {
                        // 如果是 当前词库
                        if (bean.bookIdValue == selectedId) {
                            // 刷新界面就行了
                            LiveEventBus.get<Int>("cpRefresh").post(2)
                            return@setOnItemClickListener
                        }
                    }else {// 选择词库
                        // Only isBuy values 1 and 2 count as usable; e.g. isBuy 0 opens the
                        // purchase screen and stops, so no switch is attempted.
                        if (bean.isBuy != 1 && bean.isBuy != 2) {
                            SentenceBankBuyActivity.start(sentenceAdapter.context,bean.bookIdValue)
                            return@setOnItemClickListener
                        }

                        // Checked after the purchase test, so an unpurchased current bank still
                        // leads to the purchase screen.
                        if (bean.bookIdValue == selectedId) {
                            // 刷新界面就行了
                            LiveEventBus.get<Int>("cpRefresh").post(2)
                            return@setOnItemClickListener
                        }
                    }
                    // 切换词句
                    promptSwitch(bean.bookIdValue)
                }
            }

            // Data is set after the adapter is attached, so the grid lays out the section's books
            // directly.
            innerAdapter = sentenceAdapter
            bankListView?.adapter = innerAdapter
            innerAdapter?.setData(info.books)
        }
    }

    /**
     * 切换词句
     * */
    private fun promptSwitch(bookId: Int) {
        // The title view is hidden so only the switch hint message shows; nothing runs on cancel.
        MessageDialog.MessageDialogBuilder(context)
                .setVisibility(R.id.tv_ui_title, View.GONE)
                .setMessage(R.string.sentence_bank_switch_hint)
                .setListener(object: MessageDialog.MessageDialogListener {
                    // The server switch runs only after the user confirms.
                    override fun onConfirm(dialog: BaseDialog?) {
                        confirmSwitch(bookId)
                    }
                })
                .show()
    }

    /**
     * 确认 切换
     * */
    private fun confirmSwitch(bookId: Int){
        // The context must be a BaseActivity, otherwise both casts throw.
        HttpClient.post(context as BaseActivity)
                .api(SentenceBankSwitchApi().setBookId(bookId.toString()))
                .request(object : HttpCallback<HttpData<Any?>>(context as BaseActivity) {
                    // The toast and the refresh event fire only on a successful response; on
                    // failure nothing here is posted.
                    override fun onSucceed(data: HttpData<Any?>?) {
                        showToastRes(R.string.operation_success)
                        // Posts 1 here, while the same-bank taps post 2, so listeners can tell a
                        // real switch from a plain refresh.
                        LiveEventBus.get<Int>("cpRefresh").post(1)
                    }
                })
    }

    /**
     * 具体的句子 适配器 内层
     * @param sortType List类型： "1" : 已有词句 "2" : 热门词句 "3" : 精选词库
     * */
    open class SentenceAdapter(context: Context, var sortType: Int, var hasParent :Boolean = false):
            BaseAdapter<GalbeNiaApi.SentenceBankBean>(context) {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SentenceItemHolder {
            return SentenceItemHolder()
        }

        /**
         * Inside a paid section the grid shows at most one row: with 7 books it reports 3, with 2
         * books it reports 2; standalone grids show all items.
         */
        override fun getItemCount(): Int {
            return if (hasParent && sortType == TYPE_PAID && super.getItemCount() > 3) {
                3
            }else super.getItemCount()
        }

        /**
         * Three columns match the three-item cap used for paid sections.
         */
        override fun createLayoutManager(context: Context): RecyclerView.LayoutManager {
            return GridLayoutManager(getContext(), 3)
        }

        inner class SentenceItemHolder : BaseViewHolder(R.layout.sentence_item){

            private val coverView : ImageView? by lazy {
                findViewById(R.id.iv_sentence_cover)
            }

            private val tagView : TextView? by lazy {
                findViewById(R.id.tv_sentence_tag)
            }

            private val vipLabelView : ImageView? by lazy {
                findViewById(R.id.iv_video_vip_label)
            }

            private val nameView : TextView? by lazy {
                findViewById(R.id.tv_sentence_name)
            }

            private val contentView : TextView? by lazy {
                findViewById(R.id.tv_sentence_content)
            }

            override fun bind(position: Int) {
                val bean = getItem(position)
                // Glide centre-crops the cover and then rounds its corners by the dp_10 dimension.
                coverView?.apply {
                    Glide.with(this@SentenceAdapter.context)
                        .load(bean.img)
                        .transform(MultiTransformation(CenterCrop(),
                                RoundedCorners(this@SentenceAdapter.resources.getDimension(R.dimen.dp_10).toInt())))
                        .into(this)
                }
                nameView?.text = (bean.name)

                // 免费
                if (bean.price == 0.0) {
                    // A price of exactly 0.0 is treated as free, hiding both the tag and the VIP
                    // badge.
                    tagView?.visibility = (View.INVISIBLE)
                    vipLabelView?.visibility = (View.INVISIBLE)
                 // 付费
                } else {
                    tagView?.visibility = (View.VISIBLE)
                    vipLabelView?.visibility = (View.INVISIBLE)

                    // Paid items: isBuy 0 shows "付费", 1 shows "已付费", any other value hides the tag
                    // and shows the VIP badge instead.
                    if (bean.isBuy == 0) {
                        tagView?.text = "付费"
                    }else if (bean.isBuy == 1) {
                        tagView?.text = "已付费"
                    } else {// VIP
                        tagView?.visibility = View.INVISIBLE
                        vipLabelView?.visibility = View.VISIBLE
                    }
                }
                // 如果 是热门词句
                if (sortType == TYPE_HOT) {
                    // Hot items show no second line, so the cell is shorter than in other
                    // sections.
                    contentView?.visibility = (View.GONE)
                } else {
                    contentView?.visibility = (View.VISIBLE)

                    if (sortType == TYPE_PAID) {
                        // Paid sections show the sentence count, e.g. count 120 renders as "120句";
                        // other non-hot sections show the introduction text.
                        contentView?.text = "${bean.count}句"
                    }else {
                        contentView?.text = bean.introduce
                    }
                }
            }
        }
    }

    /**
     * 搜索结果的适配器: the banks found by a search, shown like a standalone bank grid of [sortType].
     */
    class SearchAdapter(context: Context, sortType: Int) : SentenceAdapter(context, sortType)
}
