/*
 * Collects a barcode value and hands it to the host activity through one of three paths:
 * continuous camera decoding, a hardware scanner, or typed manual entry. A hardware scanner is
 * either the Nautiz model's broadcast-based scanner or any device that reports a keyboard.
 * onViewCreated binds the views and picks the camera or external-scanner path. It then wires the
 * tab and button listeners and either requests camera permission or shows the scanner; the
 * permission result also ends in showScanner. Every path calls onValidate on the activity, and
 * lastScanValue is shared by manual entry and the camera callback for duplicate filtering.
 */
package com.pelnevex.atmsexpressscanner.Fragments

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.google.android.material.tabs.TabLayout
import com.google.zxing.client.android.BeepManager
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.pelnevex.atmsexpressscanner.Activities.MainActivity
import com.pelnevex.atmsexpressscanner.Helpers.PreferenceHelper
import com.pelnevex.atmsexpressscanner.Helpers.ScannerInterface
import com.pelnevex.atmsexpressscanner.Models.ScanItem
import com.pelnevex.atmsexpressscanner.R

import java.util.Date

/**
 *  ScanFragment
 *
 *  This fragment allows the user to scan barcodes using the device's camera or a connected external
 *  barcode scanner.
 */

class ScanFragment : Fragment() {

    companion object {
        /**
         * Matched in onRequestPermissionsResult to recognise the answer to the camera request made
         * in onViewCreated.
         */
        private const val CAMERA_REQUEST_CODE = 999
    }

    /**
     * View elements
     */

    private var tlScanMethods: TabLayout? = null
    private var llScanner: LinearLayout? = null
    private var llValueEntry: LinearLayout? = null
    private var bvScanner: DecoratedBarcodeView? = null
    private var tvExternalScanner: TextView? = null
    private var etValue: EditText? = null
    private var btnScan: TextView? = null


    /**
     * Camera variables
     */

    private var beepManager: BeepManager? = null
    /**
     * Set only on the Nautiz path in setUpViews; it stays null elsewhere, so the calls in
     * onDestroy do nothing.
     */
    private var scanner: ScannerInterface? = null
    /**
     * Lets onDestroy unregister only a receiver that was actually registered, since unregistering
     * an unknown receiver throws.
     */
    private var isReceiverRegistered: Boolean = false
    /**
     * Holds the last value sent by the camera or by manual entry; starts null, so the first camera
     * read always passes the duplicate check.
     */
    private var lastScanValue: String? = null
    /**
     * Updated only by camera scans. If the camera reads X at 0 s, Y is typed at 1 s, and the
     * camera reads Y at 3 s, that read is dropped because 3 s is under 5 s.
     */
    private var lastCameraScanTime: Date = Date()


    /**
     * Preferences
     */

    private var preferences: PreferenceHelper? = null


    /**
     * Fragment life cycle
     */

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_scan, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        preferences = PreferenceHelper(requireContext())
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // setUpViews must run first because the listeners attach to the fields it fills; view is
        // non-null here, after onCreateView returned.
        setUpViews()
        setUpListeners()

        beepManager = BeepManager(activity)

        // Check camera permissions
        if (!hasCameraPermission()) {
            // When permission is missing, showScanner is deferred to onRequestPermissionsResult.
            requestPermissions(arrayOf(Manifest.permission.CAMERA), CAMERA_REQUEST_CODE)
        } else {
            showScanner()
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Turns off the Nautiz scanner's continuous mode opened in setUpViews.
        scanner?.apply {
            scanStop() // Ensure no more scans happen
            continuousScan(false)
        }


        if (isReceiverRegistered) {
            requireActivity().unregisterReceiver(scanResultReceiver)
            isReceiverRegistered = false
        }
    }


    override fun onPause() {
        super.onPause()
        bvScanner?.pauseAndWait()
    }

