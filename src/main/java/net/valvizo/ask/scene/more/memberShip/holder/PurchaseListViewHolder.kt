/*
 * Holds the four text views of one purchase history row, looked up once at creation so binding
 * code can fill them directly.
 */
package net.valvizo.ask.scene.more.memberShip.holder

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView

import net.valvizo.ask.R

/**
 * Inflates the row without attaching it, since RecyclerView attaches rows itself.
 */
class PurchaseListViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_purchase_history, parent, false)) {
    val itemName = itemView.findViewById<TextView>(R.id.itemName_TextView)
    val itemStatus = itemView.findViewById<TextView>(R.id.itemStatus_TextView)
    val itemPrice = itemView.findViewById<TextView>(R.id.itemPrice_TextView)
    val itemPurchaseDate = itemView.findViewById<TextView>(R.id.itemPurchaseDate_TextView)
}
