package com.pelnevex.atmsexpressscanner.Adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelnevex.atmsexpressscanner.Models.Registrant
import com.pelnevex.atmsexpressscanner.R

/**
 * An adapter that lists registrants and their ticket counts
 */
class RegistrantListAdapter(val registrants: List<Registrant>, val listener: RegistrantClickListener)
    : RecyclerView.Adapter<RegistrantListAdapter.RegistrantListCustomViewHolder>()
{
    /**
     * Holds the row view and the registrant it was last bound to. It stays null until the first
     * bind.
     */
    class RegistrantListCustomViewHolder(val view: View, var registrant: Registrant? = null)
        : RecyclerView.ViewHolder(view)

    /*===============================================================================
      OVERRIDE FUNCTIONS
    ===============================================================================*/

    /**
     * Gets the number of items in the list
     */
    override fun getItemCount(): Int {
        // Return the number of items in the list
        return registrants.size
    }

    /**
     * Shows data at a certain position
     */
    override fun onBindViewHolder(holder: RegistrantListCustomViewHolder, position: Int) {
        // Create view variables
        val registrant = registrants[position]
        holder.registrant = registrant
        val tvHeader = holder.view.findViewById<TextView>(R.id.tv_header)
        val tvSubheader = holder.view.findViewById<TextView>(R.id.tv_subheader)

        // Get current item information
        tvHeader.text = registrant.displayName
        // A row is red when ticketCount is null or at most 0, when tickets is null, or when no
        // ticket has isValid == true. For example, ticketCount 2 with both tickets isValid false
        // is red.
        tvSubheader.text = "${registrant.ticketCount} ticket(s)"

        // Check if registrant is invalid (no tickets, or no valid ticket)
        if (registrant.ticketCount?:0 <= 0 || registrant.tickets?.none { it.isValid == true }?:true)
        {
            // Confirm registrant is invalid
            holder.view.setBackgroundResource(R.color.light_red)
        }

        // Check if registrant is valid
        else
        {
            // Confirm registrant is valid
            holder.view.setBackgroundResource(R.color.light_blue_grey)
        }

        // Check for click
        holder.view.setOnClickListener {
            // Pass the clicked registrant to the listener
            listener.onRegistrantClicked(registrant)
        }
    }

    /**
     * Creates a layout for the list
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RegistrantListCustomViewHolder {
        // Create a layout from the reference layout
        val layout = LayoutInflater.from(parent.context)
            .inflate(R.layout.row_general, parent, false)

        // Return the view holder
        return RegistrantListCustomViewHolder(layout)
    }

    /*===============================================================================
      INTERFACES
    ===============================================================================*/

    /**
     * An interface used for detecting item clicks
     */
    interface RegistrantClickListener {
        /**
         * Called for red and blue-grey rows alike, with the registrant captured at bind time.
         */
        fun onRegistrantClicked(registrant: Registrant)
    }
}
