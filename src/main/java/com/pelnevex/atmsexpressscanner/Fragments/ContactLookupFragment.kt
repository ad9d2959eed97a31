/*
 * Lets the user find a contact by name, view that contact's details, picture and membership, and
 * work with their prepaid tickets, all in one fragment that switches among three panels. A name
 * search fills a results list. Clicking a result, or a contact passed in the arguments, stores it
 * as the selected contact and starts separate requests for its picture and first membership. Every
 * request goes through ScannerApi with the organization URL and access token from
 * PreferenceHelper, and each callback hands its UI changes to runOnUiThread, showing a toast when
 * the request fails. A camera capture replaces the picture, which is compressed, Base64-encoded
 * and uploaded. Scanning a membership card or processing selected tickets is handed to the host
 * activity through ScanFragment.ScanListener.
 */
package com.pelnevex.atmsexpressscanner.Fragments

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.provider.MediaStore
import android.util.Base64
import android.util.Log
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.pelnevex.atmsexpressscanner.Activities.BaseActivity
import com.pelnevex.atmsexpressscanner.Activities.MainActivity
import com.pelnevex.atmsexpressscanner.Adapters.ContactListAdapter
import com.pelnevex.atmsexpressscanner.Adapters.PrepaidTicketListAdapter
import com.pelnevex.atmsexpressscanner.Api.ScannerApi
import com.pelnevex.atmsexpressscanner.Helpers.DateHelper
import com.pelnevex.atmsexpressscanner.Helpers.PreferenceHelper
import com.pelnevex.atmsexpressscanner.Models.Contact
import com.pelnevex.atmsexpressscanner.Models.ContactPicture
import com.pelnevex.atmsexpressscanner.Models.FilteredSearchResults
import com.pelnevex.atmsexpressscanner.Models.Membership
import com.pelnevex.atmsexpressscanner.Models.PrepaidTicket
import com.pelnevex.atmsexpressscanner.R

import java.io.ByteArrayOutputStream
import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Implements ContactListAdapter.ContactClickListener so the results adapter can call
 * onContactClicked. The host activity is cast to ScanFragment.ScanListener with a plain cast when
 * scanning or processing tickets, so it must implement that interface there. BaseActivity,
 * MainActivity and ContactLookupListener are reached with as? casts, so a host without them just
 * skips those steps.
 */
class ContactLookupFragment : Fragment(), ContactListAdapter.ContactClickListener {
    /**
     * Created in onCreate, before onViewCreated reads sandboxMode and before any request reads the
     * API URL, token or username from it.
     */
    private lateinit var preferences: PreferenceHelper
    private var rlContactLookup: RelativeLayout? = null
    private var rlContact: RelativeLayout? = null
    private var rlPrepaidTickets: RelativeLayout? = null
    private var etContactName: EditText? = null
    private var rvContactResults: RecyclerView? = null
    private var rvPrepaidTickets: RecyclerView? = null
    private var btnLookUp: TextView? = null
    private var btnScanMembership: TextView? = null
    private var btnMoreOptions: ImageView? = null
    private var btnProcessSelected: TextView? = null
    private var btnBackToContactLookup: TextView? = null
    private var btnBackToContact: TextView? = null
    private var imgContact: ImageView? = null
    private var llMembershipInfo: LinearLayout? = null
    private var tvContactName: TextView? = null
    private var tvContactAddress: TextView? = null
    private var tvContactEmail: TextView? = null
    private var tvContactPhone: TextView? = null
    private var tvMembershipType: TextView? = null
    private var tvMemberSince: TextView? = null
    private var tvMembershipExpiration: TextView? = null
    private var tvNoResults: TextView? = null
    private var tvNoPrepaidTickets: TextView? = null
    /**
     * The contact whose panel is open; set by onContactClicked and set back to null by the
     * back-to-lookup button. The picture, membership and ticket requests read its contactId, using
     * 0 when the contact or its id is null.
     */
    private var selectedContact: Contact? = null
    /**
     * Set by each membership answer for the current contact, to null when none was found; the scan
     * membership button does nothing while it is null.
     */
    private var selectedContactMembership: Membership? = null
    /**
     * The same list object is given to ContactListAdapter in setUpViews, so it is changed in place
     * with clear and addAll on the main thread, followed by notifyDataSetChanged, and never
     * reassigned.
     */
    private val contactResults: MutableList<Contact> = ArrayList()
    /**
     * Shared with PrepaidTicketListAdapter in the same way as contactResults, and changed in place
     * only on the main thread.
     */
    private val prepaidTickets: MutableList<PrepaidTicket> = ArrayList()

