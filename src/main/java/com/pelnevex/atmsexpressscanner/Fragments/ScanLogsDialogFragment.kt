package com.pelnevex.atmsexpressscanner.Fragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.GsonBuilder
import com.pelnevex.atmsexpressscanner.Activities.BaseActivity
import com.pelnevex.atmsexpressscanner.Adapters.ScanLogListAdapter
import com.pelnevex.atmsexpressscanner.Api.ScannerApi
import com.pelnevex.atmsexpressscanner.Helpers.DateHelper
import com.pelnevex.atmsexpressscanner.Helpers.PreferenceHelper
import com.pelnevex.atmsexpressscanner.Models.ScanLog
import com.pelnevex.atmsexpressscanner.R

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class ScanLogsDialogFragment : DialogFragment() {

    companion object {

        // Create a new instance of ScanLogsDialogFragment with scan value
        fun newInstance(scanValue: String): ScanLogsDialogFragment {

            // Create args bundle, which a recreated dialog gets back
            val args = Bundle()
            args.putString("scanValue", scanValue)

            // Create fragment with args
            val fragment = ScanLogsDialogFragment()
            fragment.arguments = args

            return fragment
        }
    }

    private var scanValue: String = ""
    private var scanLogs: MutableList<ScanLog> = mutableListOf()

    // Views
    private var tvScanLogs: TextView? = null
    private var rvScanLogs: RecyclerView? = null
    private var tvNoScanLogs: TextView? = null
    private var btnClose: ImageView? = null
    private var btnOk: TextView? = null

    private lateinit var preferences: PreferenceHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Back press and outside taps do not close the dialog; only the close and OK buttons
        // dismiss it.
        isCancelable = false

        // Create preferences object
        preferences = PreferenceHelper(requireContext())

        scanValue = arguments?.getString("scanValue") ?: ""
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.dialog_scan_logs, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Set up views
        setUpViews()

        // Set up listeners
        setUpListeners()

        // Get scan logs
        getScanLogs()
    }

    // Set up views
    private fun setUpViews() {

        // Set up views
        tvScanLogs = view?.findViewById(R.id.tv_scan_logs)
        rvScanLogs = view?.findViewById(R.id.rv_scan_logs)
        tvNoScanLogs = view?.findViewById(R.id.tv_no_scan_logs)
        btnClose = view?.findViewById(R.id.btn_scan_logs_close)
        btnOk = view?.findViewById(R.id.btn_scan_logs_ok)

        // The title quotes the scan value, so a scan value of ABC123 shows as Scan Logs for
        // "ABC123".
        tvScanLogs?.text = "Scan Logs for \"$scanValue\""

        // Set up recycler view
        rvScanLogs?.layoutManager = LinearLayoutManager(activity)
        // The adapter is built around scanLogs once here. Later results are added into that same
        // list, and the adapter is only notified, never handed a new list.
        val logAdapter = ScanLogListAdapter(scanLogs)
        rvScanLogs?.adapter = logAdapter
    }

    // Set up listeners
    private fun setUpListeners() {

        // Set listeners
        btnClose?.setOnClickListener {
            dismiss()
        }
        btnOk?.setOnClickListener {
            dismiss()
        }
    }

    // Get Scan Logs
    private fun getScanLogs() {

        // Show progress dialog
        (activity as? BaseActivity)?.showProgress()

        // Get scan logs
        ScannerApi.getScanLogsByScanValueAsync(preferences.organizationApiUrl, preferences.accessToken, scanValue, object : Callback {

            // Request failed
            override fun onFailure(call: Call, e: IOException) {
                // OkHttp calls back on a background thread, so every view and toast change is
                // posted with runOnUiThread. When the fragment is no longer attached, activity is
                // null and the UI step is skipped.
                Log.e(ScanLogsDialogFragment::class.java.simpleName, "Scan Logs request failed")
                activity?.runOnUiThread {

                    // Dismiss progress dialog
                    (activity as? BaseActivity)?.hideProgress()

                    Toast.makeText(activity, R.string.message_scan_logs_failed, Toast.LENGTH_LONG).show()
                }
            }

            // Request completed
            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                // A completed call with a non-2xx status is handled like a network failure:
                // progress is hidden and the same toast is shown.
                if (!response.isSuccessful) {
                    Log.e(ScanLogsDialogFragment::class.java.simpleName, "Scan Logs request error ${response.code}: ${response.message}")
                    activity?.runOnUiThread {

                        // Dismiss progress dialog
                        (activity as? BaseActivity)?.hideProgress()

                        Toast.makeText(activity, R.string.message_scan_logs_failed, Toast.LENGTH_LONG).show()
                    }
                } else {
                    try {

                        // Convert JSON response to Scan Log list, newest first
                        val scanLogsJson = response.body?.string()
                        val gson = GsonBuilder().create()
                        // Results are appended on the UI thread, not swapped in. A missing body
                        // makes fromJson return null and the following call throw, which lands in
                        // the catch below with the failure toast. A null startTime is passed as an
                        // empty string so the sort selector always gets a string.
                        val loaded = gson.fromJson(scanLogsJson, Array<ScanLog>::class.java).sortedByDescending {
                            DateHelper.toDate(it.startTime ?: "")
                        }
                        activity?.runOnUiThread {

                            // Dismiss progress dialog
                            (activity as? BaseActivity)?.hideProgress()

                            scanLogs.addAll(loaded)

                            // With an empty result the 'no scan logs' message stays visible and no
                            // toast is shown.
                            if (scanLogs.isNotEmpty()) {

                                // Hide 'no scan logs' message
                                tvNoScanLogs?.visibility = View.GONE

                                // Load scan logs into recycler view
                                val adapter = rvScanLogs?.adapter as ScanLogListAdapter
                                adapter.notifyDataSetChanged()
                            }
                        }
                    } catch (e: Exception) {
                        Log.e(ScanLogsDialogFragment::class.java.simpleName, "JSON serialization error: ${e.message}")
                        activity?.runOnUiThread {

                            // Dismiss progress dialog
                            (activity as? BaseActivity)?.hideProgress()

                            Toast.makeText(activity, R.string.message_scan_logs_failed, Toast.LENGTH_LONG).show()
                        }
                    }
                }
            }
        })
    }
}
