/*
 * Shows one scanned membership in three panels that replace each other: membership info with a
 * contact picture, member prices, and vouchers. onCreate reads the ScanItem from the arguments.
 * onViewCreated then binds the views, wires the buttons, opens the membership panel, starts an
 * asynchronous contact-picture request, sets the voucher empty state and may show the item's
 * alert. The price adapter and the clear and process actions share the item's expressItemPrices
 * list: they change each quantityRequest in place and then refresh the adapter. The host activity
 * is cast to several listener interfaces, so it must implement all of them.
 */
package com.pelnevex.atmsexpressscanner.Fragments

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.GsonBuilder
import com.pelnevex.atmsexpressscanner.Activities.BaseActivity
import com.pelnevex.atmsexpressscanner.Activities.MainActivity
import com.pelnevex.atmsexpressscanner.Adapters.MemberPriceListAdapter
import com.pelnevex.atmsexpressscanner.Adapters.VoucherListAdapter
import com.pelnevex.atmsexpressscanner.Api.ScannerApi
import com.pelnevex.atmsexpressscanner.Helpers.PreferenceHelper
import com.pelnevex.atmsexpressscanner.Models.ContactPicture
import com.pelnevex.atmsexpressscanner.Models.ScanItem
import com.pelnevex.atmsexpressscanner.Models.Voucher
import com.pelnevex.atmsexpressscanner.R