    /**
     * Initializes the preference helper.
     *
     * @param savedInstanceState
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        preferences = PreferenceHelper(requireContext())
    }

    /**
     * Inflate the view for the fragment based on layout XML
     *
     * @param inflater  The layout inflater
     * @param container The container holding the view
     * @return The fragment view object
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Only inflates the layout; the child views are looked up later through requireView() in
        // setUpViews, which needs the view returned here.
        return inflater.inflate(R.layout.fragment_contact_lookup, container, false)
    }

    /**
     * setUpViews must run before the argument contact is handled, because it installs the adapter
     * that is cast and notified below. showContactLookup sets the first panel, which
     * onContactClicked may then replace with the contact panel.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // In sandbox mode the lookup panel asks the host for a top margin of 52, onContactClicked
        // asks for 0, and the back-to-lookup button asks for 52 again.
        if (preferences.sandboxMode) {
            (requireActivity() as? MainActivity)?.adjustNavHostTopMargin(52)
        }
        setUpViews()
        setUpListeners()
        showContactLookup()
        // A Contact passed under KEY_CONTACT becomes the only search result and is opened at once,
        // so the back button leads to a list holding just that contact.
        val bundle = arguments
        val contact = bundle?.getSerializable(KEY_CONTACT) as? Contact
        if (contact != null) {
            contactResults.add(contact)
            (rvContactResults?.adapter as ContactListAdapter).notifyDataSetChanged()
            tvNoResults?.visibility = if (contactResults.isEmpty()) View.VISIBLE else View.GONE
            // open the contact passed in the arguments
            onContactClicked(contact)
            // contactResults lives as long as the fragment, not the view. Removing the key keeps a
            // later view recreation on the same fragment from appending this contact a second time
            // and opening it again.
            bundle?.remove(KEY_CONTACT)
        }
    }

    override fun onCreateContextMenu(
        menu: ContextMenu, v: View,
        menuInfo: ContextMenu.ContextMenuInfo?
    ) {
        super.onCreateContextMenu(menu, v, menuInfo)
        // The menu appears only while the image view is registered. That happens after a picture
        // is captured or loaded, and is undone when the picture is deleted or the user goes back
        // to the lookup panel.
        if (v.id == R.id.img_contact) {
            activity?.menuInflater?.inflate(R.menu.contact_picture_options_menu, menu)
        }
    }

    override fun onContextItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Delete shows the default icon at once, then sends a null picture for the selected
            // contact. Unregistering means a long press on the default icon offers no menu.
            R.id.contact_picture_options_delete -> {
                val defaultIcon = ContextCompat.getDrawable(
                    requireContext(),
                    R.drawable.ic_baseline_account_circle_24
                )
                imgContact?.setImageDrawable(defaultIcon)
                updateContactPicture(null)
                imgContact?.let { unregisterForContextMenu(it) }
                return true
            }
            // Retakes the picture; the captured image comes back through onActivityResult.
            R.id.contact_picture_options_edit -> {
                showCamera()
                return true
            }
            else -> return super.onContextItemSelected(item)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the presence of the bitmap extra picks the branch: a capture that returns no data
        // shows the "no image" toast.
        if (requestCode == CAMERA_REQUEST_CODE) {
            // ACTION_IMAGE_CAPTURE without an output URI returns a small thumbnail Bitmap under
            // the "data" extra; this thumbnail is what gets shown and uploaded.
            val image = data?.extras?.get("data") as Bitmap?
            if (image != null) {
                imgContact?.setImageBitmap(image)
                imgContact?.let { registerForContextMenu(it) }
                val stream = ByteArrayOutputStream()
                // JPEG at quality 50 makes the upload smaller. NO_WRAP keeps the Base64 text free
                // of line breaks.
                image.compress(Bitmap.CompressFormat.JPEG, 50, stream)
                val byteArray = stream.toByteArray()
                val base64 = Base64.encodeToString(byteArray, Base64.NO_WRAP)
                updateContactPicture(base64)
            } else {
                Toast.makeText(activity, R.string.message_no_image_selected, Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Binds every view each time the view is created. Both adapters wrap the fragment's own lists,
     * so later in-place changes to those lists appear after notifyDataSetChanged.
     */
    private fun setUpViews() {
        rlContactLookup = requireView().findViewById(R.id.rl_contact_lookup)
        rlContact = requireView().findViewById(R.id.rl_contact)
        rlPrepaidTickets = requireView().findViewById(R.id.rl_prepaid_tickets)
        etContactName = requireView().findViewById(R.id.et_contact_name)
        rvContactResults = requireView().findViewById(R.id.rv_contact_results)
        rvPrepaidTickets = requireView().findViewById(R.id.rv_prepaid_tickets)
        btnLookUp = requireView().findViewById(R.id.btn_lookup)
        btnScanMembership = requireView().findViewById(R.id.btn_scan_membership)
        btnMoreOptions = requireView().findViewById<ImageView>(R.id.btn_more_options)
        btnProcessSelected = requireView().findViewById(R.id.btn_process_selected)
        btnBackToContactLookup = requireView().findViewById(R.id.btn_back_to_contact_lookup)
        btnBackToContact = requireView().findViewById(R.id.btn_back_to_contact)
        imgContact = requireView().findViewById(R.id.img_contact)
        llMembershipInfo = requireView().findViewById(R.id.ll_membership_info)
        tvContactName = requireView().findViewById(R.id.tv_contact_name)
        tvContactAddress = requireView().findViewById(R.id.tv_contact_address)
        tvContactEmail = requireView().findViewById(R.id.tv_contact_email)
        tvContactPhone = requireView().findViewById(R.id.tv_contact_phone)
        tvMembershipType = requireView().findViewById(R.id.tv_membership_type)
        tvMemberSince = requireView().findViewById(R.id.tv_member_since)
        tvMembershipExpiration = requireView().findViewById(R.id.tv_membership_expiration)
        tvNoResults = requireView().findViewById(R.id.tv_no_results)
        tvNoPrepaidTickets = requireView().findViewById(R.id.tv_no_prepaid_tickets)

        // setup list adapter
        rvContactResults?.layoutManager = LinearLayoutManager(activity)
        // Passing this makes a tap on a result call onContactClicked.
        val contactListAdapter = ContactListAdapter(contactResults, this)
        rvContactResults?.adapter = contactListAdapter
        rvPrepaidTickets?.layoutManager = LinearLayoutManager(activity)
        // The process-selected button reads this adapter's getSelected and then calls its
        // clearSelection.
        val prepaidListAdapter = PrepaidTicketListAdapter(prepaidTickets)
        rvPrepaidTickets?.adapter = prepaidListAdapter
    }

