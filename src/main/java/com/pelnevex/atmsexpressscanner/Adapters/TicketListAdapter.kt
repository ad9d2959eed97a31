/*
 * Multi-select list of ticket lookups shown in row_ticket rows. Each bind writes the ticket
 * number, the optional sale key, item, rate and category, and for scheduled tickets the seat and
 * schedule time, then colors the row by validity. Selected rows are kept as positions in
 * checkedPositions. A tap toggles the tapped position, getSelected maps positions back to tickets,
 * and clearSelection empties the set.
 */
package com.pelnevex.atmsexpressscanner.Adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelnevex.atmsexpressscanner.Helpers.DateHelper
import com.pelnevex.atmsexpressscanner.Models.TicketLookup
import com.pelnevex.atmsexpressscanner.R

class TicketListAdapter(val tickets: MutableList<TicketLookup>): RecyclerView.Adapter<TicketListAdapter.TicketListCustomViewHolder>() {

    /**
     * Stores positions, not tickets; the toggle keeps each position at most once. Positions are
     * not shifted when tickets are inserted or removed.
     */
    private val checkedPositions = mutableListOf<Int>()
    private var clickable = true

    override fun getItemCount(): Int {
        return tickets.size
    }

    override fun onBindViewHolder(holder: TicketListCustomViewHolder, position: Int) {
        val ticket = tickets[position]
        holder.ticket = ticket

        val tvHeader = holder.view.findViewById<TextView>(R.id.tv_ticket_header)
        val tvSubheader = holder.view.findViewById<TextView>(R.id.tv_ticket_subheader)
        val imgChecked = holder.view.findViewById<ImageView>(R.id.img_ticket_checked)

        // With prefix "A", key 12 and saleKey 5 this gives "Ticket #A12 [Sale #5]"; with a null
        // saleKey the bracketed part is left out.
        tvHeader.text = "Ticket #${ticket.ticketPrefix}${ticket.ticketKey}${if (ticket.saleKey != null) " [Sale #${ticket.saleKey}]" else ""}"
        tvSubheader.text = "${ticket.itemDescription} - ${ticket.rate} ${ticket.category}"
        // The seat line is added only when sectionRowSeat() returns non-empty text, while the date
        // line is always added for scheduled tickets.
        if (ticket.scheduleDate != null) {
            tvSubheader.text = "${tvSubheader.text}" +
                    "${if (ticket.sectionRowSeat().isNotEmpty()) "\n${ticket.sectionRowSeat()}" else ""}\n" +
                    DateHelper.toDateDisplayString(ticket.scheduleDate!!) + " " +
                    DateHelper.toTimeDisplayString(ticket.scheduleDate!!)
        }
        if (ticket.active == true && ticket.isValid == true) {
            holder.view.setBackgroundResource(R.color.light_blue_grey)
        }
        else
        {
            holder.view.setBackgroundResource(R.color.light_red)
        }

        // Selection overrides the validity color with light blue, so a selected invalid ticket
        // shows red again only after it is deselected.
        if (checkedPositions.contains(position))
        {
            holder.view.setBackgroundResource(R.color.light_blue)
            imgChecked.visibility = View.VISIBLE
        }
        else
        {
            imgChecked.visibility = View.INVISIBLE
        }

        holder.view.setOnClickListener {
            if (clickable)
            {
                // Kotlin's remove on a MutableList<Int> removes the matching value, not the
                // element at that index, so tapping a checked row drops exactly its position.
                if (checkedPositions.contains(holder.adapterPosition))
                {
                    checkedPositions.remove(holder.adapterPosition)
                }
                else
                {
                    checkedPositions.add(holder.adapterPosition)
                }

                // Redraws every row so the check icons and backgrounds match the updated set.
                notifyDataSetChanged()
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TicketListCustomViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val view = layoutInflater.inflate(R.layout.row_ticket, parent, false)
        return TicketListCustomViewHolder(view)
    }

    class TicketListCustomViewHolder(val view: View, var ticket: TicketLookup? = null) : RecyclerView.ViewHolder(view)

    /**
     * Throws IndexOutOfBoundsException for a position outside the list.
     */
    fun get(position: Int): TicketLookup {
        return tickets[position]
    }

    /** Get selected ticket list items. */
    fun getSelected(): List<TicketLookup> {
        // indexOf returns the first equal ticket's index, so a ticket equal to an earlier one is
        // included only if that earlier position is checked. The result keeps list order.
        return tickets.filter { checkedPositions.contains(tickets.indexOf(it)) }
    }

    /** Clear selected tickets. */
    fun clearSelection() {
        // Redraws every row so no check icon stays visible.
        checkedPositions.clear()
        notifyDataSetChanged()
    }
}
