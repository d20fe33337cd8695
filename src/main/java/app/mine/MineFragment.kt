/*
 * Drives the profile tab: a header with avatar, name and login prompt, a rotating notice bar, a
 * fixed menu list and links to the agreement pages. The header comes from a user-info request that
 * runs only when a stored token is present. A failed request or a missing token falls back to a
 * guest header. Two LiveEventBus channels trigger a reload, and `mineData` holds the last loaded
 * profile, which the settings entries need before they can open. Taps go through `onClick` for
 * header views and `onItemClick` for menu rows.
 */
package app.mine

import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.jeremyliao.liveeventbus.LiveEventBus
import com.torrelia.miaoji.R
import com.torrelia.miaoji.http.api.HtmlApi
import com.torrelia.miaoji.http.api.info.UserInfoApi
import com.torrelia.miaoji.http.model.HttpData
import com.torrelia.miaoji.ui.browser.BrowserActivity
import com.torrelia.miaoji.ui.home.HomeActivity
import com.torrelia.miaoji.ui.home.zenvitec.view.SentenceCollectActivity
import com.torrelia.miaoji.ui.home.me.view.ContactUsActivity
import com.torrelia.miaoji.ui.home.me.view.FeedBackActivity
import com.torrelia.miaoji.ui.home.me.view.MoreProductsActivity
import com.torrelia.miaoji.ui.home.me.view.ReportActivity
import com.torrelia.miaoji.ui.home.me.view.SettingActivity
import com.torrelia.miaoji.widget.LooperTextView
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.bumptech.glide.load.MultiTransformation
import app.common.util.JsonHelper
import app.common.base.RecyclerAdapter
import com.torrelia.miaoji.http.HttpClient
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import okhttp3.Call
import com.torrelia.miaoji.http.HttpCallback
import app.common.base.BaseFragment
import com.bumptech.glide.Glide
import com.torrelia.miaoji.ui.login.LoginNavigator
import com.torrelia.miaoji.store.PrefsStore

/**
 * 我的
 */

@Suppress("UNUSED_PARAMETER")
class MineFragment : BaseFragment<HomeActivity>(), RecyclerAdapter.ItemClickListener {
    /**
     * `REFRESH_EVENT` is observed here to reload the profile. `ITEM_CLICK_EVENT` is only posted
     * from here, carrying menu id 1 or 3.
     */
    companion object {
        const val REFRESH_EVENT = "meRefresh"
        const val ITEM_CLICK_EVENT = "meItemClick"

        fun newInstance(): MineFragment = MineFragment()
    }

    /**
     * Each view is looked up on first access, so none of these may be read before the layout from
     * `getLayoutId` exists. They are typed nullable, hence the `?.` and `!!` at call sites.
     */
    private val avatarView by lazy { findViewById<AppCompatImageView>(R.id.iv_mine_avatar) }
    private val goLoginView by lazy { findViewById<AppCompatTextView>(R.id.tv_mine_go_login) }
    private val nameView by lazy { findViewById<AppCompatTextView>(R.id.tv_mine_name) }
    private val refreshLayout by lazy { findViewById<SmartRefreshLayout>(R.id.sfl_me) }
    private val settingView by lazy { findViewById<AppCompatImageView>(R.id.iv_mine_setting) }
    private val noticeLayout by lazy { findViewById<LinearLayout>(R.id.ll_mine_notice) }
    private val noticeView by lazy { findViewById<LooperTextView>(R.id.tv_mine_notice) }
    private val recyclerView by lazy { findViewById<RecyclerView>(R.id.rv_mine) }
    private val userAgreementView by lazy { findViewById<AppCompatTextView>(R.id.tv_mine_user_agreement) }
    private val privacyAgreementView by lazy { findViewById<AppCompatTextView>(R.id.tv_mine_privacy_agreement) }

    private var adapter: MineAdapter? = null
    /**
     * Set only by a successful user-info response. While it is null, both settings entries return
     * without opening anything.
     */
    private var mineData: UserInfoApi.Bean? = null

    override fun getLayoutId(): Int = R.layout.mine_fragment

    /**
     * Both observers are bound to the host activity's lifecycle rather than the fragment's. Each
     * one ignores its payload and reloads the profile.
     */
    override fun initData() {
        buildMenuItems()
        loadUserInfo()
        getAttachActivity()?.let {
            LiveEventBus.get<Int>("loginRefresh").observe(it, this::onLoginRefresh)
            LiveEventBus.get<Int>(REFRESH_EVENT).observe(it, this::onMeRefresh)
        }
    }

    private fun onLoginRefresh(num: Int?) {
        loadUserInfo()
    }

    private fun onMeRefresh(num: Int?) {
        loadUserInfo()
    }