    private fun setUpListeners() {
        // Returns to the search panel with an empty name field, the default icon and no picture
        // menu. The earlier results stay in the list so another contact can be picked.
        btnBackToContactLookup?.setOnClickListener {
            selectedContact = null
            etContactName?.setText("")
            val defaultIcon =
                ContextCompat.getDrawable(requireContext(), R.drawable.ic_baseline_account_circle_24)
            imgContact?.setImageDrawable(defaultIcon)
            imgContact?.let { unregisterForContextMenu(it) }
            showContactLookup()
            if (preferences.sandboxMode) {
                (requireActivity() as? MainActivity)?.adjustNavHostTopMargin(52)
            }
        }
        btnBackToContact?.setOnClickListener { showContact() }
        // contact lookup button
        btnLookUp?.setOnClickListener { if (isValid) searchContactsByName(etContactName?.text.toString().trim()) }
        // Sends scanLookup followed by membershipCardNumber as one string to the host's
        // onValidate, the same path a scanned code takes. Nothing happens until a membership has
        // loaded for the open contact.
        btnScanMembership?.setOnClickListener {
            selectedContactMembership?.let {
                // Plain cast: a host that does not implement ScanListener makes this throw
                // ClassCastException.
                val scanner = activity as ScanFragment.ScanListener
                scanner.onValidate(it.scanLookup + it.membershipCardNumber)
            }
        }
        // The popup is built again on every tap. Both items need a selected contact and otherwise
        // only close the menu; returning true marks the item as handled.
        btnMoreOptions?.setOnClickListener {
            val popupMenu = PopupMenu(requireActivity(), btnMoreOptions)
            popupMenu.menuInflater.inflate(R.menu.contact_more_options_menu, popupMenu.menu)
            popupMenu.setOnMenuItemClickListener { item ->
                when (item.itemId) {
                    R.id.contact_more_options_view_prepaid_tickets -> {
                        // The panel switches at once, while the progress indicator shows; the
                        // ticket list is replaced when the answer arrives.
                        selectedContact?.let { contact ->
                            getPrepaidTickets(contact)
                            showPrepaidTickets()
                        }
                        true
                    }
                    R.id.contact_more_options_view_sales -> {
                        selectedContact?.let {
                            // With the as? cast, a host that does not implement
                            // ContactLookupListener makes this item do nothing. A null contactId
                            // is sent as 0.
                            val listener = activity as? ContactLookupListener
                            listener?.onViewContactSales(it.contactId ?: 0)
                        }
                        true
                    }
                    else -> false
                }
            }
            popupMenu.show()
        }
        // A null barcode becomes an empty string, so the list keeps one entry per selected ticket.
        // For example, two selected tickets where the second has no barcode give a two-entry list
        // whose second entry is "".
        btnProcessSelected?.setOnClickListener {
            val adapter = rvPrepaidTickets?.adapter as PrepaidTicketListAdapter
            val ticketBarcodes = adapter.getSelected().map { it.barcode ?: "" }
            val scanner = activity as ScanFragment.ScanListener
            // The trailing lambda fetches the tickets again so the list reflects what was
            // processed. It reads selectedContact when it runs, not when the button was tapped.
            scanner.onValidateProcessMultiple(ticketBarcodes, false) {
                selectedContact?.let { contact -> getPrepaidTickets(contact) }
            }
            // The selection is cleared once the barcodes have been handed to the host.
            adapter.clearSelection()
        }
    }

