/*
 * Lists scan log entries read-only in row_general rows: the header shows the scan result and the
 * subheader shows who scanned and when. No click listener is attached, and the row's chevron icon
 * is hidden on every bind.
 */
package com.pelnevex.atmsexpressscanner.Adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelnevex.atmsexpressscanner.Helpers.DateHelper
import com.pelnevex.atmsexpressscanner.Models.ScanLog
import com.pelnevex.atmsexpressscanner.R

class ScanLogListAdapter(val scanLogs: MutableList<ScanLog>): RecyclerView.Adapter<ScanLogListAdapter.ScanLogListCustomViewHolder>() {

    override fun getItemCount(): Int {
        return scanLogs.size
    }

    override fun onBindViewHolder(holder: ScanLogListCustomViewHolder, position: Int) {
        val scanLog = scanLogs[position]
        holder.scanLog = scanLog

        // uses row_general
        val tvHeader = holder.view.findViewById<TextView>(R.id.tv_header)
        val tvSubheader = holder.view.findViewById<TextView>(R.id.tv_subheader)
        val imgChevron = holder.view.findViewById<ImageView>(R.id.img_chevron)

        tvHeader.text = scanLog.result
        // A null startTime is passed to DateHelper as an empty string rather than null.
        tvSubheader.text =
            "Scanned by ${scanLog.user} on ${DateHelper.toDateDisplayString(scanLog.startTime ?: "")} " +
                    "${DateHelper.toTimeDisplayString(scanLog.startTime ?: "")}"

        // Set on every bind. The Sale and Schedule adapters inflate the same layout but never
        // change this icon.
        imgChevron.visibility = View.GONE
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ScanLogListCustomViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val view = layoutInflater.inflate(R.layout.row_general, parent, false)
        return ScanLogListCustomViewHolder(view)
    }

    /**
     * Holds the bound scan log; nothing in this adapter reads it.
     */
    class ScanLogListCustomViewHolder(val view: View, var scanLog: ScanLog? = null) : RecyclerView.ViewHolder(view)
}