import java.io.IOException
import java.util.ArrayList

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class MembershipFragment : Fragment()
{
    /**
     * Created in onCreate from the fragment context, so it is ready before onViewCreated reads
     * showAlerts and before the API credentials are read.
     */
    private lateinit var preferences: PreferenceHelper
    private var rlMembership: RelativeLayout? = null
    private var rlMemberPrices: RelativeLayout? = null
    private var rlVouchers: RelativeLayout? = null
    private var tvMembershipInfo: TextView? = null
    private var rvMemberPrices: RecyclerView? = null
    private var rvVouchers: RecyclerView? = null
    private var cardContact: CardView? = null
    private var imgContact: ImageView? = null
    private var tvNoPrices: TextView? = null
    private var tvNoVouchers: TextView? = null
    private var btnTickets: TextView? = null
    private var btnVouchers: TextView? = null
    private var btnMoreOptions: ImageView? = null
    private var btnPricesClearAll: TextView? = null
    private var btnPricesProcess: TextView? = null
    private var btnVouchersClearAll: TextView? = null
    private var btnVouchersProcess: TextView? = null
    private var btnBackToScan: TextView? = null
    private var btnPricesBackToMembership: TextView? = null
    private var btnVouchersBackToMembership: TextView? = null

    /**
     * The scanned item every panel reads; it stays null when the arguments carry no value under
     * KEY_SCANNED_MEMBERSHIP.
     */
    private var scannedMembership: ScanItem? = null
    /**
     * The voucher adapter holds this list by reference, so changes made here show after
     * notifyDataSetChanged without handing over a new list.
     */
    private var vouchers: MutableList<Voucher> = ArrayList()

    /**
     * The cast with as? updates isScanning only when the host is a MainActivity; any other host is
     * left untouched.
     */
    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        preferences = PreferenceHelper(requireContext())
        arguments?.let {
            scannedMembership = it.getSerializable(KEY_SCANNED_MEMBERSHIP) as ScanItem?
        }
        (activity as? MainActivity)?.isScanning = false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View?
    {
        return inflater.inflate(R.layout.fragment_membership, container, false)
    }

    /**
     * setUpViews must run first because the listeners and clear methods use the views and adapters
     * it assigns.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {
        super.onViewCreated(view, savedInstanceState)
        setUpViews()
        setUpListeners()
        showMembership()
        getContactPicture()
        getVouchers()

        // The alert shows only when it is non-null, not empty and the user's showAlerts preference
        // is on; an empty string shows nothing.
        if(scannedMembership?.alert != null && scannedMembership?.alert?.isNotEmpty() == true && preferences.showAlerts)
        {
            // The non-null assertions below rely on the checks in the condition above.
            activity?.runOnUiThread {
                (activity as? BaseActivity)?.showAlert(scannedMembership!!.alert!!)
            }
        }
    }

    private fun setUpViews()
    {
        rlMembership = view?.findViewById(R.id.rl_membership)
        rlMemberPrices = view?.findViewById(R.id.rl_member_prices)
        rlVouchers = view?.findViewById(R.id.rl_vouchers)
        cardContact = view?.findViewById(R.id.card_contact)
        imgContact = view?.findViewById(R.id.img_contact)
        tvMembershipInfo = view?.findViewById(R.id.tv_membership_info)
        rvMemberPrices = view?.findViewById(R.id.rv_member_prices)
        rvVouchers = view?.findViewById(R.id.rv_vouchers)
        tvNoPrices = view?.findViewById(R.id.tv_no_prices)
        tvNoVouchers = view?.findViewById(R.id.tv_no_vouchers)
        btnTickets = view?.findViewById(R.id.btn_tickets)
        btnVouchers = view?.findViewById(R.id.btn_vouchers)
        btnMoreOptions = view?.findViewById(R.id.btn_more_options)
        btnPricesClearAll = view?.findViewById(R.id.btn_prices_clear_all)
        btnPricesProcess = view?.findViewById(R.id.btn_prices_process)
        btnVouchersClearAll = view?.findViewById(R.id.btn_vouchers_clear_all)
        btnVouchersProcess = view?.findViewById(R.id.btn_vouchers_process)
        btnBackToScan = view?.findViewById(R.id.btn_back_to_scan)
        btnPricesBackToMembership = view?.findViewById(R.id.btn_prices_back_to_membership)
        btnVouchersBackToMembership = view?.findViewById(R.id.btn_vouchers_back_to_membership)

        tvMembershipInfo?.text = scannedMembership?.validationText
        rvMemberPrices?.layoutManager = LinearLayoutManager(activity)
        // A missing price list is replaced by an empty one so the adapter always gets a list; when
        // the list exists, the adapter shares it with clearAllPrices.
        var memberPrices = scannedMembership?.expressItemPrices
        if(memberPrices == null)
        {
            memberPrices = ArrayList()
        }
        val memberPriceAdapter = MemberPriceListAdapter(memberPrices)
        rvMemberPrices?.adapter = memberPriceAdapter

        // All three visibilities come from the same test; with an empty or null list, only the "no
        // prices" text shows, and clear-all and process are hidden.
        tvNoPrices?.visibility = if(scannedMembership?.expressItemPrices.isNullOrEmpty()) View.VISIBLE else View.GONE
        btnPricesClearAll?.visibility = if(scannedMembership?.expressItemPrices.isNullOrEmpty()) View.GONE else View.VISIBLE
        btnPricesProcess?.visibility = if(scannedMembership?.expressItemPrices.isNullOrEmpty()) View.GONE else View.VISIBLE

        rvVouchers?.layoutManager = LinearLayoutManager(activity)
        val voucherAdapter = VoucherListAdapter(vouchers)
        rvVouchers?.adapter = voucherAdapter
    }

    private fun setUpListeners()
    {
        // The plain cast throws ClassCastException if the host does not implement
        // MembershipListener.
        btnBackToScan?.setOnClickListener {
            (activity as MembershipListener).onMembershipExit()
        }
        btnPricesBackToMembership?.setOnClickListener {
            showMembership()
        }
        btnVouchersBackToMembership?.setOnClickListener {
            showMembership()
        }

        btnTickets?.setOnClickListener {
            showMemberPrices()
        }
        btnVouchers?.setOnClickListener {
            showVouchers()
        }
        btnMoreOptions?.setOnClickListener {
            // The button is used as the popup's anchor; the listener is attached only when the
            // button was found, so the assertion relies on it being non-null.
            val popupMenu = PopupMenu(requireActivity(), btnMoreOptions!!)
            popupMenu.menuInflater.inflate(R.menu.scan_result_more_options_menu, popupMenu.menu)
            popupMenu.setOnMenuItemClickListener { menuItem ->
                when (menuItem.itemId) {
                    R.id.scan_result_more_options_view_scan_logs -> {
                        // The log key is the scan prefix joined directly to the scanned value,
                        // with no separator.
                        val dialogFragment = ScanLogsDialogFragment.newInstance(scannedMembership?.scanPrefix + scannedMembership?.scannedValue)
                        dialogFragment.show(requireActivity().supportFragmentManager, "ScanResultDialogFragment")
                        return@setOnMenuItemClickListener true
                    }
                    else -> return@setOnMenuItemClickListener false
                }
            }
            popupMenu.show()
        }

        btnPricesClearAll?.setOnClickListener {
           clearAllPrices()
        }
        btnPricesProcess?.setOnClickListener {
            // Process is ignored unless at least one price has a positive quantity, and a null
            // quantity counts as zero. For example, quantities null, 0, 2 lead to processing,
            // while null, 0 do nothing.
            if(scannedMembership?.expressItemPrices?.any { (it.quantityRequest ?: 0) > 0 } == true)
            {
                processPrices()
            }
        }
        btnVouchersClearAll?.setOnClickListener {
            clearAllVouchers()
        }
        btnVouchersProcess?.setOnClickListener {
            processVouchers()
        }
    }

    /**
     * Each of the three show methods makes exactly one panel visible and hides the other two.
     */
    private fun showMembership()
    {
        rlMembership?.visibility = View.VISIBLE
        rlMemberPrices?.visibility = View.GONE
        rlVouchers?.visibility = View.GONE
    }

    private fun showMemberPrices()
    {
        rlMembership?.visibility = View.GONE
        rlMemberPrices?.visibility = View.VISIBLE
        rlVouchers?.visibility = View.GONE
    }

    private fun showVouchers()
    {
        rlMembership?.visibility = View.GONE
        rlMemberPrices?.visibility = View.GONE
        rlVouchers?.visibility = View.VISIBLE
    }

    /**
     * OkHttp runs these callbacks off the main thread, so every UI change inside is posted with
     * runOnUiThread. When the fragment is no longer attached, activity is null and those updates
     * are skipped.
     */
    private fun getContactPicture()
    {
        // A missing contact key is sent as 0.
        ScannerApi.getContactPictureByContactAsync(preferences.organizationApiUrl,
            preferences.accessToken,
            scannedMembership?.contactKey ?: 0,
            object : Callback
            {
                override fun onFailure(call: Call, e: IOException)
                {
                    Log.e("MembershipFragment", "Contact picture request failed")

                    activity?.runOnUiThread {
                        Toast.makeText(activity,
                            R.string.message_contact_picture_failed,
                            Toast.LENGTH_LONG).show()
                    }
                }

                @Throws(IOException::class)
                override fun onResponse(call: Call, response: Response)
                {
                    // A non-2xx response only logs and shows a toast; no click listener is
                    // attached to the picture in that case.
                    if(!response.isSuccessful)
                    {
                        Log.e("MembershipFragment", "Contact picture request error " + response.code + ": " + response.message)

                        activity?.runOnUiThread {
                            Toast.makeText(activity,
                                R.string.message_contact_picture_failed,
                                Toast.LENGTH_LONG).show()
                        }
                    }
                    else
                    {
                        // The body can be read only once, so it is read into a string before
                        // parsing.
                        val json = response.body?.string()
                        val gson = GsonBuilder().create()
                        var contactPicture: ContactPicture? = null

                        // A parse failure is logged and leaves contactPicture null, so no image is
                        // set, but the click listener below is still attached.
                        try
                        {
                            contactPicture = gson.fromJson(json, ContactPicture::class.java)
                        }
                        catch(ex: Exception)
                        {
                            Log.e("MembershipFragment", "JSON serialization error: " + ex.message)
                        }

                        val picture = contactPicture?.picture
                        if(picture != null)
                        {
                            // Picture arrives as a Base64-encoded image
                            activity?.runOnUiThread {
                                // BitmapFactory returns null for bytes it cannot decode, and
                                // setImageBitmap(null) then clears the image.
                                val imageBytes = Base64.decode(picture, Base64.DEFAULT)
                                val decodedBitmap: Bitmap? = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
                                imgContact?.setImageBitmap(decodedBitmap)
                            }
                        }

                        // Tapping the picture opens the contact through the host's
                        // ScanResultDialogListener, so the host must implement that interface too.
                        // The listener is attached on every successful response, even when no
                        // picture arrived.
                        activity?.runOnUiThread {
                            imgContact?.setOnClickListener {
                                (activity as ScanResultDialogFragment.ScanResultDialogListener).onViewContact(scannedMembership?.contactKey ?: 0)
                            }
                        }
                    }
                }
            })
    }

    /**
     * Only sets the voucher empty state from the current list: with no vouchers, the "no vouchers"
     * text shows and clear-all and process are hidden.
     */
    private fun getVouchers()
    {
        tvNoVouchers?.visibility = if(vouchers.isEmpty()) View.VISIBLE else View.GONE
        btnVouchersClearAll?.visibility = if(vouchers.isEmpty()) View.GONE else View.VISIBLE
        btnVouchersProcess?.visibility = if(vouchers.isEmpty()) View.GONE else View.VISIBLE
    }

    /**
     * Sets every quantity in the shared price list to zero and then refreshes the adapter. The
     * cast assumes setUpViews has already installed a MemberPriceListAdapter.
     */
    private fun clearAllPrices()
    {
        scannedMembership?.expressItemPrices?.let {
            for(item in it)
            {
                item.quantityRequest = 0
            }
        }
        (rvMemberPrices?.adapter as MemberPriceListAdapter).notifyDataSetChanged()
    }

    private fun processPrices()
    {
        // The reset comes after onProcess, so the host receives the item with the requested
        // quantities still set; afterwards the price panel is cleared and the membership panel is
        // shown again. Nothing happens when scannedMembership is null.
        scannedMembership?.let {
            (activity as ScanFragment.ScanListener).onProcess(it)
            clearAllPrices()
            showMembership()
        }
    }

    /**
     * Resets the same Voucher objects the adapter shows, then refreshes it; the cast assumes
     * setUpViews has run.
     */
    private fun clearAllVouchers()
    {
        for(item in vouchers)
        {
            item.quantityRequest = 0
        }
        (rvVouchers?.adapter as VoucherListAdapter).notifyDataSetChanged()
    }

    private fun processVouchers()
    {

    }

    /**
     * The host implements this so the exit button can leave this screen.
     */
    interface MembershipListener
    {
        fun onMembershipExit()
    }

    companion object
    {
        // The arguments key onCreate reads the serialized ScanItem from.
        const val KEY_SCANNED_MEMBERSHIP = "ScannedMembership"

        // Returns a fragment with an empty arguments bundle; the caller must put the ScanItem
        // under KEY_SCANNED_MEMBERSHIP before onCreate runs, or scannedMembership stays null and
        // the panels show their empty states.
        fun newInstance(): MembershipFragment
        {

            val args = Bundle()
            val fragment = MembershipFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
