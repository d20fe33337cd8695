/*
 * Runs a study-plan home screen. refreshPlanInfo stores the server plan in zenviTec and fills the
 * header, then either fetchCatalogue shows a nested catalogue list or loadResourceList shows a
 * sentence-bank list. Taps on buttons, list rows and banners read zenviTec's state (1, 2 or 3) and
 * current book id to decide whether to start study, switch catalogue or bank, add study amount or
 * open a purchase page. Bus events observed in initData reload the plan, send study uploads and
 * then post EVENT_CP_REFRESH, or scroll up and shake the study button. A three-page guide appears
 * until its removal stores the "guideFirst" pref.
 */
package app.zenvitec.home

import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import app.common.ui.AnimStyle
import app.adapter.CatalogueAdapter
import app.adapter.SentenceAdapter
import app.common.base.BaseFragment
import app.common.base.BaseDialog
import app.common.base.RecyclerAdapter
import app.common.dialog.MessageDialog
import app.util.SnackbarBuilder
import app.util.DebounceUtil
import com.hjq.shape.view.ShapeTextView
import com.jeremyliao.liveeventbus.LiveEventBus
import com.torrelia.miaoji.R
import com.app.hubert.guide.NewbieGuide
import com.app.hubert.guide.core.Controller
import com.app.hubert.guide.listener.OnGuideChangedListener
import com.app.hubert.guide.model.GuidePage
import com.app.hubert.guide.model.HighLight
import com.app.hubert.guide.model.RelativeGuide
import com.torrelia.miaoji.aop.SingleClick
import com.torrelia.miaoji.http.HttpCallback
import com.torrelia.miaoji.http.HttpClient
import com.bumptech.glide.Glide
import com.torrelia.miaoji.http.api.zenvitec.ZenviTecHomeApi
import com.torrelia.miaoji.http.api.zenvitec.CpBannerApi
import com.torrelia.miaoji.http.api.zenvitec.CpGalbeNiaApi
import com.torrelia.miaoji.http.api.zenvitec.SentenceBankSwitchApi
import com.torrelia.miaoji.http.api.zenvitec.SentenceCatalogueApi
import com.torrelia.miaoji.http.api.zenvitec.GalbeNiaApi
import com.torrelia.miaoji.http.api.zenvitec.StudyAddAmountApi
import com.torrelia.miaoji.http.api.zenvitec.StudyKnowUploadApi
import com.torrelia.miaoji.http.api.zenvitec.StudyUploadApi
import com.torrelia.miaoji.http.api.zenvitec.SwitchCatalogueApi
import com.torrelia.miaoji.http.model.HttpData
import com.torrelia.miaoji.store.PrefsStore
import com.torrelia.miaoji.ui.browser.BrowserActivity
import com.torrelia.miaoji.ui.home.HomeActivity
import com.torrelia.miaoji.ui.home.zenvitec.view.ZenviTecSetActivity
import com.torrelia.miaoji.ui.home.zenvitec.view.SbMineBuyActivity
import com.torrelia.miaoji.ui.home.zenvitec.view.SentenceMineActivity
import com.torrelia.miaoji.ui.home.zenvitec.view.StudyActivity
import com.torrelia.miaoji.ui.home.zenvitec.view.StudyRecordActivity
import com.torrelia.miaoji.ui.home.resource.view.SentenceBankBuyActivity
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.youth.banner.Banner
import com.youth.banner.adapter.BannerImageAdapter
import com.youth.banner.holder.BannerImageHolder
import com.youth.banner.indicator.CircleIndicator
import okhttp3.Call

/**
 * Many handlers below dereference attachActivity with !!, so they expect the fragment to be
 * attached to its HomeActivity when they run.
 */
class ZenviTecFragment : BaseFragment<HomeActivity>() {


    /**
     * These keys name shared LiveEventBus channels. EVENT_CP_REFRESH carries an Int: 2 means
     * scroll to top and shake the study button, and any other value, including null, reloads the
     * plan.
     */
    companion object {
        const val EVENT_CP_REFRESH = "cpRefresh"
        /**
         * Posted with 0 by the catalogue "more" tap; this fragment posts to it but has no observer
         * for it.
         */
        const val EVENT_CP_TO_RESOURCE = "cpToResource"
        /**
         * The payload is the request object itself, so other screens build the upload and this
         * fragment sends it; the know-upload key below works the same way.
         */
        const val EVENT_CP_STUDY_UPLOAD = "cpStudyUpload"
        const val EVENT_CP_KNOW_UPLOAD = "cpKnowUpload"
        fun newInstance(): ZenviTecFragment {
            return ZenviTecFragment()
        }
    }

