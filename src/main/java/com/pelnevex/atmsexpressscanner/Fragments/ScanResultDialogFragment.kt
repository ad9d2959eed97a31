/*
 * Shows the outcome of one scan as a dialog that the user cannot cancel, tinted green or red by
 * validity, with the scanned value, the message and, when a ScanItem is present, its description,
 * rate, seating and date. Arguments from newInstance are read in onCreate. onViewCreated then
 * binds views, wires listeners and starts an async contact picture fetch when contactKey is
 * positive. Finally it either processes or keeps open a valid unprocessed scan, or queues an alert
 * and an auto-dismiss timer. Close, view sale, contact tap and the timer each clear MainActivity's
 * isScanning before dismissing.
 */
package com.pelnevex.atmsexpressscanner.Fragments

import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.method.ScrollingMovementMethod
import android.util.Base64
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment

import com.google.gson.GsonBuilder
import com.pelnevex.atmsexpressscanner.Activities.BaseActivity
import com.pelnevex.atmsexpressscanner.Activities.MainActivity
import com.pelnevex.atmsexpressscanner.Api.ScannerApi
import com.pelnevex.atmsexpressscanner.Constants.AutoDismissOptions
import com.pelnevex.atmsexpressscanner.Helpers.DateHelper
import com.pelnevex.atmsexpressscanner.Helpers.PreferenceHelper
import com.pelnevex.atmsexpressscanner.Models.ContactPicture
import com.pelnevex.atmsexpressscanner.Models.ScanItem
import com.pelnevex.atmsexpressscanner.R

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class ScanResultDialogFragment : DialogFragment() {

    /**
     * Assigned in onCreate, which runs before onViewCreated, setUpViews and autoDismiss read it.
     */
    private lateinit var preferences: PreferenceHelper

    /**
     * These three fall back to empty or false when newInstance did not supply them.
     */
    private var value: String = ""
    private var valid: Boolean = false
    private var message: String = ""

    /**
     * Null when the scan came back without an item; visibility, process() and the contact lookup
     * all branch on this.
     */
    private var scanItem: ScanItem? = null

    /**
     * These stay null until setUpViews runs, and any of them stays null if its id is missing from
     * the layout, so every use is null-safe.
     */
    private var tvScannedValue: TextView? = null
    private var cardContact: CardView? = null
    private var imgContact: ImageView? = null
    private var imgScanValid: ImageView? = null
    private var imgScanInvalid: ImageView? = null
    private var llScannedItem: LinearLayout? = null
    private var tvItemDescription: TextView? = null
    private var tvSoldScanned: TextView? = null
    private var tvRate: TextView? = null
    private var tvSeating: TextView? = null
    private var tvDate: TextView? = null
    private var tvMessage: TextView? = null
    private var btnViewSale: TextView? = null
    private var btnProcess: TextView? = null
    private var btnMoreOptions: ImageView? = null
    private var btnClose: ImageView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Back presses and outside touches no longer close the dialog, so only the buttons,
        // process() or the timer can close it.
        isCancelable = false
        preferences = PreferenceHelper(requireContext())

        value = arguments?.getString("value") ?: ""
        valid = arguments?.getBoolean("valid") ?: false
        message = arguments?.getString("message") ?: ""
        // The nullable cast yields null when no item was stored under "scanItem".
        scanItem = arguments?.getSerializable("scanItem") as ScanItem?
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_scan_result, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setUpViews()
        setUpListeners()

        // Elvis binds tighter than the comparison, so a null contactKey becomes 0 and no request
        // is sent.
        if (scanItem?.contactKey ?: 0 > 0) {
            getContactPicture()
        }

        // A valid scan with no item also lands here and stays open, because process() does nothing
        // without an item.
        if (valid && (scanItem == null || scanItem?.scanProcessed != true)) {
            if (preferences.autoProcess) {
                process()
            }
            // A valid, unprocessed scan stays open without auto-dismiss
            return
        } else if (!scanItem?.alert.isNullOrEmpty()) {
            if (preferences.showAlerts) {
                // The alert is shown 500 ms later from a worker thread, posted back to the UI
                // thread, and only if the host is a BaseActivity.
                Thread {
                    Thread.sleep(500)
                    activity?.runOnUiThread {
                        if (activity is BaseActivity) {
                            (activity as BaseActivity).showAlert(scanItem!!.alert!!)
                        }
                    }
                }.start()
            }
        }

        // Reached for invalid scans and for already processed items, whether or not an alert was
        // queued.
        autoDismiss()
    }

    private fun setUpViews() {
        tvScannedValue = view?.findViewById(R.id.tv_scanned_value)
        cardContact = view?.findViewById(R.id.card_contact)
        imgContact = view?.findViewById(R.id.img_contact)
        imgScanValid = view?.findViewById(R.id.img_scan_valid)
        imgScanInvalid = view?.findViewById(R.id.img_scan_invalid)
        llScannedItem = view?.findViewById(R.id.ll_scanned_item)
        tvItemDescription = view?.findViewById(R.id.tv_item_description)
        tvSoldScanned = view?.findViewById(R.id.tv_sold_scanned)
        tvRate = view?.findViewById(R.id.tv_rate)
        tvSeating = view?.findViewById(R.id.tv_seating)
        tvDate = view?.findViewById(R.id.tv_date)
        tvMessage = view?.findViewById(R.id.tv_message)
        btnViewSale = view?.findViewById(R.id.btn_view_sale)
        btnProcess = view?.findViewById(R.id.btn_result_process)
        btnMoreOptions = view?.findViewById(R.id.btn_more_options)
        btnClose = view?.findViewById(R.id.btn_result_close)

        // Same test as the fetch in onViewCreated, so the card shows only when a picture is
        // requested.
        cardContact?.visibility = if (scanItem?.contactKey ?: 0 > 0) View.VISIBLE else View.GONE

        if (valid) {
            imgScanValid?.visibility = View.VISIBLE
            imgScanInvalid?.visibility = View.GONE

            view?.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.light_green))
            llScannedItem?.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.dark_green))
        } else {
            imgScanValid?.visibility = View.GONE
            imgScanInvalid?.visibility = View.VISIBLE

            view?.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.light_red))
            llScannedItem?.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.dark_red))
        }

        if (scanItem != null) {
            tvItemDescription?.text = scanItem?.itemDescription
            // For example 12 sold and 7 scanned gives "(12 total sold, 7 total scanned)".
            tvSoldScanned?.text = "(${scanItem?.seatsSold} total sold, ${scanItem?.totalTicketsScanned} total scanned)"
            // Null parts become empty, so a null rate with category "Adult" shows " Adult".
            tvRate?.text = "${scanItem?.rate ?: ""} ${scanItem?.category ?: ""}"

            // Seating stays visible only when sectionRowSeat() returns text.
            if (scanItem?.sectionRowSeat().isNullOrEmpty()) {
                tvSeating?.visibility = View.GONE
            } else {
                tvSeating?.text = scanItem?.sectionRowSeat()
            }

            if (scanItem?.eventStartDate != null) {
                // DateHelper decides if the string counts as empty; otherwise the date and time
                // are joined with a space.
                tvDate?.text = if (DateHelper.isEmptyDateString(scanItem!!.eventStartDate!!)) "" else "${DateHelper.toDateDisplayString(scanItem!!.eventStartDate!!)} ${DateHelper.toTimeDisplayString(scanItem!!.eventStartDate!!)}"
            }

            // An item without a description hides the whole item panel.
            if (scanItem?.itemDescription.isNullOrEmpty()) {
                llScannedItem?.visibility = View.GONE
            }
        } else {
            llScannedItem?.visibility = View.GONE
        }

        // For example value "ABC123" with saleKey 42 shows "ABC123 [Sale #42]"; a null saleKey
        // adds nothing.
        tvScannedValue?.text = "$value${if (scanItem?.saleKey == null) "" else " [Sale #${scanItem?.saleKey}]"}"
        tvMessage?.text = message
        tvMessage?.movementMethod = ScrollingMovementMethod()

        // Both a null saleKey and 0 hide the button.
        btnViewSale?.visibility = if ((scanItem?.saleKey ?: 0) != 0) View.VISIBLE else View.GONE
        // The button appears only in the case onViewCreated leaves open for manual processing:
        // valid, not auto-processed, item present and not yet processed.
        btnProcess?.visibility = if (!valid || preferences.autoProcess || scanItem == null || scanItem?.scanProcessed == true) View.GONE else View.VISIBLE
    }

    private fun setUpListeners() {
        // The safe cast skips the callback if the host lacks the listener, but the dialog still
        // closes.
        btnViewSale?.setOnClickListener {
            (activity as? ScanResultDialogListener)?.onViewSale(scanItem?.saleKey ?: 0)
            (activity as? MainActivity)?.isScanning = false
            dismiss()
        }

        btnProcess?.setOnClickListener {
            process()
        }

        btnMoreOptions?.setOnClickListener {
            val popupMenu = PopupMenu(requireActivity(), btnMoreOptions!!)
            popupMenu.menuInflater.inflate(R.menu.scan_result_more_options_menu, popupMenu.menu)
            popupMenu.setOnMenuItemClickListener {
                when (it.itemId) {
                    (R.id.scan_result_more_options_view_scan_logs) -> {
                        // Logs are looked up by the raw scanned value.
                        ScanLogsDialogFragment.newInstance(value).show(requireActivity().supportFragmentManager, "ScanResultDialogFragment")
                        true
                    }
                    else -> false
                }
            }
            popupMenu.show()
        }

        btnClose?.setOnClickListener {
            (activity as? MainActivity)?.isScanning = false
            dismiss()
        }
    }

    /**
     * The cast is unchecked, so the host activity must implement ScanFragment.ScanListener. Unlike
     * the other exits, this path leaves isScanning unchanged.
     */
    private fun process() {
        if (scanItem != null) {
            (activity as ScanFragment.ScanListener).onProcess(scanItem!!)
            dismiss()
        }
    }

    /**
     * NEVER schedules nothing; TWO_SECONDS waits 2000 ms, TEN_SECONDS 10000 ms and any other
     * option 5000 ms.
     */
    private fun autoDismiss() {
        when(preferences.autoDismiss) {
            AutoDismissOptions.NEVER -> {}
            else -> {
                val millis = when(preferences.autoDismiss) {
                    AutoDismissOptions.TWO_SECONDS -> 2000L
                    AutoDismissOptions.TEN_SECONDS -> 10000L
                    else -> 5000L
                }

                // Runs from onViewCreated on the main thread, so the delayed block posts to the
                // main looper.
                Handler(Looper.myLooper()!!).postDelayed({
                    val dialog = dialog
                    // Skips the dismiss if the user already closed the dialog before the delay ran
                    // out.
                    if (dialog != null && dialog.isShowing) {
                        (activity as? MainActivity)?.isScanning = false
                        dismiss()
                    }
                }, millis)
            }
        }
    }

    /**
     * Uses the stored API URL and access token. UI changes in the callbacks go through
     * runOnUiThread, which does nothing once the fragment has no activity.
     */
    private fun getContactPicture() {
        val organizationApiUrl = preferences.organizationApiUrl
        val accessToken = preferences.accessToken
        val contactKey = scanItem?.contactKey ?: 0

        ScannerApi.getContactPictureByContactAsync(organizationApiUrl, accessToken, contactKey, object: Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e("ScanResultDialogFragment", "Contact picture request failed")
                activity?.runOnUiThread {
                    Toast.makeText(activity, R.string.message_contact_picture_failed, Toast.LENGTH_LONG).show()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // A non-success status logs the code and message and shows the same toast as a
                // network failure.
                if (!response.isSuccessful) {
                    Log.e("ScanResultDialogFragment", "Contact picture request error ${response.code}: ${response.message}")
                    activity?.runOnUiThread {
                        Toast.makeText(activity, R.string.message_contact_picture_failed, Toast.LENGTH_LONG).show()
                    }
                } else {
                    // The body can be read only once, so it is kept in json for parsing.
                    val json = response.body?.string()
                    val gson = GsonBuilder().create()
                    var contactPicture: ContactPicture? = null

                    // A parse error is only logged, leaving contactPicture null so no image is
                    // set.
                    try {
                        contactPicture = gson.fromJson(json, ContactPicture::class.java)
                    } catch (ex: Exception) {
                        Log.e("ScanResultDialogFragment", "JSON serialization error: ${ex.message}")
                    }

                    val picture = contactPicture?.picture
                    if (picture != null) {
                        activity?.runOnUiThread {
                            // The picture arrives as a Base64 string, decoded to bytes and then to
                            // a bitmap.
                            val imageBytes = Base64.decode(picture, Base64.DEFAULT)
                            val decodedBitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
                            imgContact?.setImageBitmap(decodedBitmap)
                        }
                    }

                    // The tap handler is attached after any successful response, even when no
                    // picture decoded. It uses an unchecked cast to ScanResultDialogListener.
                    activity?.runOnUiThread {
                        imgContact?.setOnClickListener {
                            (activity as ScanResultDialogListener).onViewContact(scanItem?.contactKey ?: 0)
                            (activity as? MainActivity)?.isScanning = false
                            dismiss()
                        }
                    }
                }
            }
        })
    }

    /**
     * Callbacks the host activity implements for the sale and contact buttons.
     */
    interface ScanResultDialogListener {
        fun onViewSale(saleKey: Int)
        fun onViewContact(contactKey: Int)
    }

    companion object {
        /**
         * The values go into the arguments Bundle, which a recreated dialog gets back.
         */
        fun newInstance(value: String, valid: Boolean, message: String, scanItem: ScanItem?): ScanResultDialogFragment {
            return ScanResultDialogFragment().apply {
                arguments = Bundle().apply {
                    putString("value", value)
                    putBoolean("valid", valid)
                    putString("message", message)
                    // The keys must match the ones onCreate reads back.
                    putSerializable("scanItem", scanItem)
                }
            }
        }
    }
}
