package com.pelnevex.atmsexpressscanner.Adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelnevex.atmsexpressscanner.Models.Item
import com.pelnevex.atmsexpressscanner.R

/**
 * An adapter that lists items
 */
class ItemListAdapter(val items: List<Item>, val listener: ItemClickListener)
    : RecyclerView.Adapter<ItemListAdapter.ItemListCustomViewHolder>()
{
    /**
     * Holds the row view and the item it was last bound to. The item stays null until the first
     * bind.
     */
    class ItemListCustomViewHolder(val view: View, var item: Item? = null)
        : RecyclerView.ViewHolder(view)

    /*===============================================================================
      OVERRIDE FUNCTIONS
    ===============================================================================*/

    /**
     * Gets the number of items in the list
     */
    override fun getItemCount(): Int {
        // Return the number of items in the list
        return items.size
    }

    /**
     * Shows data at a certain position
     */
    override fun onBindViewHolder(holder: ItemListCustomViewHolder, position: Int) {
        // Create view variables
        val item = items[position]
        // A recycled holder gets this field and the click listener below replaced on every bind,
        // so both refer to the current item.
        holder.item = item
        val tvHeader = holder.view.findViewById<TextView>(R.id.tv_header)
        val tvSubheader = holder.view.findViewById<TextView>(R.id.tv_subheader)

        // Get current item information
        tvHeader.text = item.description
        // Items show only a header. GONE removes the subheader from the layout so it takes no
        // space.
        tvSubheader.visibility = View.GONE
        // The background is set on every bind, so a recycled row never keeps a colour from
        // elsewhere.
        holder.view.setBackgroundResource(R.color.light_blue_grey)

        // Check for click
        holder.view.setOnClickListener {
            // Pass the clicked item to the listener
            listener.onItemClicked(item)
        }
    }

    /**
     * Creates a layout for the list
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemListCustomViewHolder {
        // Create a layout from the reference layout
        val layout = LayoutInflater.from(parent.context)
            .inflate(R.layout.row_general, parent, false)

        // Return the view holder
        return ItemListCustomViewHolder(layout)
    }

    /*===============================================================================
      PUBLIC FUNCTIONS
    ===============================================================================*/

    /**
     * Gets an item at a certain position
     */
    fun get(position: Int): Item {
        // Return an item object
        return items[position]
    }

    /*===============================================================================
      INTERFACES
    ===============================================================================*/

    /**
     * An interface used for detecting item clicks
     */
    interface ItemClickListener {
        /**
         * Receives the item captured at bind time, not one looked up by position when clicked.
         */
        fun onItemClicked(item: Item)
    }
}