    /**
     * Each view is looked up on first access and may be null; lines that use !! instead of ?.
     * depend on the layout containing that id.
     */
    private val refreshLayout: SmartRefreshLayout? by lazy { findViewById(R.id.sfl_clever_plan) }
    private val scrollView: NestedScrollView? by lazy { findViewById(R.id.scrollview_cp) }

    private val mineSettingIcon: AppCompatImageView? by lazy { findViewById(R.id.iv_mine_setting) }
    private val cpTitleText: AppCompatTextView? by lazy { findViewById(R.id.tv_cp_title) }
    private val cpRecordIcon: AppCompatImageView? by lazy { findViewById(R.id.iv_cp_record) }
    private val durationEstimateText: AppCompatTextView? by lazy { findViewById(R.id.tv_cp_duration_estimate) }
    private val learningRateBar: ProgressBar? by lazy { findViewById(R.id.pb_cp_learning_rate) }
    private val learnedRateText: AppCompatTextView? by lazy { findViewById(R.id.tv_cp_learned_rate) }
    private val learnTotalText: AppCompatTextView? by lazy { findViewById(R.id.tv_cp_learn_total) }
    private val switchButton: ShapeTextView? by lazy { findViewById(R.id.btn_cp_sentence_switch) }
    private val learnedCountText: AppCompatTextView? by lazy { findViewById(R.id.tv_cp_learned_count) }
    private val reviewCountText: AppCompatTextView? by lazy { findViewById(R.id.tv_cp_review_count) }
    private val learnedDurationText: AppCompatTextView? by lazy { findViewById(R.id.tv_cp_learned_duration) }
    private val studyButton: ShapeTextView? by lazy { findViewById(R.id.btn_cp_study) }
    private val catalogueCountText: AppCompatTextView? by lazy { findViewById(R.id.tv_cp_catalogue_count) }
    private val catalogueRecycler: RecyclerView? by lazy {findViewById(R.id.rv_cp_catalogue)}
    private val catalogueLayout: LinearLayout? by lazy {findViewById(R.id.ll_cp_catalogue)}
    private val resourceLayout: LinearLayout? by lazy {findViewById(R.id.ll_cp_resource)}
    private val catalogueMoreView: View? by lazy {findViewById(R.id.tv_cp_catalogue_more)}
    private val resourceRecycler: RecyclerView? by lazy {findViewById(R.id.rv_cp_resource)}
    private val bannerView: Banner<CpBannerApi.Bean,BannerImageAdapter<CpBannerApi.Bean>>? by lazy { findViewById(R.id.banner_cp) }

    /**
     * Both adapters are created in initView; tap handlers and loaders read them through these
     * fields.
     */
    private var sentenceAdapter: SentenceAdapter? = null
    private var catalogueAdapter: CatalogueAdapter? = null
    /**
     * Nothing in this class assigns bannerList, so banner items reach the adapter through setDatas
     * in loadBanners.
     */
    private var bannerList: ArrayList<CpBannerApi.Bean>? = null

    override fun getLayoutId(): Int {
        return R.layout.clever_plan_fragment
    }

