package com.pelnevex.atmsexpressscanner.Adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelnevex.atmsexpressscanner.Models.ItemType
import com.pelnevex.atmsexpressscanner.R

/**
 * An adapter that lists item types
 */
class ItemTypeListAdapter(val itemTypes: List<ItemType>, val listener: ItemTypeClickListener)
    : RecyclerView.Adapter<ItemTypeListAdapter.ItemTypeListCustomViewHolder>()
{
    /**
     * Holds the row view and the item type it was last bound to. The item type stays null until
     * the first bind.
     */
    class ItemTypeListCustomViewHolder(val view: View, var itemType: ItemType? = null)
        : RecyclerView.ViewHolder(view)

    /*===============================================================================
      OVERRIDE FUNCTIONS
    ===============================================================================*/

    /**
     * Gets the number of items in the list
     */
    override fun getItemCount(): Int {
        // Return the number of items in the list
        return itemTypes.size
    }

    /**
     * Shows data at a certain position
     */
    override fun onBindViewHolder(holder: ItemTypeListCustomViewHolder, position: Int) {
        // Create view variables
        val itemType = itemTypes[position]
        // A recycled holder gets this field and the click listener below replaced on every bind,
        // so both refer to the current item type.
        holder.itemType = itemType
        val tvHeader = holder.view.findViewById<TextView>(R.id.tv_header)
        val tvSubheader = holder.view.findViewById<TextView>(R.id.tv_subheader)

        // Get current item information
        tvHeader.text = itemType.description
        // Item types show only a header. GONE removes the subheader from the layout so it takes no
        // space.
        tvSubheader.visibility = View.GONE
        // The background is set on every bind, so a recycled row never keeps a colour from
        // elsewhere.
        holder.view.setBackgroundResource(R.color.light_blue_grey)

        // Check for click
        holder.view.setOnClickListener {
            // Pass the clicked item type to the listener
            listener.onItemTypeClicked(itemType)
        }
    }

    /**
     * Creates a layout for the list
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemTypeListCustomViewHolder {
        // Create a layout from the reference layout
        val layout = LayoutInflater.from(parent.context)
            .inflate(R.layout.row_general, parent, false)

        // Return the view holder
        return ItemTypeListCustomViewHolder(layout)
    }

    /*===============================================================================
      PUBLIC FUNCTIONS
    ===============================================================================*/

    /**
     * Gets an item type at a certain position
     */
    fun get(position: Int): ItemType {
        // Return an item type object
        return itemTypes[position]
    }

    /*===============================================================================
      INTERFACES
    ===============================================================================*/

    /**
     * An interface used for detecting item clicks
     */
    interface ItemTypeClickListener {
        /**
         * Receives the item type captured at bind time, not one looked up by position when
         * clicked.
         */
        fun onItemTypeClicked(itemType: ItemType)
    }
}
