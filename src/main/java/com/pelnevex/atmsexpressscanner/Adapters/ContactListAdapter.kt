package com.pelnevex.atmsexpressscanner.Adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelnevex.atmsexpressscanner.Models.Contact
import com.pelnevex.atmsexpressscanner.R

/**
 * An adapter that lists contacts
 */
class ContactListAdapter(val contacts: List<Contact>, val listener: ContactClickListener)
    : RecyclerView.Adapter<ContactListAdapter.ContactListCustomViewHolder>()
{
    /**
     * Holds the row view and the contact it was last bound to. The contact stays null until the
     * first bind.
     */
    class ContactListCustomViewHolder(val view: View, var contact: Contact? = null)
        : RecyclerView.ViewHolder(view)

    /*===============================================================================
      OVERRIDE FUNCTIONS
    ===============================================================================*/

    /**
     * Gets the number of items in the list
     */
    override fun getItemCount(): Int {
        // Return the number of items in the list
        return contacts.size
    }

    /**
     * Shows data at a certain position
     */
    override fun onBindViewHolder(holder: ContactListCustomViewHolder, position: Int) {
        // Create view variables
        val contact = contacts[position]
        // A recycled holder gets this field and the click listener below replaced on every bind,
        // so both always match the current position.
        holder.contact = contact
        // row_general must contain both tv_header and tv_subheader, because their text is set
        // unconditionally below.
        val tvHeader = holder.view.findViewById<TextView>(R.id.tv_header)
        val tvSubheader = holder.view.findViewById<TextView>(R.id.tv_subheader)

        // Get current item information
        tvHeader.text = contact.displayName
        tvSubheader.text = contact.email

        // Check for click
        holder.view.setOnClickListener {
            // Pass the clicked contact to the listener
            listener.onContactClicked(contact)
        }
    }

    /**
     * Creates a layout for the list
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContactListCustomViewHolder {
        // Create a layout from the reference layout
        val layout = LayoutInflater.from(parent.context)
            .inflate(R.layout.row_general, parent, false)

        // Return the view holder
        return ContactListCustomViewHolder(layout)
    }

    /*===============================================================================
      PUBLIC FUNCTIONS
    ===============================================================================*/

    /**
     * Gets a contact at a certain position
     */
    fun get(position: Int): Contact {
        // Return a contact object
        return contacts[position]
    }

    /*===============================================================================
      INTERFACES
    ===============================================================================*/

    /**
     * An interface used for detecting item clicks
     */
    interface ContactClickListener {
        /**
         * Receives the contact captured when the row was bound. It is not looked up by position at
         * click time.
         */
        fun onContactClicked(contact: Contact)
    }
}
