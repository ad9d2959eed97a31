/*
 * Shows schedules as row_general rows, with the start date and time as the header and the number
 * of seats sold as the subheader, and reports taps to a ScheduleClickListener. Rows with at least
 * one seat sold are blue-grey and all others are red. Binding requires scheduleStartDate to be
 * set.
 */
package com.pelnevex.atmsexpressscanner.Adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelnevex.atmsexpressscanner.Helpers.DateHelper
import com.pelnevex.atmsexpressscanner.Models.Schedule
import com.pelnevex.atmsexpressscanner.R

class ScheduleListAdapter(val schedules: MutableList<Schedule>, val listener: ScheduleClickListener): RecyclerView.Adapter<ScheduleListAdapter.ScheduleListCustomViewHolder>() {

    override fun getItemCount(): Int {
        return schedules.size
    }

    override fun onBindViewHolder(holder: ScheduleListCustomViewHolder, position: Int) {
        val schedule = schedules[position]
        holder.schedule = schedule

        // uses row_general
        val tvHeader = holder.view.findViewById<TextView>(R.id.tv_header)
        val tvSubHeader = holder.view.findViewById<TextView>(R.id.tv_subheader)
        // The !! asserts that scheduleStartDate is set; a schedule without one throws
        // NullPointerException when its row is bound.
        tvHeader.text = "${DateHelper.toDateDisplayString(schedule.scheduleStartDate!!)} " +
                "${DateHelper.toTimeDisplayString(schedule.scheduleStartDate!!)}"
        tvSubHeader.text = "${schedule.seatsSold} sold"

        // set background color based on whether any tickets have sold
        if ((schedule.seatsSold ?: 0) > 0)
        {
            // A null seatsSold counts as zero here, so 0 or null sold gives red and 3 sold gives
            // blue-grey.
            holder.view.setBackgroundResource(R.color.light_blue_grey)
        }
        else
        {
            holder.view.setBackgroundResource(R.color.light_red)
        }
        // The listener receives the schedule captured for this bind.
        holder.view.setOnClickListener { listener.onScheduleClicked(schedule) }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ScheduleListCustomViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val view = layoutInflater.inflate(R.layout.row_general, parent, false)
        return ScheduleListCustomViewHolder(view)
    }

    /**
     * Holds the bound schedule; this adapter does not read it back.
     */
    class ScheduleListCustomViewHolder(val view: View, var schedule: Schedule? = null) : RecyclerView.ViewHolder(view)

    /** Interface to allow handling of list click events. */
    interface ScheduleClickListener {
        fun onScheduleClicked(schedule: Schedule)
    }

    /** Get given position in schedules list. */
    fun get(position: Int): Schedule {
        // Throws IndexOutOfBoundsException for a position outside the list.
        return schedules[position]
    }
}
