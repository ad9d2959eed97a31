/*
 * Shows a list of vouchers in a RecyclerView, with one row per voucher showing its description,
 * available count and requested quantity. onCreateViewHolder inflates each row. onBindViewHolder
 * fills the row and installs a tap listener that raises that voucher's requested quantity in
 * place. Because the shared list is changed directly, callers reading it or using get see the new
 * counts.
 */
package com.pelnevex.atmsexpressscanner.Adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.pelnevex.atmsexpressscanner.Models.Voucher
import com.pelnevex.atmsexpressscanner.R

class VoucherListAdapter(val vouchers: MutableList<Voucher>) : RecyclerView.Adapter<VoucherListAdapter.VoucherListCustomViewHolder>() {

    /**
     * The holder keeps the voucher most recently bound to it, and each bind replaces it because
     * rows are recycled.
     */
    class VoucherListCustomViewHolder(val view: View, var voucher: Voucher? = null) : RecyclerView.ViewHolder(view)

    override fun getItemCount(): Int {
        return vouchers.count()
    }

    override fun onBindViewHolder(holder: VoucherListCustomViewHolder, position: Int) {
        val voucher = vouchers[position]
        holder.voucher = voucher

        val tvHeader = holder.itemView.findViewById<TextView>(R.id.tv_item_header)
        val tvSubheader = holder.itemView.findViewById<TextView>(R.id.tv_item_subheader)
        val tvQuantity = holder.itemView.findViewById<TextView>(R.id.tv_item_quantity)

        tvHeader.text = voucher.itemDescription
        tvSubheader.text = "${voucher.maxQuantity} available"
        tvQuantity.text = voucher.quantityRequest.toString()

        // Each tap on the row adds one to the requested quantity
        holder.itemView.setOnClickListener{
            // Only count up while both values are set and the next request stays within the max quantity
            if (voucher.quantityRequest != null && voucher.maxQuantity != null && voucher.quantityRequest!! + 1 <= voucher.maxQuantity!!) {
                // Once the max quantity is reached, further taps do nothing
                voucher.quantityRequest = voucher.quantityRequest!! + 1
                // Rebinds every row rather than just this position, so the new quantity text
                // shows.
                notifyDataSetChanged()
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VoucherListCustomViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val itemView = inflater.inflate(R.layout.row_item_quantity, parent, false)
        return VoucherListCustomViewHolder(itemView)
    }

    /**
     * Indexing operator so callers can write adapter[i]; an out-of-range i throws just as the list
     * does.
     */
    operator fun get(i: Int): Voucher {
        return vouchers[i]
    }

}
