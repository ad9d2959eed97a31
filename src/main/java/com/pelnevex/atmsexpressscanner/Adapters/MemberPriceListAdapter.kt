package com.pelnevex.atmsexpressscanner.Adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelnevex.atmsexpressscanner.Models.ExpressPrice
import com.pelnevex.atmsexpressscanner.R

/**
 * An adapter that lists member prices with their requested quantities
 */
class MemberPriceListAdapter(val memberPrices: List<ExpressPrice>)
    : RecyclerView.Adapter<MemberPriceListAdapter.MemberPriceListCustomViewHolder>()
{
    /**
     * Holds the row view and the member price it was last bound to. It stays null until the first
     * bind.
     */
    class MemberPriceListCustomViewHolder(val view: View, var memberPrice: ExpressPrice? = null)
        : RecyclerView.ViewHolder(view)

    /*===============================================================================
      OVERRIDE FUNCTIONS
    ===============================================================================*/

    /**
     * Gets the number of items in the list
     */
    override fun getItemCount(): Int {
        // Return the number of items in the list
        return memberPrices.size
    }

    /**
     * Shows data at a certain position
     */
    override fun onBindViewHolder(holder: MemberPriceListCustomViewHolder, position: Int) {
        // Create view variables
        val memberPrice = memberPrices[position]
        holder.memberPrice = memberPrice
        // row_item_quantity must provide all three ids, because each view is used below.
        val tvHeader = holder.view.findViewById<TextView>(R.id.tv_item_header)
        val tvSubheader = holder.view.findViewById<TextView>(R.id.tv_item_subheader)
        val tvQuantity = holder.view.findViewById<TextView>(R.id.tv_item_quantity)

        // Get current item information
        tvHeader.text = memberPrice.categoryDescription
        tvSubheader.visibility = View.GONE
        // Shows the current requested quantity. It is read again on every rebind, so taps on the
        // row show up after the refresh.
        tvQuantity.text = memberPrice.quantityRequest.toString()

        // Check for click
        holder.view.setOnClickListener {
            // Update item quantity
            memberPrice.quantityRequest = if (memberPrice.quantityRequest != null) memberPrice.quantityRequest!! + 1 else null
            // Each tap adds one to a quantity that is set, e.g. 2 becomes 3, while a null quantity
            // stays null. The object in memberPrices is changed in place, so anyone holding that
            // list sees the new value. The full refresh rebinds every row.
            notifyDataSetChanged() // Refresh the list
        }
    }

    /**
     * Creates a layout for the list
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MemberPriceListCustomViewHolder {
        // Create a layout from the reference layout
        val layout = LayoutInflater.from(parent.context)
            .inflate(R.layout.row_item_quantity, parent, false)

        // Return the view holder
        return MemberPriceListCustomViewHolder(layout)
    }

    /*===============================================================================
      PUBLIC FUNCTIONS
    ===============================================================================*/

    /**
     * Gets a member price at a certain position
     */
    fun get(position: Int): ExpressPrice {
        // Return a member price object
        return memberPrices[position]
    }
}
