/*
 * Binds purchase records to list rows: a product name trimmed before any parenthesis, a price, a
 * dotted date, and an optional status label for canceled or subscription purchases.
 */
package net.valvizo.ask.scene.more.memberShip.adapter

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import java.text.SimpleDateFormat

import net.valvizo.ask.R
import net.valvizo.ask.common.util.CommonUtil
import net.valvizo.ask.data.model.PurchaseModel
import net.valvizo.ask.scene.more.memberShip.holder.PurchaseListViewHolder

class PurchaseListAdapter : RecyclerView.Adapter<PurchaseListViewHolder>() {
    var purchaseInfoList: List<PurchaseModel.PurchaseInfo>? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PurchaseListViewHolder {
        return PurchaseListViewHolder(parent)
    }

    override fun getItemCount(): Int {
        // A null list counts as empty, so the non-null assertions in binding run only after the
        // list is set.
        return purchaseInfoList?.size ?: 0
    }

    override fun onBindViewHolder(holder: PurchaseListViewHolder, position: Int) {
        var name = purchaseInfoList!![position].productName
        var idx = name.indexOf("(")

        // Cuts only when "(" sits past index 0: "Premium (30)" has "(" at 8 and becomes "Premium "
        // with its trailing space; a leading "(" or none keeps the whole name.
        if(idx > 0) {
            name = name.substring(0, idx)
        }

        // Hidden first because recycled holders may still show an earlier row's label;
        // cancellation takes precedence over the subscription label.
        holder.itemStatus.visibility = View.GONE
        if(purchaseInfoList!![position].isCanceled) {
            holder.itemStatus.text = CommonUtil.fromHtml(holder.itemView.context.resources.getString(R.string.purchase_list_cancel))
            holder.itemStatus.visibility = View.VISIBLE
        } else {
            if("S" == purchaseInfoList!![position].productType) {
                holder.itemStatus.text = CommonUtil.fromHtml(holder.itemView.context.resources.getString(R.string.purchase_list_subscribe))
                holder.itemStatus.visibility = View.VISIBLE
            }
        }

        holder.itemName.text = name
        holder.itemPrice.text = purchaseInfoList!![position].price
        val dateFormat = SimpleDateFormat("yyyy.MM.dd")
        holder.itemPurchaseDate.text = dateFormat.format(purchaseInfoList!![position].regDate)
    }
}
