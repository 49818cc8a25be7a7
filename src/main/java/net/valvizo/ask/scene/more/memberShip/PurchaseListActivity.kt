/*
 * Shows the user's purchase history in a list. onCreate inflates the layout, then starts the fetch
 * and sets up the views. The fetch checks connectivity first, and when offline it shows a popup
 * instead. A successful response replaces the list held by the PurchaseListAdapter that initView
 * attached, then redraws it.
 */
package net.valvizo.ask.scene.more.memberShip

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.widget.LinearLayout

import net.valvizo.ask.R
import net.valvizo.ask.common.util.CommonUtil
import net.valvizo.ask.data.model.PurchaseModel
import net.valvizo.ask.data.source.PurchaseSource
import net.valvizo.ask.data.source.PurchaseSourceInterface
import net.valvizo.ask.scene.base.BaseActivity
import net.valvizo.ask.scene.base.NetworkErrorListener
import net.valvizo.ask.scene.more.memberShip.adapter.PurchaseListAdapter

class PurchaseListActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_purchase_list)

        init()
    }

    private fun init() {
        getData()
        initView()
    }

    private fun initView() {
        // The right-side title bar area acts as the back button.
        findViewById<LinearLayout>(R.id.titleBarRight_Layout).setOnClickListener { onBackPressed() }

        findViewById<RecyclerView>(R.id.purchaseList_RecyclerView).run {
            layoutManager = LinearLayoutManager(this@PurchaseListActivity)
            adapter = PurchaseListAdapter()
        }
    }

    private fun getData() {
        if(CommonUtil.isCurrNetwork()) {
            getPurchaseList()
        } else {
            // The listener calls getData again, so the connectivity check is repeated and a
            // request is sent only once it passes.
            showNetworkPopup(object : NetworkErrorListener {
                override fun onNetworkConnectFailed() {
                    getData()
                }
            })
        }
    }

    private fun getPurchaseList() {
        PurchaseSource.getPurchaseList(object : PurchaseSourceInterface {
            override fun onSuccess(purchaseModel: PurchaseModel?) {
                if(this == null || isFinishing) return
                // A null model leaves the list untouched; otherwise the adapter's whole list is
                // swapped for the new one rather than merged, then fully redrawn.
                purchaseModel?.let {
                    findViewById<RecyclerView>(R.id.purchaseList_RecyclerView).run {
                        (adapter as PurchaseListAdapter).purchaseInfoList = purchaseModel.list
                        (adapter as PurchaseListAdapter).notifyDataSetChanged()
                    }
                }
            }

            override fun onFailure(error: String?) {

            }
        })
    }
}
