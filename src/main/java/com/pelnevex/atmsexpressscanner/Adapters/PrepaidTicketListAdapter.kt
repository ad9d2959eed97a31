package com.pelnevex.atmsexpressscanner.Adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelnevex.atmsexpressscanner.Models.PrepaidTicket
import com.pelnevex.atmsexpressscanner.R

/**
 * An adapter that lists prepaid tickets and lets them be selected
 */
class PrepaidTicketListAdapter(val prepaidTickets: List<PrepaidTicket>)
    : RecyclerView.Adapter<PrepaidTicketListAdapter.PrepaidTicketListCustomViewHolder>()
{
    /**
     * Holds the row view and the ticket it was last bound to. The ticket stays null until the
     * first bind.
     */
    class PrepaidTicketListCustomViewHolder(val view: View, var prepaidTicket: PrepaidTicket? = null)
        : RecyclerView.ViewHolder(view)

    /**
     * Selection is stored as adapter positions, not ticket objects. getSelected maps them back
     * through indexOf, so tickets that are equal share the first matching position's state.
     */
    private var checkedPositions: MutableList<Int> = mutableListOf()
    /**
     * While this is false, taps leave the selection unchanged.
     */
    private var clickable: Boolean = true

    /*===============================================================================
      OVERRIDE FUNCTIONS
    ===============================================================================*/

    /**
     * Gets the number of items in the list
     */
    override fun getItemCount(): Int {
        // Return the number of items in the list
        return prepaidTickets.size
    }

    /**
     * Shows data at a certain position
     */
    override fun onBindViewHolder(holder: PrepaidTicketListCustomViewHolder, position: Int) {
        // Create view variables
        val prepaidTicket = prepaidTickets[position]
        holder.prepaidTicket = prepaidTicket
        val tvHeader = holder.view.findViewById<TextView>(R.id.tv_ticket_header)
        val tvSubheader = holder.view.findViewById<TextView>(R.id.tv_ticket_subheader)
        val imgChecked = holder.view.findViewById<ImageView>(R.id.img_ticket_checked)

        // Get current item information
        tvHeader.text = "Prepaid Ticket #${prepaidTicket.barcode}"
        tvSubheader.text =
            "${prepaidTicket.prepaidTicketDescription} - ${prepaidTicket.rate} ${prepaidTicket.category}\n" +
            prepaidTicket.displayName

        // Check if ticket is valid
        if (prepaidTicket.valid == true)
        {
            // Confirm ticket can be selected
            holder.view.setBackgroundResource(R.color.light_blue_grey)
        }
        else
        {
            // Confirm ticket is invalid
            holder.view.setBackgroundResource(R.color.light_red)
        }

        // Check if ticket has been selected
        if (checkedPositions.contains(position))
        {
            // Select ticket
            holder.view.setBackgroundResource(R.color.light_blue)
            // The selected colour is applied after the validity colour, so it overrides it.
            // Deselected rows get their validity colour back on rebind.
            imgChecked.visibility = View.VISIBLE
        }
        else
        {
            // Deselect ticket
            imgChecked.visibility = View.INVISIBLE
        }

        // Check for click
        holder.view.setOnClickListener {
            // Check if the ticket can be selected
            if (clickable)
            {
                // Check if ticket has been selected
                if (checkedPositions.contains(holder.adapterPosition))
                {
                    // Remove ticket from list of checked tickets
                    checkedPositions.remove(holder.adapterPosition)
                }
                else
                {
                    // Add ticket to list of checked tickets
                    checkedPositions.add(holder.adapterPosition)
                }
                // The toggle above reads holder.adapterPosition instead of the bound position,
                // because the holder may have moved since binding. The full refresh redraws the
                // colour and check mark of every row.
                notifyDataSetChanged() // Refresh the list
            }
        }
    }

    /**
     * Creates a layout for the list
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PrepaidTicketListCustomViewHolder {
        // Create a layout from the reference layout
        val layout = LayoutInflater.from(parent.context)
            .inflate(R.layout.row_ticket, parent, false)

        // Return the view holder
        return PrepaidTicketListCustomViewHolder(layout)
    }

    /*===============================================================================
      PUBLIC FUNCTIONS
    ===============================================================================*/

    /**
     * Gets a prepaid ticket at a certain position
     */
    fun get(position: Int): PrepaidTicket {
        // Return a prepaid ticket object
        return prepaidTickets[position]
    }

    /**
     * Gets a list of all tickets that are selected
     */
    fun getSelected(): List<PrepaidTicket> {
        // Return a list of all checked tickets
        return prepaidTickets.filter { checkedPositions.contains(prepaidTickets.indexOf(it)) }
    }

    /**
     * Deselects all tickets
     */
    fun clearSelection() {
        // After clearing, every row rebinds with its validity colour and a hidden check mark.
        checkedPositions.clear()
        notifyDataSetChanged() // Refresh the list
    }
}