    /**
     * Exactly one of the three panels is visible at a time. These three functions are the only
     * code that changes panel visibility.
     */
    private fun showContactLookup() {
        rlContactLookup?.visibility = View.VISIBLE
        rlContact?.visibility = View.GONE
        rlPrepaidTickets?.visibility = View.GONE
    }

    private fun showContact() {
        rlContactLookup?.visibility = View.GONE
        rlContact?.visibility = View.VISIBLE
        rlPrepaidTickets?.visibility = View.GONE
    }

    private fun showPrepaidTickets() {
        rlContactLookup?.visibility = View.GONE
        rlContact?.visibility = View.GONE
        rlPrepaidTickets?.visibility = View.VISIBLE
    }

    /**
     * Needs at least two characters after trimming. For example, " a " trims to "a" with length 1,
     * so the field shows the error and no search starts.
     */
    private val isValid: Boolean
        get() {
            if (etContactName?.text.toString().trim().length < 2) {
                etContactName?.error = getString(R.string.text_name_invalid)
                return false
            }
            return true
        }

    private fun searchContacts(query: String, searchType: String) {
        (activity as? BaseActivity)?.showProgress()
        val organizationApiUrl = preferences.organizationApiUrl
        val token = preferences.accessToken

        // make call to Api to get contact(s) for lookup string
        val callback = object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // request fails on client side
                Log.e(TAG, "Contact search request failed")
                activity?.runOnUiThread {
                    (activity as? BaseActivity)?.hideProgress()
                    Toast.makeText(activity, R.string.message_contacts_failed, Toast.LENGTH_LONG).show()
                }
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                if (!response.isSuccessful) {
                    // server error response ("503 Service Unavailable" or similar)
                    Log.e(TAG, "Contact search request error " + response.code + ": " + response.message)
                    activity?.runOnUiThread {
                        (activity as? BaseActivity)?.hideProgress()
                        Toast.makeText(activity, R.string.message_contacts_failed, Toast.LENGTH_LONG).show()
                    }
                } else {
                    // success: parsed here, swapped into the adapter's list on the main thread
                    val found = mutableListOf<Contact>()

                    // parse the response
                    val json = response.body?.string()
                    val gsonBuilder = GsonBuilder()
                    val gson = gsonBuilder.create()
                    try {
                        val contacts = gson.fromJson(json, Array<Contact>::class.java)
                        found.addAll(contacts.toMutableList())
                        found.sortWith(compareBy({ it.lastName }, { it.firstName }, { it.email }))
                    } catch (ex: Exception) {
                        Log.e(TAG, "JSON serialization error: " + ex.message)
                        // An answer that cannot be read is a failure: the shown results stay.
                        activity?.runOnUiThread {
                            (activity as? BaseActivity)?.hideProgress()
                            Toast.makeText(activity, R.string.message_contacts_failed, Toast.LENGTH_LONG).show()
                        }
                        return
                    }
                    activity?.runOnUiThread {
                        (activity as? BaseActivity)?.hideProgress()
                        contactResults.clear()
                        contactResults.addAll(found)
                        (rvContactResults?.adapter as ContactListAdapter).notifyDataSetChanged()
                        tvNoResults?.visibility =
                            if (contactResults.isEmpty()) View.VISIBLE else View.GONE
                    }
                }
            }
        }
        ScannerApi.contactSearchAsync(
            organizationApiUrl,
            token,
            searchType,
            query,
            callback
        )
    }

    // searches contacts by name, first 100 results
    private fun searchContactsByName(query: String) {
        (activity as? BaseActivity)?.showProgress()
        // The progress indicator shown above is hidden on the main thread on every path the
        // callback takes: client failure, error status, unreadable body and success.
        val organizationApiUrl = preferences.organizationApiUrl
        val token = preferences.accessToken

        // make call to Api to get contact(s) for lookup string
        val callback = object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // request fails on client side
                Log.e(TAG, "Contact search request failed")
                activity?.runOnUiThread {
                    (activity as? BaseActivity)?.hideProgress()
                    Toast.makeText(activity, R.string.message_contacts_failed, Toast.LENGTH_LONG).show()
                }
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                if (!response.isSuccessful) {
                    // server error response ("503 Service Unavailable" or similar)
                    Log.e(TAG, "Contact search request error " + response.code + ": " + response.message)
                    activity?.runOnUiThread {
                        (activity as? BaseActivity)?.hideProgress()
                        Toast.makeText(activity, R.string.message_contacts_failed, Toast.LENGTH_LONG).show()
                    }
                } else {
                    // success: parsed here, swapped into the adapter's list on the main thread
                    val found = mutableListOf<Contact>()

                    // parse the response
                    val json = response.body?.string()
                    val gsonBuilder = GsonBuilder()
                    val gson = gsonBuilder.create()
                    try {
                        // The TypeToken keeps the Contact type argument, which Gson cannot recover
                        // from FilteredSearchResults::class alone because of type erasure. Only
                        // filteredRecords is used from the result.
                        val results = gson.fromJson<FilteredSearchResults<Contact>>(
                            json,
                            object : TypeToken<FilteredSearchResults<Contact>?>() {}.type
                        )
                        found.addAll(
                            results.filteredRecords
                        )
                        // Sorts by last name, then first name, then email. compareBy places null
                        // before any string and compares case-sensitively, so a null last name
                        // comes first and "Zeta" comes before "alpha".
                        found.sortWith(
                            compareBy(
                                { it.lastName },
                                { it.firstName },
                                { it.email })
                        )
                    } catch (ex: Exception) {
                        Log.e(TAG, "JSON serialization error: " + ex.message)
                        // An answer that cannot be read is a failure: the shown results stay.
                        activity?.runOnUiThread {
                            (activity as? BaseActivity)?.hideProgress()
                            Toast.makeText(activity, R.string.message_contacts_failed, Toast.LENGTH_LONG).show()
                        }
                        return
                    }
                    // The list is cleared and refilled in one main-thread block, so the adapter
                    // sees the old list or the new one, never a mix. An empty result shows the
                    // no-results text.
                    activity?.runOnUiThread {
                        (activity as? BaseActivity)?.hideProgress()
                        contactResults.clear()
                        contactResults.addAll(found)
                        (rvContactResults?.adapter as ContactListAdapter).notifyDataSetChanged()
                        tvNoResults?.visibility =
                            if (contactResults.isEmpty()) View.VISIBLE else View.GONE
                    }
                }
            }
        }
        ScannerApi.contactSearchPagedAsync(
            organizationApiUrl,
            token,
            2,
            query,
            0,
            100,
            callback
        )
    }

    /**
     * Builds a multi-line address, adding each part only when it is non-empty. With line1 L, empty
     * line2, city C, province P, empty country and postal code Z, the text is "L\nC, P\nZ". If
     * city is empty, province and country follow the previous line after a space.
     */
    private fun setContactInfo() {
        tvContactName?.text = selectedContact?.displayName
        // A null line1 starts the text empty, so a contact with only a city gets text that begins
        // with a line break.
        var address = selectedContact?.line1 ?: ""
        if (!selectedContact?.line2.isNullOrEmpty()) {
            address += "\n" + selectedContact?.line2
        }
        if (!selectedContact?.city.isNullOrEmpty()) {
            address += "\n" + selectedContact?.city + ","
        }
        if (!selectedContact?.province.isNullOrEmpty()) {
            address += " " + selectedContact?.province
        }
        if (!selectedContact?.country.isNullOrEmpty()) {
            address += " " + selectedContact?.country
        }
        if (!selectedContact?.postalZipCode.isNullOrEmpty()) {
            address += "\n" + selectedContact?.postalZipCode
        }
        tvContactAddress?.text = address
        tvContactEmail?.text = selectedContact?.email
        tvContactPhone?.text = selectedContact?.phone
    }

    /**
     * Runs without the progress indicator and is started just before getMembership, without
     * waiting for it. The contact id is read once, when the request starts.
     */
    private fun getContactPicture() {
        val organizationApiUrl = preferences.organizationApiUrl
        val token = preferences.accessToken
        val id = selectedContact?.contactId ?: 0

        // make call to Api to get contact picture by contact
        val callback = object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // request fails on client side
                Log.e(TAG, "Contact picture request failed")
                activity?.runOnUiThread {
                    Toast.makeText(
                        activity,
                        R.string.message_contact_picture_failed,
                        Toast.LENGTH_LONG
                    ).show()
                }
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                if (!response.isSuccessful) {
                    // server error response (e.g. "503 Service Unavailable")
                    Log.e(TAG, "Contact picture request error " + response.code + ": " + response.message)
                    activity?.runOnUiThread {
                        Toast.makeText(
                            activity,
                            R.string.message_contact_picture_failed,
                            Toast.LENGTH_LONG
                        ).show()
                    }
                } else {
                    // success
                    var contactPicture: ContactPicture? = null
                    // parse the response
                    val json = response.body?.string()
                    val gsonBuilder = GsonBuilder()
                    val gson = gsonBuilder.create()
                    try {
                        // A body that fails to parse leaves contactPicture null, which is handled
                        // the same as a contact without a picture.
                        contactPicture = gson.fromJson(json, ContactPicture::class.java)
                    } catch (ex: Exception) {
                        Log.e(TAG, "JSON serialization error: " + ex.message)
                    }
                    // Only a non-null picture replaces the current image and enables the context
                    // menu; otherwise the image already on screen stays.
                    val pictureData = contactPicture?.picture
                    if (pictureData != null) {
                        activity?.runOnUiThread {
                            // Base64.DEFAULT decoding also accepts line-wrapped input.
                            // BitmapFactory.decodeByteArray returns null for bytes it cannot
                            // decode.
                            val imageBytes = Base64.decode(pictureData, Base64.DEFAULT)
                            val decodedBitmap = BitmapFactory.decodeByteArray(
                                imageBytes,
                                0,
                                imageBytes.size
                            )
                            imgContact?.setImageBitmap(decodedBitmap)
                            imgContact?.let { registerForContextMenu(it) }
                        }
                    }
                    // After any successful picture response, with or without a picture, tapping
                    // the image opens the camera, so a contact with no picture can still get one.
                    activity?.runOnUiThread {
                        imgContact?.setOnClickListener { showCamera() }
                    }
                }
            }
        }
        ScannerApi.getContactPictureByContactAsync(
            organizationApiUrl,
            token,
            id,
            callback
        )
    }

    /**
     * Shows progress and fetches the contact's memberships; only the first membership in the
     * answer is used.
     */
    private fun getMembership() {
        (activity as? BaseActivity)?.showProgress()
        val organizationApiUrl = preferences.organizationApiUrl
        val token = preferences.accessToken
        val id = selectedContact?.contactId ?: 0

        // make call to the Api to get membership for contact
        val callback = object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // request fails on client side
                Log.e(TAG, "Memberships request failed")
                activity?.runOnUiThread {
                    (activity as? BaseActivity)?.hideProgress()
                    Toast.makeText(activity, R.string.message_membership_failed, Toast.LENGTH_LONG).show()
                }
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                if (!response.isSuccessful) {
                    // server error response ("503 Service Unavailable" or similar)
                    Log.e(TAG, "Memberships request error " + response.code + ": " + response.message)
                    activity?.runOnUiThread {
                        (activity as? BaseActivity)?.hideProgress()
                        Toast.makeText(
                            activity,
                            R.string.message_membership_failed,
                            Toast.LENGTH_LONG
                        ).show()
                    }
                } else {
                    // success
                    val json = response.body?.string()
                    val gsonBuilder = GsonBuilder()
                    val gson = gsonBuilder.create()
                    var found: Membership? = null
                    try {
                        // A body that fails to parse leaves found null, which is handled like a
                        // contact with no membership: the membership rows stay hidden.
                        val memberships = gson.fromJson(json, Array<Membership>::class.java)
                        found = memberships.firstOrNull()
                    } catch (ex: Exception) {
                        Log.e(TAG, "JSON serialization error: " + ex.message)
                    }
                    activity?.runOnUiThread {
                        (activity as? BaseActivity)?.hideProgress()
                        // Another contact may have been opened since; its own answer is awaited.
                        if ((selectedContact?.contactId ?: 0) != id) return@runOnUiThread
                        // Assigned even when null, so opening a contact with no membership clears
                        // the previous contact's membership and the scan button does nothing.
                        selectedContactMembership = found
                        selectedContactMembership?.let { membership ->
                            tvMembershipType?.text = membership.membershipType
                            tvMemberSince?.text =
                                DateHelper.toDateDisplayString(membership.memberSince ?: "")
                            val expiration = membership.expirationDate
                            // An expiration that DateHelper treats as empty shows the "never" text
                            // instead of a date; a null expiration is passed as "".
                            if (DateHelper.isEmptyDateString(expiration ?: "")) {
                                tvMembershipExpiration?.text = getString(R.string.text_never)
                            } else {
                                tvMembershipExpiration?.text =
                                    DateHelper.toDateDisplayString(expiration ?: "")
                            }
                            llMembershipInfo?.visibility = View.VISIBLE
                            btnScanMembership?.visibility = View.VISIBLE
                        }
                    }
                }
            }
        }
        ScannerApi.getMembershipsByContactAsync(
            organizationApiUrl,
            token,
            id,
            callback
        )
    }

    /**
     * Called with Base64 JPEG text after a capture and with null to delete. It targets the
     * selected contact's id, read at call time, or 0 without one. The image view is updated before
     * this runs, so a failed request only shows a toast.
     */
    private fun updateContactPicture(base64: String?) {
        val id = selectedContact?.contactId ?: 0
        val me = preferences.username
        // Builds the record from the contact id, the encoded picture and the username stored in
        // preferences.
        val picture = ContactPicture(id, base64, null, me)
        (activity as? BaseActivity)?.showProgress()
        val organizationApiUrl = preferences.organizationApiUrl
        val token = preferences.accessToken

        // make call to the Api to update the contact picture
        val callback = object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // request fails on client side
                Log.e(TAG, "Contact picture update request failed")
                activity?.runOnUiThread {
                    (activity as? BaseActivity)?.hideProgress()
                    Toast.makeText(
                        activity,
                        R.string.message_contact_picture_update_failed,
                        Toast.LENGTH_LONG
                    ).show()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                if (!response.isSuccessful) {
                    // server error response ("503 Service Unavailable" or similar)
                    Log.e(TAG, "Contact picture update request error " + response.code + ": " + response.message)
                    activity?.runOnUiThread {
                        (activity as? BaseActivity)?.hideProgress()
                        Toast.makeText(
                            activity,
                            R.string.message_contact_picture_update_failed,
                            Toast.LENGTH_LONG
                        ).show()
                    }
                } else {
                    // success
                    activity?.runOnUiThread {
                        (activity as? BaseActivity)?.hideProgress()
                        Toast.makeText(
                            activity,
                            R.string.message_contact_picture_update_success,
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }
        }
        ScannerApi.updateContactPictureAsync(organizationApiUrl, token, picture, callback)
    }

    /**
     * Because startActivityForResult is called on the fragment, the result comes back to this
     * fragment's onActivityResult under CAMERA_REQUEST_CODE.
     */
    private fun showCamera() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        startActivityForResult(takePictureIntent, CAMERA_REQUEST_CODE)
    }

    /**
     * Takes the contact as a parameter instead of reading selectedContact, so the caller chooses
     * whose tickets are loaded. The result replaces prepaidTickets on the main thread.
     */
    private fun getPrepaidTickets(contact: Contact) {
        (activity as? BaseActivity)?.showProgress()
        val organizationApiUrl = preferences.organizationApiUrl
        val token = preferences.accessToken

        // make call to Api to get Prepaid Ticket(s)
        val callback: Callback = object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // request fails on client side
                Log.e(TAG, "Prepaid tickets request failed")
                activity?.runOnUiThread {
                    (activity as? BaseActivity)?.hideProgress()
                    Toast.makeText(
                        activity,
                        R.string.message_prepaid_tickets_failed,
                        Toast.LENGTH_LONG
                    ).show()
                }
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                if (!response.isSuccessful) {
                    // server error response ("503 Service Unavailable" or similar)
                    Log.e(TAG, "Prepaid tickets request error " + response.code + ": " + response.message)
                    activity?.runOnUiThread {
                        (activity as? BaseActivity)?.hideProgress()
                        Toast.makeText(
                            activity,
                            R.string.message_prepaid_tickets_failed,
                            Toast.LENGTH_LONG
                        ).show()
                    }
                } else {
                    // success: parsed here, swapped into the adapter's list on the main thread
                    val found = mutableListOf<PrepaidTicket>()

                    // parse the response
                    val json = response.body?.string()
                    val gsonBuilder = GsonBuilder()
                    val gson = gsonBuilder.create()
                    try {
                        // Unlike the contact search, a body that fails to parse does not return
                        // early: found stays empty, the list is cleared and the "no prepaid
                        // tickets" text shows.
                        val tickets = gson.fromJson(json, Array<PrepaidTicket>::class.java)
                        found.addAll(tickets.toMutableList())
                        // sortBy places tickets with a null description first.
                        found.sortBy { it.prepaidTicketDescription }
                    } catch (ex: Exception) {
                        Log.e(TAG, "JSON serialization error: " + ex.message)
                    }
                    activity?.runOnUiThread {
                        (activity as? BaseActivity)?.hideProgress()
                        prepaidTickets.clear()
                        prepaidTickets.addAll(found)
                        (rvPrepaidTickets?.adapter as PrepaidTicketListAdapter).notifyDataSetChanged()
                        tvNoPrepaidTickets?.visibility =
                            if (prepaidTickets.isEmpty()) View.VISIBLE else View.GONE
                    }
                }
            }
        }
        ScannerApi.getPrepaidTicketsByContactAsync(
            organizationApiUrl,
            token,
            contact.contactId ?: 0,
            callback
        )
    }

    /**
     * Handle the contact click event
     *
     * @param contact The contact reference
     */
    override fun onContactClicked(contact: Contact) {
        // show the selected contact
        selectedContact = contact
        // The details are filled at once from the Contact object, and then the picture and
        // membership requests start.
        setContactInfo()
        getContactPicture()
        getMembership()
        // Hides the previous contact's membership rows; only getMembership's answer shows them
        // again, and only when a membership is found.
        llMembershipInfo?.visibility = View.GONE
        btnScanMembership?.visibility = View.GONE
        showContact()
        // The contact panel asks the host for a top margin of 0 in sandbox mode; the
        // back-to-lookup button asks for 52 again.
        if (preferences.sandboxMode) {
            (requireActivity() as? MainActivity)?.adjustNavHostTopMargin(0)
        }
    }

    /**
     * Listener for viewing a contact's sales, implemented by the host activity.
     */
    interface ContactLookupListener {
        /**
         * contactKey receives the selected contact's contactId, or 0 when it is null.
         */
        fun onViewContactSales(contactKey: Int)
    }

    companion object {
        /**
         * Argument key for a Serializable Contact to open when the view is created; onViewCreated
         * removes it once used.
         */
        const val KEY_CONTACT = "Contact"
        /**
         * onActivityResult checks for this code to recognize results from showCamera.
         */
        private const val CAMERA_REQUEST_CODE = 999
        private const val TAG = "ContactLookupFragment"
    }
}