    /**
     * Makes the onRemoved handler write the guide pref at most once per fragment instance.
     */
    private var guideShown = false
    /**
     * Creates both adapters, attaches them to their recyclers and registers tap handlers. The
     * handlers read zenviTec when a tap happens, not when they are registered, so they act on the
     * plan stored by the latest successful refresh.
     */
    override fun initView() {
        catalogueAdapter = CatalogueAdapter(attachActivity!!).apply {
            // The icon only expands or collapses entries that have children; for a leaf entry the
            // tap does nothing. The whole list is redrawn after the toggle.
            setOnChildClickListener(R.id.iv_cp_catalogue_icon,object : RecyclerAdapter.OnItemChildClickListener{
                override fun onItemChildClick(recyclerView: RecyclerView?, itemView: View?, position: Int) {
                    val item = catalogueAdapter!!.getItem(position)
                    if (item.childList.size>0){
                        catalogueAdapter?.toggleItem(catalogueAdapter!!.data,position)
                        catalogueAdapter?.notifyDataSetChanged()
                    }
                }
            })
        }
        catalogueAdapter?.setOnItemClickListener(object : RecyclerAdapter.ItemClickListener{
            override fun onItemClick(recyclerView: RecyclerView?, itemView: View?, position: Int) {
                val item = catalogueAdapter!!.getItem(position)
                // Entries with buttonStatus 3 ignore taps.
                if (item.buttonStatus == 3){
                    return
                }
                // With no plan loaded the tap does nothing. State 1 switches to the tapped
                // category and opens study, state 2 offers more study amount through the snackbar,
                // and state 3 only shows a toast.
                zenviTec?.let {
                    if (it.state==1){
                        requestSwitchCatalogue(it.currentBookIdValue,item.categoryId)
                    }else if (it.state==2){
                        showAddCountSnackbar()
                    }else if (it.state==3){
                        toast(R.string.learn_task_has_been_completed)
                    }
                }
            }

        })
        catalogueRecycler?.adapter = catalogueAdapter
        sentenceAdapter = SentenceAdapter(attachActivity!!).apply {
            setOnItemClickListener(object : RecyclerAdapter.ItemClickListener{
                override fun onItemClick(recyclerView: RecyclerView?, itemView: View?, position: Int) {
                    // Signed-out users are stopped by requireLogin first; a missing plan also ends
                    // the tap.
                    if (!requireLogin(attachActivity!!)|| zenviTec == null) return
                    val sentenceBankBean = getItem(position)
                    // isBuy values 1 and 2 count as owned. The int book id is compared as text
                    // with the plan's string id, so 12 matches "12".
                    if (sentenceBankBean.isBuy == 1||sentenceBankBean.isBuy == 2){
                        if (sentenceBankBean.bookIdValue.toString() == zenviTec!!.currentBookIdValue){
                            // Tapping the bank already being studied does not switch anything; it
                            // scrolls up and shakes the study button, like a 2 on
                            // EVENT_CP_REFRESH.
                            scrollView!!.scrollTo(0, 0)
                            studyButton!!.startAnimation(
                                AnimationUtils.loadAnimation(
                                    attachActivity,
                                    R.anim.shake_anim
                                )
                            )
                        }else{
                            showSwitchBankDialog(sentenceBankBean.bookIdValue)
                        }
                    }else{
                        // Banks that are not owned open the purchase page for that book id.
                        SentenceBankBuyActivity.start(attachActivity!!, sentenceBankBean.bookIdValue)
                    }

                }
            })
        }
        resourceRecycler!!.adapter = sentenceAdapter
        // Pull-to-refresh reloads plan and banners; only refreshPlanInfo stops the refresh
        // indicator, on every path.
        refreshLayout?.setOnRefreshListener {
            refreshPlanInfo()
            loadBanners()
        }
        bannerView?.let { banner ->
            banner.addBannerLifecycleObserver(attachActivity)
            banner.setIndicator(CircleIndicator(attachActivity))
            // The adapter is built once here, and Glide loads each item's img into its holder.
            banner.setAdapter(object :BannerImageAdapter<CpBannerApi.Bean> (bannerList){
                override fun onBindView(holder: BannerImageHolder, data: CpBannerApi.Bean, position: Int, size: Int) {
                    Glide.with(attachActivity!!)
                        .load(data.img)
                        .into(holder.imageView)
                }
            })
            banner.setOnBannerListener { data, position ->
                data?.let {
                    // jumpType 1 points at a sentence bank and 2 at a web page; other values
                    // do nothing.
                    if (it.jumpType == 1) {
                        if (it.isBuyValue){
                            var isSwitch = false
                            // The banner id is an Int while the plan id is a String, so the string
                            // is parsed: "12" gives 12 and matches bookIdValue 12; a null or
                            // non-numeric plan id never matches.
                            zenviTec?.let {plan->
                                isSwitch = plan.currentBookIdValue!=null&&it.bookIdValue == plan.currentBookIdValue.toIntOrNull()
                            }
                            // Posting 2 makes the initData observer scroll up and shake the study
                            // button instead of reloading.
                            if (isSwitch){
                                LiveEventBus.get<Int>(EVENT_CP_REFRESH).post(2)
                            }else{
                                // Other owned banks ask for confirmation before the switch
                                // request.
                                showSwitchBankDialog(it.bookIdValue)
                            }
                        }else{
                            // Banks not bought open the purchase page with the banner's book id.
                            SentenceBankBuyActivity.start(attachActivity!!,it.bookIdValue)
                        }
                    }else if (it.jumpType == 2){
                        BrowserActivity.start(attachActivity!!,it.href)
                    }
                }
            }
        }
        // These five views send taps to onClick below, which branches on the view id.
        setOnClickListener(mineSettingIcon, cpRecordIcon, studyButton, switchButton,
            catalogueMoreView)
    }

