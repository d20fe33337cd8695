/*
 * Shows a server-supplied list of other products and, when an item is tapped, launches that
 * product's activity directly, falling back to its store listing if the launch throws. initView
 * sets up the adapter and click handling, then initData calls loadProducts. loadProducts moves the
 * status layout through the loading, empty, error or cleared states. A failed request shows an
 * error state whose retry action calls loadProducts again.
 */
package com.torrelia.miaoji.ui.home.me.view

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.torrelia.miaoji.R
import com.torrelia.miaoji.http.api.me.MoreProductsApi
import com.torrelia.miaoji.http.model.HttpData
import com.torrelia.miaoji.widget.StatusLayout
import app.common.base.RecyclerAdapter
import app.mine.ProductsAdapter
import com.torrelia.miaoji.http.HttpClient
import app.common.ui.StatusViewHost
import okhttp3.Call
import com.torrelia.miaoji.http.HttpCallback
import app.common.base.BaseActivity

class MoreProductsActivity : BaseActivity(), StatusViewHost {
    private val rvProducts by lazy { findViewById<RecyclerView>(R.id.rv_products) }
    private val hlProductsHint by lazy { findViewById<StatusLayout>(R.id.hl_products_hint) }

    private var adapter: ProductsAdapter? = null

    override fun getLayoutId(): Int {
        return R.layout.more_products_activity
    }

    override fun initView() {
        adapter = ProductsAdapter(getContext()).apply {
            setOnItemClickListener(object : RecyclerAdapter.ItemClickListener {
                override fun onItemClick(recyclerView: RecyclerView?, itemView: View?, position: Int) {
                    val bean = getItem(position)
                    // The jump data supplies the package and class name used to build an explicit
                    // component for another app.
                    val productBean = bean.getJumpData()
                    try{
                        val packageName = productBean.getPackageName()
                        val activity = productBean.getClassName()
                        // An explicit ComponentName pointing at an app that is not installed makes
                        // startActivity throw, and the catch below turns that into a store lookup.
                        val intent = Intent("android.intent.action.MAIN")
                        intent.setComponent(ComponentName(packageName, activity))
                        // Plain assignment replaces any flags already on the intent, and NEW_TASK
                        // opens the target in its own task.
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        intent.putExtra("", "")
                        startActivity(intent)
                    }catch (e: Exception){
                        e.printStackTrace()
                        // The market package is empty, so openMarket skips setPackage and any app
                        // that handles market URIs may answer.
                        openMarket(productBean.getPackageName(), "")
                    }

                }
            })
        }
        rvProducts?.setAdapter(adapter)
    }

    override fun initData() {
        loadProducts()
    }

    override fun getStatusLayout(): StatusLayout? = hlProductsHint

    private fun loadProducts() {
        showLoading()
        HttpClient.get(this)
            .api(MoreProductsApi())
            .request(object :HttpCallback<HttpData<List<MoreProductsApi.Bean>>>(this){
                override fun onSucceed(data: HttpData<List<MoreProductsApi.Bean>>?) {
                    val list = data?.getData()
                    // There are three outcomes: a non-empty list clears the overlay and fills the
                    // adapter, an empty list shows the empty state, and a null list clears the
                    // overlay without touching the adapter.
                    if(list != null){
                        if(list.isNotEmpty()){
                            clearStatus()
                            // adapter is assigned in initView, and the non-null assertion relies
                            // on that having happened before this callback.
                            adapter!!.setData(list)
                        }else{
                            showEmpty()
                        }
                    }else{
                        clearStatus()
                    }
                }

                override fun onFail(e: Exception?) {
                    super.onFail(e)
                    // The retry action goes back into loadProducts, so every failure can be
                    // retried as often as the user likes.
                    showErrorState {
                        showLoading()
                        loadProducts()
                    }
                }

                // These empty overrides do nothing at call start or end, so the loading state is
                // set and cleared only by the branches above.
                override fun onEnd(call: Call?) {}

                override fun onStart(call: Call?) {}

            })
    }

    fun openMarket(appPkg: String, marketPkg: String?) {
        try{
            // With no package name there is nothing to look up, so the method returns without
            // starting anything.
            if (TextUtils.isEmpty(appPkg)) return

            val uri = Uri.parse("market://details?id=$appPkg")
            val intent = Intent(Intent.ACTION_VIEW, uri)

            if (!TextUtils.isEmpty(marketPkg)) {
                intent.setPackage(marketPkg)
            }

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        }catch (e: Exception){
            // A failure such as no app handling market URIs is printed and swallowed, so the tap
            // has no visible result.
            e.printStackTrace()
        }

    }
}
