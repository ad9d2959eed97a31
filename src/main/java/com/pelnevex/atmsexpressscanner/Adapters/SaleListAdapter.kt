/*
 * Shows sales in a RecyclerView, one row_general row per sale, and passes row taps to the
 * SaleClickListener given by the caller. onCreateViewHolder inflates the row, and onBindViewHolder
 * fills its header and subheader from the Sale at that position and tints it blue-grey or red. The
 * adapter reads the caller's mutable list directly, so changes to that list appear only after the
 * caller notifies the adapter.
 */
package com.pelnevex.atmsexpressscanner.Adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelnevex.atmsexpressscanner.Helpers.CurrencyHelper
import com.pelnevex.atmsexpressscanner.Helpers.DateHelper
import com.pelnevex.atmsexpressscanner.Models.Sale
import com.pelnevex.atmsexpressscanner.R

class SaleListAdapter(val sales: MutableList<Sale>, val listener: SaleClickListener): RecyclerView.Adapter<SaleListAdapter.SaleListCustomViewHolder>() {

    override fun getItemCount(): Int {
        return sales.size
    }

    override fun onBindViewHolder(holder: SaleListCustomViewHolder, position: Int) {
        val sale = sales[position]
        holder.sale = sale

        // uses row_general
        val tvHeader = holder.view.findViewById<TextView>(R.id.tv_header)
        val tvSubHeader = holder.view.findViewById<TextView>(R.id.tv_subheader)
        tvHeader.text = "Sale #${sale.saleKey} (${CurrencyHelper.formatForDisplay(sale.saleAmount?.toDoubleOrNull())})"

        /** Set the subheader by initializing and appending the various elements. */
        tvSubHeader.text = ""
        // Each optional line is appended with its own trailing newline only when its value exists,
        // so a missing booking or date leaves no blank line. For example, a sale with only a date
        // shows the date and time, then the ticket count.
        if (sale.booking?.displayName != null)
        {
            tvSubHeader.text = "${tvSubHeader.text}${sale.booking?.displayName}\n"
        }
        if (sale.eventDate != null)
        {
            tvSubHeader.text = "${tvSubHeader.text}${DateHelper.toDateDisplayString(sale.eventDate)} " +
                    "${DateHelper.toTimeDisplayString(sale.eventDate)}\n"
        }

        tvSubHeader.text = "${tvSubHeader.text}${sale.ticketCount} ticket(s)"

        // set background color based on whether the sale is active and has any valid tickets
        if ((sale.ticketCount ?: 0) > 0 && sale.active == true
            && sale.tickets?.any { it.isValid == true } ?: false)
        {
            // Reached only when all three hold: a positive ticket count, active exactly true, and
            // at least one ticket with isValid true. A null tickets list or a null active flag
            // falls through to red.
            holder.view.setBackgroundResource(R.color.light_blue_grey)
        }
        else
        {
            holder.view.setBackgroundResource(R.color.light_red)
        }

        // Each bind replaces the click listener, so a recycled row reports the sale it currently
        // shows.
        holder.view.setOnClickListener { listener.onSaleClicked(sale) }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SaleListCustomViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val view = layoutInflater.inflate(R.layout.row_general, parent, false)
        return SaleListCustomViewHolder(view)
    }

    /**
     * The bound sale is stored on every bind; this adapter does not read it back.
     */
    class SaleListCustomViewHolder(val view: View, var sale: Sale? = null) : RecyclerView.ViewHolder(view)

    /** Interface to allow handling of list click events. */
    interface SaleClickListener {
        fun onSaleClicked(sale: Sale)
    }

    /** Get sale at given position in sales list. */
    fun get(position: Int): Sale {
        // No bounds check; an out-of-range position throws from the list itself.
        return sales[position]
    }
}