    @SingleClick
    override fun onClick(view: View) {
        // Taps that DebounceUtil reports as too fast are dropped before any branch runs.
        if (DebounceUtil.isFastClick()) return
        when (view.id) {
            R.id.btn_cp_sentence_switch -> {
                // 句库管理
                if (!requireLogin(attachActivity!!)) return
                zenviTec?.let {
                    // The bank manager only opens when the plan has a non-empty current book id,
                    // which is then converted to Int.
                    if (!TextUtils.isEmpty(it.currentBookIdValue)){
                        SentenceMineActivity.start(attachActivity!!,it.currentBookIdValue.toInt())
                    }
                }

            }
            R.id.btn_cp_study -> {
                // 开始学习
                if (!requireLogin(attachActivity!!)) return
                zenviTec?.let {
                    // State 3 matches no branch, so the tap does nothing; refreshPlanInfo also
                    // disables the button in that state.
                    when (it.state) {
                        1 -> {
                            // An empty catalog id is sent to study as "0".
                            val id =
                                if (TextUtils.isEmpty(zenviTec!!.catalogIdValue)) "0" else zenviTec!!.catalogIdValue
                            StudyActivity.start(
                                attachActivity!!,
                                zenviTec!!.currentBookIdValue,
                                zenviTec!!.currentBookNameValue,
                                id
                            )
                        }
                        // State 2 goes to the same add-amount dialog that the snackbar opens.
                        2 -> {
                            // 增加学习量
                            showSentenceAddDialog()
                        }
                    }
                }
            }
            R.id.iv_cp_record -> {
                if (!requireLogin(attachActivity!!))return
                zenviTec?.let {
                    // Records only open when the plan has a non-empty current book id.
                    if (!TextUtils.isEmpty(it.currentBookIdValue)){
                        StudyRecordActivity.start(attachActivity!!,it.currentBookIdValue,it.currentBookNameValue)
                    }
                }
            }
            R.id.iv_mine_setting ->{
                if (!requireLogin(attachActivity!!))return
                zenviTec?.let {
                    // Unlike the bank manager and record taps, settings opens without checking
                    // that the book id is non-empty.
                    ZenviTecSetActivity.start(attachActivity!!,it.currentBookNameValue,it.currentBookIdValue)
                }
            }
            R.id.tv_cp_catalogue_more ->{
                LiveEventBus.get<Int>(EVENT_CP_TO_RESOURCE).post(0)
            }
            else -> {}
        }
    }

    /**
     * Plan and banners load at once, then observers subscribe. The observers use the host activity
     * as lifecycle owner, so they last as long as the activity, not the fragment's view.
     */
    override fun initData() {

        refreshPlanInfo()
        loadBanners()
        // 刷新事件
        attachActivity?.let {
            // Any login event reloads the plan; the posted value is ignored.
            LiveEventBus.get<Int>("loginRefresh").observe(it){
                refreshPlanInfo()
            }
            // requestSwitchSentenceBank posts 1 and the uploads post 0, which reload; the banner
            // tap and other screens can post 2 for the scroll-and-shake case.
            LiveEventBus.get<Int>(EVENT_CP_REFRESH).observe(it){i: Int? ->
                if (i!=null&&i == 2){
                    scrollView!!.scrollTo(0, 0)
                    studyButton!!.startAnimation(
                        AnimationUtils.loadAnimation(
                            attachActivity,
                            R.anim.shake_anim
                        )
                    )
                }else{
                    refreshPlanInfo()
                }
            }
            LiveEventBus.get<Int>("paySuccess").observe(it){
                refreshPlanInfo()
            }
            // The request runs with this fragment's HttpClient and callback. Only success posts 0,
            // which reloads the plan through the EVENT_CP_REFRESH observer; failure leaves the
            // screen as it was.
            LiveEventBus.get<StudyUploadApi>(EVENT_CP_STUDY_UPLOAD).observe(it){it:StudyUploadApi ->
                HttpClient.post(this)
                    .api(it)
                    .request(object :HttpCallback<HttpData<Any>>(this){
                        override fun onSucceed(data: HttpData<Any>?) {
                            LiveEventBus.get<Int>(EVENT_CP_REFRESH).post(0)
                        }
                    })
            }
            LiveEventBus.get<StudyKnowUploadApi>(EVENT_CP_KNOW_UPLOAD).observe(it){it:StudyKnowUploadApi ->
                HttpClient.post(this)
                    .api(it)
                    .request(object :HttpCallback<HttpData<Any>>(this){
                        override fun onSucceed(data: HttpData<Any>?) {
                            LiveEventBus.get<Int>(EVENT_CP_REFRESH).post(0)
                        }
                    })
            }
            // Value 1 opens purchased banks and 3 opens study records, each only with a non-empty
            // current book id; any other value does nothing after the login check.
            LiveEventBus.get<Int>("meItemClick").observe(it) { i->
                if (!requireLogin(attachActivity!!)) return@observe
                if (i != null &&i==1){
                    zenviTec?.let {
                        if (!TextUtils.isEmpty(it.currentBookIdValue))
                        SbMineBuyActivity.start(attachActivity!!,it.currentBookIdValue,it.currentBookNameValue)
                    }
                }else if (i != null &&i==3){
                    zenviTec?.let {
                        if (!TextUtils.isEmpty(it.currentBookIdValue))
                            StudyRecordActivity.start(attachActivity!!,it.currentBookIdValue,it.currentBookNameValue)
                    }
                }

            }
        }

        // The guide shows while the pref is missing or not true, after a 200 delay; onRemoved in
        // showGuide stores true, so later initData calls skip it.
        if (PrefsStore.get("guideFirst") != true){
            postDelayed({
                showGuide()
            },200)
        }

    }

