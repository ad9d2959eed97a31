/*
 * Single-choice list of terminals. Each row_terminal row shows the terminal id and description,
 * and at most one position is marked with a check icon and a light-blue background. The choice
 * lives in checkedPosition, which starts at 0, so the first row is checked before any tap. Taps or
 * select() move it and redraw every row through notifyDataSetChanged. setClickable can freeze tap
 * selection while select() still works, and callers read the choice back through
 * getSelectedPosition and get.
 */
package com.pelnevex.atmsexpressscanner.Adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.pelnevex.atmsexpressscanner.Models.Terminal
import com.pelnevex.atmsexpressscanner.R

class TerminalListAdapter(val terminals: MutableList<Terminal>): RecyclerView.Adapter<TerminalListAdapter.TerminalListCustomViewHolder>() {

    /**
     * Index into terminals of the selected row. The adapter does not adjust it when the caller
     * changes the list.
     */
    private var checkedPosition = 0
    /**
     * When false, taps do nothing; select() ignores this flag.
     */
    private var clickable = true

    override fun getItemCount(): Int {
        return terminals.size
    }

    override fun onBindViewHolder(holder: TerminalListCustomViewHolder, position: Int) {
        val terminal = terminals[position]
        holder.terminal = terminal

        val tvTerminalName = holder.view.findViewById<TextView>(R.id.tv_terminal_name)
        val imgTerminalChecked = holder.view.findViewById<ImageView>(R.id.img_terminal_checked)

        tvTerminalName.text = "#${terminal.terminalId} - ${terminal.description}"

        // Both branches set visibility and color because a recycled view keeps the previous row's
        // state.
        if (checkedPosition == holder.adapterPosition)
        {
            imgTerminalChecked.visibility = View.VISIBLE
            holder.view.setBackgroundColor(ContextCompat.getColor(holder.view.context, R.color.light_blue))
        }
        else
        {
            imgTerminalChecked.visibility = View.INVISIBLE
            holder.view.setBackgroundColor(ContextCompat.getColor(holder.view.context, R.color.light_blue_grey))
        }

        holder.view.setOnClickListener {
            // A tap on the row that is already selected is ignored. A tap on row 2 while row 0 is
            // checked sets checkedPosition to 2, and the full redraw removes row 0's check.
            if (clickable && checkedPosition != holder.adapterPosition)
            {
                checkedPosition = holder.adapterPosition
                notifyDataSetChanged()
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TerminalListCustomViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val view = layoutInflater.inflate(R.layout.row_terminal, parent, false)
        return TerminalListCustomViewHolder(view)
    }

    class TerminalListCustomViewHolder(val view: View, var terminal: Terminal? = null) : RecyclerView.ViewHolder(view)

    /** Get selected position. */
    fun getSelectedPosition(): Int {
        return checkedPosition
    }

    /** Get given position in terminals list. */
    fun get(position: Int): Terminal {
        return terminals[position]
    }

    /** Select position. */
    fun select(position: Int) {
        // Out-of-range positions, including -1, are ignored and the current selection stays.
        if (position >= 0 && position < terminals.size) {
            checkedPosition = position
            notifyDataSetChanged()
        }
    }

    /** Enable or disable selecting a terminal by clicking it. */
    fun setClickable(clickable: Boolean) {
        this.clickable = clickable
    }
}