    override fun onResume() {
        super.onResume()
        // On the external-scanner path the camera view is hidden, so its preview is not resumed.
        if (!externalScannerConnected()) {
            bvScanner?.resume()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            CAMERA_REQUEST_CODE -> {
                // An interrupted request delivers no results
                if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    // An empty result counts as denied; showScanner still runs, so the scan layout
                    // appears with this message.
                    bvScanner?.setStatusText(getString(R.string.message_camera_permission_required))
                }
                showScanner()
            }
        }
    }


    /**
     * Initialization methods
     */

    private fun setUpViews() {
        tlScanMethods = view?.findViewById(R.id.tl_scan_methods)
        llScanner = view?.findViewById(R.id.ll_scanner)
        llValueEntry = view?.findViewById(R.id.ll_value_entry)
        bvScanner = view?.findViewById(R.id.bv_scanner)
        tvExternalScanner = view?.findViewById(R.id.tv_external_scanner)
        etValue = view?.findViewById(R.id.et_value)
        btnScan = view?.findViewById(R.id.btn_scan)

        // This choice fixes the input path for the fragment's lifetime, because views and the
        // receiver are set up once.
        if (externalScannerConnected()) {
            bvScanner?.visibility = View.GONE
            tvExternalScanner?.visibility = View.VISIBLE

            if (isNautizDevice()) {
                scanner = ScannerInterface(requireActivity().applicationContext).also {
                    it.open()
                    it.setOutputMode(1)

                    requireActivity().registerReceiver(scanResultReceiver, IntentFilter("android.intent.action.SCANRESULT"))
                    isReceiverRegistered = true
                }
            }

        } else {
            bvScanner?.visibility = View.VISIBLE
            // Configures the camera view from the launching activity's intent extras.
            bvScanner?.initializeFromIntent(activity?.intent)
            bvScanner?.setStatusText(getString(R.string.text_scan_prompt))

            tvExternalScanner?.visibility = View.GONE
        }
    }

    private fun setUpListeners() {
        tlScanMethods?.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                val position = tab?.position
                // Position 0 is the scanner and 1 is manual entry; any other position is ignored.
                if (position == 0) {
                    showScanner()
                } else if (position == 1) {
                    showValueEntry()
                }
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {

            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {

            }
        })

        btnScan?.setOnClickListener {
            if (isValid()) {
                // The cast throws if the host activity does not implement ScanListener. The
                // untrimmed text is sent, even though isValid trims it before checking.
                lastScanValue = etValue?.text.toString()
                (activity as ScanListener).onValidate(etValue?.text.toString())
            }
        }
    }


    /**
     * Permissions, Validation, & Helpers
     */

    private fun isNautizDevice(): Boolean {
        // Requires an exact match on the model string.
        return Build.MODEL == "Nautiz X41"
    }


    private fun externalScannerConnected(): Boolean {
        return if (isNautizDevice()) {
            true
        } else {
            // Any keyboard setting other than NOKEYS, including UNDEFINED, is treated as an
            // attached scanner.
            resources.configuration.keyboard != Configuration.KEYBOARD_NOKEYS
        }
    }

    /*
     * Check if there is permission to use the camera
     */
    private fun hasCameraPermission(): Boolean {
        // Returns false when the fragment is not attached, because the null comparison fails.
        return activity?.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
    }


    /*
     * Show the scan layout
     */
    private fun showScanner() {
        llValueEntry?.visibility = View.GONE
        llScanner?.visibility = View.VISIBLE

        if (!externalScannerConnected()) {
            // The callback fires for every decoded frame, so repeats are filtered inside
            // cameraScanCallback.
            bvScanner?.decodeContinuous(cameraScanCallback)
        }
    }


    /*
     * Show the manual value entry layout
     */
    private fun showValueEntry() {
        llScanner?.visibility = View.GONE
        llValueEntry?.visibility = View.VISIBLE
        // Decoding stops while manual entry is shown; showScanner restarts it when the first tab
        // is selected.
        bvScanner?.barcodeView?.stopDecoding()
    }


    /*
     * Check if the manual entry input is valid
     */
    private fun isValid(): Boolean {
        // Whitespace-only input counts as empty and shows the required-field error.
        val isValueProvided = etValue?.text.toString().trim().isNotEmpty()

        if (!isValueProvided) {
            etValue?.error = getString(R.string.text_field_required)
        }

        return isValueProvided
    }


    /**
     * Scan callbacks
     */


    private val cameraScanCallback = object : BarcodeCallback {
        override fun barcodeResult(result: BarcodeResult?) {

            val activity = activity
            // Results are ignored while the activity reports isScanning, or when it is not a
            // MainActivity.
            if (result?.text != null && activity is MainActivity && !activity.isScanning) {

                val scanTime = Date()
                // A new value always passes; a repeat passes only after 5000 ms. For example, a
                // repeat at 4999 ms is dropped and one at 5000 ms is accepted.
                val shouldScan = result.text != lastScanValue || scanTime.time - lastCameraScanTime.time >= 5 * 1000

                if (shouldScan) {
                    lastScanValue = result.text
                    lastCameraScanTime = scanTime

                    bvScanner?.setStatusText(result.text)
                    // Mirrors the camera value into the manual field so switching tabs shows it.
                    etValue?.setText(result.text)
                    beepManager?.playBeepSound()

                    activity.onValidate(result.text)
                }
            }

        }
    }

    /**
     * Nautiz scanner result receiver
     */

    private var scanResultReceiver: BroadcastReceiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context?, intent: Intent?) {

            val action = intent?.action

            // Matches the action given in the IntentFilter registered in setUpViews.
            if ("android.intent.action.SCANRESULT" == action) {
                val value: String? = intent?.getStringExtra("value")
                // Resolved on each broadcast; it throws if the host does not implement
                // ScanListener, and a missing "value" extra sends nothing.
                val listener = this@ScanFragment.activity as ScanListener
                value?.let {
                    listener.onValidate(it)
                }

            }
        }
    }

    /**
     * onValidate is the only member this fragment calls; onProcess and onValidateProcessMultiple
     * are declared here for the host activity to implement.
     */
    interface ScanListener {
        fun onValidate(value: String)
        fun onProcess(scanItem: ScanItem)
        fun onValidateProcessMultiple(values: List<String>, forceRedeem: Boolean = false, onCompleted: () -> Unit = {})
    }
}