    /**
     * Shown when a catalogue entry is tapped in state 2. Tapping its title dismisses it and opens
     * the add-amount dialog, so this path also ends in requestAddStudyAmount.
     */
    fun showAddCountSnackbar(){
        SnackbarBuilder(requireContext())
            .apply {
                setContentView(R.layout.snackbar_add_count_tip)
                duration = 2000
                setAnimStyle(R.style.BottomAnimStyle)
                gravity = Gravity.BOTTOM
                // The snackbar sits 55dp above the bottom edge and stays for a duration of 2000.
                yOffset = dpToPx(attachActivity,55f)
                setOnClickListener(R.id.tv_snackbar_title){sp,_ ->
                    sp.dismiss()
                    showSentenceAddDialog()
                }
            }.show()
    }

    /**
     * btn_cp_study here is looked up inside sentence_add_dialog, not the screen's study button.
     * The dialog is dismissed before the request is sent; closing it any other way sends no
     * request.
     */
    fun showSentenceAddDialog(){
        BaseDialog.BaseDialogBuilder<BaseDialog.BaseDialogBuilder<*>>(attachActivity!!)
            .setContentView(R.layout.sentence_add_dialog)
            .setAnimStyle(AnimStyle.BOTTOM)
            .setOnClickListener(R.id.btn_cp_study
            ,object :BaseDialog.OnClickListener<View>{
                override fun onClick(dialog: BaseDialog?, view: View) {
                    dialog?.dismiss()
                    requestAddStudyAmount()
                }

            })
            .show()
    }