    override fun initView() {
        // Throws if the fragment is not attached, because the adapter needs the activity as its
        // context.
        val ctx = getAttachActivity()!!
        adapter = MineAdapter(ctx)
        adapter!!.setOnItemClickListener(this)
        recyclerView?.adapter = adapter
        setOnClickListener(goLoginView, settingView, userAgreementView, privacyAgreementView)
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.iv_mine_setting -> {
                // Settings opens only after `requireLogin` returns true and a profile has loaded.
                // The profile is passed as a JSON string built by the shared Gson instance.
                if (!requireLogin(getAttachActivity()!!)) {
                    return
                }
                val data = mineData ?: return
                SettingActivity.LAUNCHER.start(getAttachActivity()!!, JsonHelper.getSingletonGson().toJson(data))
            }
            R.id.tv_mine_go_login -> getAttachActivity()?.let { LoginNavigator.start(it, true) }
            R.id.tv_mine_privacy_agreement -> BrowserActivity.Launcher.start(getAttachActivity()!!, HtmlApi.privacyUrl())
            R.id.tv_mine_user_agreement -> BrowserActivity.Launcher.start(getAttachActivity()!!, HtmlApi.userUrl())
        }
    }

    /**
     * The first constructor argument is the id that `onItemClick` switches on, not the row
     * position. Rows can be reordered as long as each id keeps its action. Item 9 reuses the
     * feedback icon.
     */
    private fun buildMenuItems() {
        val list = ArrayList<MineAdapter.MenuItem>()
        list.add(MineAdapter.MenuItem(1, "已购句库", R.drawable.me_sentence))
        list.add(MineAdapter.MenuItem(2, "短句收藏", R.drawable.me_collection))
        list.add(MineAdapter.MenuItem(3, "学习记录", R.drawable.me_study_record))
        list.add(MineAdapter.MenuItem(4, "更多产品", R.drawable.me_more))
        list.add(MineAdapter.MenuItem(5, "常见问题", R.drawable.me_faq))
        list.add(MineAdapter.MenuItem(6, getString(R.string.feedback_title), R.drawable.me_feedback))
        list.add(MineAdapter.MenuItem(7, getString(R.string.contact_as), R.drawable.me_contact_us))
        list.add(MineAdapter.MenuItem(8, "应用设置", R.drawable.me_setting))
        list.add(MineAdapter.MenuItem(9, "举报", R.drawable.me_feedback))
        adapter?.setData(list)
    }

    /**
     * Resolves the row by position and then dispatches on its id. Ids 1, 2, 3 and 8 are gated by
     * `requireLogin`. Id 8 repeats the settings-button path, so it also needs a loaded profile.
     */
    override fun onItemClick(recyclerView: RecyclerView?, itemView: View?, position: Int) {
        val item = adapter?.getItem(position) ?: return
        when (item.id) {
            1 -> {
                if (!requireLogin(getAttachActivity()!!)) return
                LiveEventBus.get<Int>(ITEM_CLICK_EVENT).post(1)
            }
            2 -> {
                if (!requireLogin(getAttachActivity()!!)) return
                startActivity(SentenceCollectActivity::class.java)
            }
            3 -> {
                if (!requireLogin(getAttachActivity()!!)) return
                LiveEventBus.get<Int>(ITEM_CLICK_EVENT).post(3)
            }
            4 -> startActivity(MoreProductsActivity::class.java)
            5 -> BrowserActivity.Launcher.start(getAttachActivity()!!, HtmlApi.faqUrl())
            6 -> startActivity(FeedBackActivity::class.java)
            7 -> startActivity(ContactUsActivity::class.java)
            8 -> {
                if (!requireLogin(getAttachActivity()!!)) return
                val data = mineData ?: return
                SettingActivity.LAUNCHER.start(getAttachActivity()!!, JsonHelper.getSingletonGson().toJson(data))
            }
            9 -> startActivity(ReportActivity::class.java)
        }
    }

    private fun loadUserInfo() {
        // `TextUtils.isEmpty` is true for both null and "". Without a token, no request is made
        // and the guest header is shown.
        val token = PrefsStore.getString("userToken")
        if (TextUtils.isEmpty(token)) {
            showGuestState()
            return
        }
        // The callback is built with this fragment as its argument, and each override runs against
        // this fragment's views.
        HttpClient.get(getAttachActivity())
            .api(UserInfoApi())
            .request(object : HttpCallback<HttpData<UserInfoApi.Bean>>(this) {

                override fun onStart(call: Call?) {
                }

                override fun onSucceed(data: HttpData<UserInfoApi.Bean>?) {
                    mineData = data?.data
                    // Stores null when the response carries no data.
                    PrefsStore.put("userId", mineData?.userId)
                    // INVISIBLE hides the prompt but keeps its space in the layout, unlike GONE.
                    goLoginView?.visibility = View.INVISIBLE
                    // An empty or null avatar falls back to the app logo. `CenterCrop` fills the
                    // square first, then `CircleCrop` rounds it, so both sources render the same
                    // size and shape.
                    Glide.with(getAttachActivity()!!)
                        .load(if (TextUtils.isEmpty(mineData?.avatar)) R.mipmap.app_logo else mineData?.avatar)
                        .transform(MultiTransformation(CenterCrop(), CircleCrop()))
                        .into(avatarView!!)
                    nameView?.text = mineData?.nickname ?: ""
                    // Hide the notice bar when there are no notices
                    noticeLayout!!.visibility =
                        if (mineData?.notices == null || mineData!!.notices!!.size == 0) View.GONE else View.VISIBLE
                    // The looper receives data only when there is at least one notice. For a null
                    // or empty list the bar above is GONE and the looper keeps whatever it showed
                    // before.
                    if (mineData?.notices != null && mineData!!.notices!!.isNotEmpty()) {
                        noticeView!!.setData(mineData!!.notices!!)
                    }
                }

                // `mineData` is not cleared here, so a bean from an earlier success stays in place
                // while the header switches to guest.
                override fun onFail(e: Exception?) {
                    showGuestState()
                }

                override fun onEnd(call: Call?) {
                }
            })
    }

    /**
     * Resets each header part that `onSucceed` fills: the login prompt is shown again, the name is
     * emptied, the notice bar is removed and the avatar shows the logo.
     */
    private fun showGuestState() {
        goLoginView?.visibility = View.VISIBLE
        nameView?.text = ""
        noticeLayout?.visibility = View.GONE
        Glide.with(getAttachActivity()!!)
            .load(R.mipmap.app_logo)
            .transform(MultiTransformation(CenterCrop(), CircleCrop()))
            .into(avatarView!!)
    }
}
