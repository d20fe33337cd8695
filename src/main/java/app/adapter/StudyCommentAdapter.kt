/*
 * Renders study comments with a round avatar, nickname, text, time and a praise button whose icon
 * and count reflect the like state. bind fills every view when a row is fully bound. bindPayloads
 * handles partial refreshes and redraws only the praise icon and count, so a like toggle does not
 * reload the avatar image.
 */
package app.adapter

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.torrelia.miaoji.R
import com.torrelia.miaoji.http.api.zenvitec.StudyCommentApi
import app.common.ui.PayApi
import com.bumptech.glide.load.MultiTransformation
import androidx.core.content.ContextCompat
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.torrelia.miaoji.app.BaseAdapter
import com.bumptech.glide.Glide

class StudyCommentAdapter(context: Context) : BaseAdapter<StudyCommentApi.CommentData>(context), PayApi {

    inner class StudyCommentViewHolder : BaseViewHolder(R.layout.study_comment_item) {

        val avatarView by lazy {
            findViewById<ImageView>(R.id.iv_common_avatar)
        }

        val nameView by lazy {
            findViewById<TextView>(R.id.tv_common_name)
        }

        val contentView by lazy {
            findViewById<TextView>(R.id.tv_common_content)
        }

        val timeView by lazy {
            findViewById<TextView>(R.id.tv_common_time)
        }

        val praiseView by lazy {
            findViewById<TextView>(R.id.btn_common_praise)
        }

        override fun bind(position: Int) {
            getItem(position).let {
                // Glide shows the app logo until headImg loads. MultiTransformation applies its
                // steps in order: CenterCrop fills the view's box first, then CircleCrop cuts that
                // result into a circle.
                Glide.with(context).load(it.headImg)
                    .placeholder(R.mipmap.app_logo)
                    .transform(
                        MultiTransformation(
                            CenterCrop(),
                            CircleCrop()
                        )
                    )
                    .into(avatarView!!)
                nameView?.text = it.nickname
                contentView?.text = it.commentText
                timeView?.text = it.createTime
                // isCurrentStatus picks the filled like icon when true and the outline icon when
                // false.
                val praiseDrawable: Drawable? =
                    ContextCompat.getDrawable(
                        context, if (it.isCurrentStatus) R.drawable.comment_like_sel
                        else R.drawable.comment_like_nor
                    )
                // setCompoundDrawables draws with the drawable's own bounds, not its intrinsic
                // size, so the bounds must be set first. Here they are set to a 15 by 15 box from
                // dpToPx. Without this step the icon would keep empty bounds and would not appear.
                praiseDrawable?.setBounds(0, 0, dpToPx(context, 15f), dpToPx(context, 15f))
                praiseView?.setCompoundDrawables(praiseDrawable, null, null, null)
                // The count is shown as plain digits, so a count of 12 becomes "12".
                praiseView?.text = it.count.toString()
            }
        }

        // Partial refresh: only the praise icon and count are updated
        override fun bindPayloads(position: Int, diffPayloads: List<Any>?) {
            // The base handling runs first, and then the praise views are redrawn from the item's
            // current state.
            super.bindPayloads(position, diffPayloads)
            // This repeats the praise part of bind, so any change to how praise is drawn must be
            // made in both places.
            getItem(position).let {
                val praiseDrawable: Drawable? =
                    ContextCompat.getDrawable(
                        context, if (it.isCurrentStatus) R.drawable.comment_like_sel
                        else R.drawable.comment_like_nor
                    )
                praiseDrawable?.setBounds(0, 0, dpToPx(context, 15f), dpToPx(context, 15f))
                praiseView?.setCompoundDrawables(praiseDrawable, null, null, null)
                praiseView?.text = it.count.toString()
            }
        }
    }

    /**
     * viewType is ignored, so every row gets the same comment layout and a new holder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder = StudyCommentViewHolder()
}