    /**
     * Three pages, each highlighting one view twice: once for a star layout and once for a hint
     * layout. alwaysShow(true) means the library does not track label "guide1" itself, so
     * show-once rests only on the guideFirst pref checked in initData.
     */
    private fun showGuide() {
        NewbieGuide.with(this)
            .setLabel("guide1")
            .alwaysShow(true)
            .addGuidePage(
                GuidePage.newInstance()
                    .addHighLight(
                        switchButton,
                        HighLight.Shape.ROUND_RECTANGLE,
                        dpToPx(requireContext(), 29f),0, GuideStarStartStep()
                    )
                    .addHighLight(
                        switchButton,
                        HighLight.Shape.ROUND_RECTANGLE,
                        dpToPx(requireContext(), 5f),
                        3,
                        GuideHintSwitchStep()
                    )
                    .setEverywhereCancelable(false)
                    .setLayoutRes(R.layout.guide_bf_group, R.id.tv_guide_stackroom_next
                    )
            )
            .addGuidePage(
                GuidePage.newInstance()
                    .addHighLight(
                        mineSettingIcon,
                        HighLight.Shape.CIRCLE,
                        dpToPx(requireContext(), 29f),
                        dpToPx(requireContext(), 10f), GuideStarMineStep()
                    )
                    .addHighLight(
                        mineSettingIcon,
                        HighLight.Shape.ROUND_RECTANGLE,
                        dpToPx(requireContext(), 10f),
                        3,
                        GuideHintSetStep()
                    )
                    .setEverywhereCancelable(false)
                    .setLayoutRes(R.layout.guide_cp_set_next, R.id.tv_guide_stackroom_next
                    )
            )
            .addGuidePage(
                GuidePage.newInstance()
                    .addHighLight(
                        studyButton,
                        HighLight.Shape.ROUND_RECTANGLE,
                        dpToPx(requireContext(), 10f),0, GuideStarEndStep()
                    )
                    .addHighLight(
                        studyButton,
                        HighLight.Shape.ROUND_RECTANGLE,
                        dpToPx(requireContext(), 10f),
                        3,
                        object : RelativeGuide(R.layout.guide_home_top, Gravity.TOP, 0){
                            // Places the hint above the study button, clears the left margin and
                            // takes 20dp off bottomMargin, moving the hint that far closer to the
                            // button.
                            override fun offsetMargin(marginInfo: RelativeGuide.MarginInfo, viewGroup: ViewGroup, view: View
                            ) {
                                marginInfo.leftMargin = 0
                                marginInfo.bottomMargin = marginInfo.bottomMargin - dpToPx(requireContext(), 20f)
                            }
                        }
                    )
                    .setEverywhereCancelable(false)
                    .setLayoutRes(R.layout.guide_home, R.id.tv_guide_home_next
                    )
            )
            .setOnGuideChangedListener(object : OnGuideChangedListener {
                // Runs when the whole guide is dismissed; storing guideFirst here keeps the next
                // initData from showing it again.
                override fun onRemoved(controller: Controller) {
                    if (guideShown) {
                        return
                    }
                    guideShown = true
                    PrefsStore.put("guideFirst", true)
                }

                // Nothing needs doing when the guide appears.
                override fun onShowed(controller: Controller) {}
            }).show()
    }
     /**
      * Reached from list and banner taps on owned banks; confirm sends the switch request, and
      * dismissing the dialog any other way leaves the current bank.
      */
     fun showSwitchBankDialog(bookId:Int){
         MessageDialog.MessageDialogBuilder(attachActivity!!)
            .setVisibility(R.id.tv_ui_title, View.GONE)
            .setMessage(R.string.sentence_bank_switch_hint)
            .setListener(object :MessageDialog.MessageDialogListener{
                override fun onConfirm(dialog: BaseDialog?) {
                    requestSwitchSentenceBank(bookId)
                }

            })
            .show()
    }
    /**
     * After success the plan reloads, and 100 later study opens with the tapped categoryId. The
     * book id and name come from zenviTec as it is at that moment, which the reload may not yet
     * have replaced.
     */
    fun requestSwitchCatalogue(bookId: String?,categoryId:Int){
        HttpClient.post(this)
            .api(SwitchCatalogueApi().setBookId(bookId)
                .setCategoryId(categoryId.toString()))
            .request(object :HttpCallback<HttpData<Any>>(this){
                override fun onSucceed(data: HttpData<Any>?) {
                    toast(R.string.operation_success)
                    refreshPlanInfo()
                    postDelayed({
                        StudyActivity.start(attachActivity!!,
                        zenviTec!!.currentBookIdValue,
                        zenviTec!!.currentBookNameValue,
                        categoryId.toString())
                    },100)
                }
            })
    }
    /**
     * Success posts 1 on EVENT_CP_REFRESH, which the initData observer handles as a full plan
     * reload.
     */
    fun requestSwitchSentenceBank(bookId: Int) {
        HttpClient.post(this)
            .api(SentenceBankSwitchApi().setBookId(bookId.toString()))
            .request(object : HttpCallback<HttpData<Any?>>(this) {
                override fun onSucceed(data: HttpData<Any?>?) {
                    toast(R.string.operation_success)
                    LiveEventBus.get<Int>(EVENT_CP_REFRESH).post(1)
                }
            })
    }
    /**
     * Needs a loaded zenviTec; both shown callers are reached from state 2. Study opens 500
     * after success with the catalog id, or "0" when it is empty.
     */
    fun requestAddStudyAmount(){
        HttpClient.get(this)
            .api(StudyAddAmountApi().setBookId(zenviTec!!.currentBookIdValue))
            .request(object : HttpCallback<HttpData<Any>>(this){
                override fun onSucceed(data: HttpData<Any>?) {
                    // The catalog id and book fields are read when the delayed block runs, not
                    // when the request was sent.
                    postDelayed({
                        val id=if(TextUtils.isEmpty( zenviTec!!.catalogIdValue)) "0" else zenviTec!!.catalogIdValue
                        StudyActivity.start(attachActivity!!,zenviTec!!.currentBookIdValue,
                            zenviTec!!.currentBookNameValue,
                            id)
                    },500)

                }
            })
    }
    /**
     * Shows and fills the banner when the list has items, and hides it for an empty list or a null
     * body; failure leaves its visibility unchanged.
     */
    fun loadBanners(){
        HttpClient.get(this)
            .api(CpBannerApi())
            .request(object :HttpCallback<HttpData<ArrayList<CpBannerApi.Bean>>>(this){
                // Empty onStart and onEnd replace HttpCallback's default start and end handling
                // for this request; the catalogue and resource loads do the same.
                override fun onStart(call: Call?) {}

                override fun onEnd(call: Call?) {}

                override fun onSucceed(data: HttpData<ArrayList<CpBannerApi.Bean>>?) {
                    data?.data?.let {
                        if (it.size>0){
                            bannerView?.visibility = View.VISIBLE
                            bannerView?.setDatas(it)
                        }else{
                            bannerView?.visibility = View.GONE
                        }
                    }?: let {
                        bannerView?.visibility = View.GONE
                    }

                }
            })


    }
    /**
     * Called by refreshPlanInfo when the plan has a catalogue. A non-empty list shows the
     * catalogue area and hides the resource area; an empty list or null body falls back to
     * loadResourceList.
     */
    fun fetchCatalogue(bookId:String,categoryId:String){
        HttpClient.get(this)
            .api(SentenceCatalogueApi().setBookId(bookId).setCategoryId(categoryId))
            .request(object : HttpCallback<HttpData<ArrayList<SentenceCatalogueApi.Bean>>>(this){
                override fun onStart(call: Call?) {}

                override fun onEnd(call: Call?) {}

                override fun onSucceed(data: HttpData<ArrayList<SentenceCatalogueApi.Bean>>?) {
                    data?.data?.let {catalogues->
                        if (catalogues.size>0){
                            catalogueLayout?.visibility = View.VISIBLE
                            resourceLayout?.visibility = View.GONE
                            catalogueAdapter?.setData(catalogues)
                            catalogueAdapter!!.let {
                                // Expand every top-level entry that has children; its position grows by the children expanded before it
                                for (index in 0 until it.data.size){
                                    // The range above is fixed from the size before any toggle, so
                                    // the loop runs once for each entry in the list as delivered.
                                    val location = if (index == 0) 0 else {
                                        var total = index
                                        for (before in 0 until index){
                                            total+=it.data[before].childList.size
                                        }
                                        total
                                    }
                                    val bean= it.data[location]
                                    if (bean.childList.size>0){
                                        catalogueAdapter?.toggleItem(it.data,location)
                                    }

                                }
                                // After the loop, if the first entry's first child has children of
                                // its own, position 1 is toggled as well, opening one more level
                                // under the first entry.
                                val child = it.data[0]
                                if (child.childList.size>0 &&
                                    child.childList[0].childList.size>0){
                                    catalogueAdapter?.toggleItem(it.data,1)
                                }
                            }

                        }else{
                            loadResourceList()
                        }

                    }?: let {
                        loadResourceList()
                    }
                }

            })
    }
    /**
     * Visibility switches before the request, so the resource area shows even if loading fails; a
     * null body leaves the adapter's current items in place.
     */
    private fun loadResourceList(){
        resourceLayout?.visibility = View.VISIBLE
        catalogueLayout?.visibility = View.GONE
        HttpClient.get(this)
            .api(CpGalbeNiaApi())
            .request(object : HttpCallback<HttpData<GalbeNiaApi.ResInfo>>(this){
                override fun onStart(call: Call?) {}

                override fun onEnd(call: Call?) {}

                override fun onSucceed(data: HttpData<GalbeNiaApi.ResInfo>?) {
                    data?.data?.let {
                        sentenceAdapter?.setData(it.books)
                    }
                }

            })
    }
    /**
     * Signed-out users get fixed placeholder values and the resource list, and zenviTec is not
     * touched. Signed-in users get a GET of the plan with the current millis as the time
     * parameter, and the result drives every view below.
     */
    private fun refreshPlanInfo(){
        if (!isLoggedIn()) {
            // 没有登录时的展示参数
            durationEstimateText?.text = "完成登录即可开始学习哦"
            cpTitleText!!.text = "新手教程"
            learnedRateText!!.text = "已学0%"
            learningRateBar!!.progress = 0
            learnTotalText!!.text = "0/200"

            cpRecordIcon!!.visibility = View.INVISIBLE
            catalogueCountText?.text = "0个知识点"
            learnedCountText?.text = "10"
            reviewCountText?.text = "0"
            learnedDurationText?.text = "0"
            // On both paths the refresh indicator is stopped only if it is running, so calls from
            // initData or bus events leave it alone.
            if (refreshLayout?.isRefreshing == true) refreshLayout?.finishRefresh()
            catalogueLayout?.visibility = View.GONE
            // loadResourceList sets these two visibilities as well, so the resource area shows
            // before its request is sent.
            resourceLayout?.visibility = View.VISIBLE
            loadResourceList()

        }else{
            HttpClient.get(this)
                .api(ZenviTecHomeApi()
                    .setTime(System.currentTimeMillis().toString()))
                .request(object : HttpCallback<HttpData<ZenviTecHomeApi.Bean>>(this){
                    override fun onStart(call: Call?) {}

                    override fun onEnd(call: Call?) {}

                    // On failure the placeholders are shown but zenviTec keeps its last value,
                    // so taps still act on the previous plan. The catalogue and resource lists are
                    // left as they were.
                    override fun onFail(e: Exception?) {
                        super.onFail(e)
                        durationEstimateText?.text = "预计今日需要花费0分钟"
                        cpTitleText!!.text = "新手教程"
                        learnedRateText!!.text = "已学0%"
                        learningRateBar!!.progress = 0
                        learnTotalText!!.text = "0/200"
                        catalogueCountText?.text = "0个知识点"
                        cpRecordIcon!!.visibility = View.INVISIBLE
                        learnedCountText?.text = "10"
                        reviewCountText?.text = "0"
                        learnedDurationText?.text = "0"
                        if (refreshLayout?.isRefreshing == true) refreshLayout?.finishRefresh()
                    }

                    override fun onSucceed(data: HttpData<ZenviTecHomeApi.Bean>?) {
                        // Stopping the indicator comes first, so it stops even when the body is
                        // null.
                        if (refreshLayout?.isRefreshing == true) refreshLayout?.finishRefresh()
                        // A null body also replaces zenviTec. The screen then keeps its old text
                        // while taps that need a plan do nothing.
                        zenviTec = data?.data
                        if (zenviTec != null) {
                            // isUse chooses between real learn and review counts with a time
                            // estimate, and fixed counts with a membership prompt; the record icon
                            // stays invisible in both cases.
                            if (zenviTec!!.isUse){
                                cpRecordIcon?.visibility = View.INVISIBLE
                                learnedCountText?.text = zenviTec!!.learnNum.toString()
                                reviewCountText?.text = zenviTec!!.repeatNum.toString()
                                durationEstimateText?.text = "预计今日需要花费${zenviTec!!.spendTime}分钟"
                            }else{
                                cpRecordIcon?.visibility = View.INVISIBLE
                                learnedCountText?.text = "10"
                                reviewCountText?.text = "0"
                                durationEstimateText?.text = "开通会员即可享受更多权益"
                            }

                            // An empty catalog id goes to fetchCatalogue as "", whereas study
                            // requests use "0".
                            if (zenviTec!!.isExistsCatalog){
                                fetchCatalogue(zenviTec!!.currentBookIdValue,if(TextUtils
                                        .isEmpty( zenviTec!!.catalogIdValue)) "" else zenviTec!!.catalogIdValue)
                            }else{
                                // With no catalogue the resource list is loaded and the catalogue
                                // items are cleared; loadResourceList switches the visibilities
                                // itself.
                                loadResourceList()
                                catalogueAdapter?.clearData()
                            }
                            // Divides by 60 before display; if learnTime is integral, 150
                            // shows as 2 and the remainder is dropped.
                            learnedDurationText?.text = (zenviTec!!.learnTime / 60).toString()
                            cpTitleText?.text = zenviTec!!.currentBookNameValue
                            learnedRateText?.text = "已学${zenviTec!!.learnedPercentage}%"
                            // learnedPercentage is used as the progress value directly, so the bar
                            // shows it against the max set in the layout.
                            learningRateBar?.progress = zenviTec!!.learnedPercentage
                            learnTotalText?.text =
                                "${zenviTec!!.learnedCount}/${zenviTec!!.totalCount}"

                            // Only state 1 gets the first label; any other state gets the
                            // add-amount label. State 2 stays enabled, and state 3 is disabled
                            // with the add-amount label.
                            studyButton?.text =
                                if (zenviTec!!.state == 1) "开始学习" else "增加今日学习量"
                            studyButton?.isEnabled = zenviTec!!.state != 3
                            // cardTotal supplies the count shown in the catalogue header.
                            catalogueCountText?.text="${zenviTec!!.cardTotal}个知识点"
                        }
                    }

                })
        }
    }
    /**
     * Only refreshPlanInfo's success callback writes this field, and a null body writes null.
     * Every tap handler and the study requests read it, so it stays null until the first
     * successful load of a signed-in user.
     */
    var zenviTec: ZenviTecHomeApi.Bean? = null
}
