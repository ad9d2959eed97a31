/*
 * Lets a user look up sales by name, email, phone or sale number, list the sales found, and open a
 * sale's tickets to redeem some or all of them. Searches go through ScannerApi asynchronously.
 * Their OkHttp callbacks run off the main thread, make a blocking sales request for each contact
 * found, and apply the finished list on the UI thread. searchResults and tickets are the same list
 * instances the two RecyclerView adapters hold, so each change is made in place and followed by
 * notifyDataSetChanged. Tapping a sale fills tickets from that sale, reloads them from the server
 * and swaps the search panel for the ticket panel. Redeeming hands ticket keys to the hosting
 * activity, which must implement ScanFragment.ScanListener, and reloads the tickets when it
 * completes.
 */
package com.pelnevex.atmsexpressscanner.Fragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.PopupMenu
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.pelnevex.atmsexpressscanner.Activities.BaseActivity
import com.pelnevex.atmsexpressscanner.Activities.MainActivity
import com.pelnevex.atmsexpressscanner.Adapters.SaleListAdapter
import com.pelnevex.atmsexpressscanner.Adapters.TicketListAdapter
import com.pelnevex.atmsexpressscanner.Api.ScannerApi
import com.pelnevex.atmsexpressscanner.Helpers.PreferenceHelper
import com.pelnevex.atmsexpressscanner.Models.Contact
import com.pelnevex.atmsexpressscanner.Models.FilteredSearchResults
import com.pelnevex.atmsexpressscanner.Models.Sale
import com.pelnevex.atmsexpressscanner.Models.TicketLookup
import com.pelnevex.atmsexpressscanner.R
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException
import java.lang.reflect.Type

/**
 * Acts as the SaleClickListener given to SaleListAdapter, so a tap on a sale row arrives in
 * onSaleClicked.
 */
class SearchFragment : Fragment(), SaleListAdapter.SaleClickListener {
    /**
     * Argument keys read in onViewCreated: KEY_SALE holds one Serializable Sale to open straight
     * away, and KEY_SALES holds a list of Sales to show as results.
     */
    companion object {
        const val KEY_SALE: String = "Sale"
        const val KEY_SALES: String = "Sales"
    }

    /**
     * Created in onCreate, so it exists before onViewCreated and before any listener reads the
     * sandbox flag, ticket limit, API URL or access token from it.
     */
    private lateinit var preferences: PreferenceHelper

    /**
     * Backing list for SaleListAdapter. The adapter holds this same instance, so the code clears
     * and adds in place and then notifies, rather than assigning a new list.
     */
    private val searchResults: MutableList<Sale> = mutableListOf()
    /**
     * Backing list for TicketListAdapter, used the same way. refreshTickets also reads it to learn
     * which sale keys to fetch again.
     */
    private val tickets: MutableList<TicketLookup> = mutableListOf()

    /**
     * The view references stay null until setUpViews runs in onViewCreated, hence the safe calls
     * throughout.
     */
    private var rlSearch: RelativeLayout? = null
    private var rlTickets: RelativeLayout? = null
    private var tlSearchTypes: TabLayout? = null
    private var etSearch: EditText? = null
    private var rvSearchResults: RecyclerView? = null
    private var rvTickets: RecyclerView? = null
    private var tvNoResults: TextView? = null
    private var tvNoTickets: TextView? = null
    private var btnSearch: TextView? = null
    private var btnProcessSelected: TextView? = null
    private var btnProcessAll: TextView? = null
    private var btnBackToSales: TextView? = null
    private var btnMoreOptions: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        preferences = PreferenceHelper(requireContext())
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_search, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // In sandbox mode the activity's nav host top margin is set to 52 while the search panel
        // is shown. onSaleClicked sets it to 0, and the back button sets it to 52 again.
        if (preferences.sandboxMode) {
            (requireActivity() as? MainActivity)?.adjustNavHostTopMargin(52)
        }

        // Order matters here. Views must be found before listeners attach to them, and the
        // adapters must exist before the arguments below push rows into them.
        setUpViews()
        setUpListeners()
        showSearch()

        // A single passed-in sale is added to the results and opened at once, as if tapped.
        // Removing the key afterwards stops the sale being added and opened again when this same
        // fragment instance recreates its view.
        if (arguments?.getSerializable(KEY_SALE) is Sale) {
            val sale: Sale = arguments?.getSerializable(KEY_SALE) as Sale
            searchResults.add(sale)
            (rvSearchResults?.adapter as SaleListAdapter).notifyDataSetChanged()
            tvNoResults?.visibility = if (searchResults.isEmpty()) View.VISIBLE else View.GONE
            onSaleClicked(sale)
            arguments?.remove(KEY_SALE)
        }

        // Only the collection type can be checked at runtime, and the cast below takes the
        // elements to be Sale. The sales are appended to any results already there, and the key is
        // removed for the same reason as above.
        if (arguments?.getSerializable(KEY_SALES) is MutableList<*>) {
            val sales: MutableList<Sale> =
                arguments?.getSerializable(KEY_SALES) as MutableList<Sale>
            searchResults.addAll(sales)
            (rvSearchResults?.adapter as SaleListAdapter).notifyDataSetChanged()
            tvNoResults?.visibility = if (searchResults.isEmpty()) View.VISIBLE else View.GONE
            arguments?.remove(KEY_SALES)
        }
    }

    /**
     * Looks up every view in the inflated layout and binds each RecyclerView to a vertical
     * LinearLayoutManager and to its adapter over searchResults or tickets. It reads view, so it
     * only works once onCreateView has returned.
     */
    private fun setUpViews() {
        rlSearch = view?.findViewById(R.id.rl_search)
        rlTickets = view?.findViewById(R.id.rl_tickets)
        tlSearchTypes = view?.findViewById(R.id.tl_search_types)
        etSearch = view?.findViewById(R.id.et_search)
        rvSearchResults = view?.findViewById(R.id.rv_search_results)
        rvTickets = view?.findViewById(R.id.rv_tickets)
        tvNoResults = view?.findViewById(R.id.tv_no_results)
        tvNoTickets = view?.findViewById(R.id.tv_no_tickets)
        btnSearch = view?.findViewById(R.id.btn_search)
        btnProcessSelected = view?.findViewById(R.id.btn_process_selected)
        btnProcessAll = view?.findViewById(R.id.btn_process_all)
        btnBackToSales = view?.findViewById(R.id.btn_back_to_sales)
        btnMoreOptions = view?.findViewById(R.id.btn_more_options)

        val saleListManager: RecyclerView.LayoutManager = LinearLayoutManager(activity)
        rvSearchResults?.layoutManager = saleListManager

        // Passing this as the click listener routes row taps to onSaleClicked.
        val saleListAdapter: SaleListAdapter = SaleListAdapter(searchResults, this)
        rvSearchResults?.adapter = saleListAdapter

        val ticketListManager: RecyclerView.LayoutManager = LinearLayoutManager(activity)
        rvTickets?.layoutManager = ticketListManager

        val ticketListAdapter: TicketListAdapter = TicketListAdapter(tickets)
        rvTickets?.adapter = ticketListAdapter
    }

    private fun setUpListeners() {
        // The tab order is shared with the search button: 0 is name, 1 email, 2 phone and 3 sale
        // number. Only the hint changes here.
        tlSearchTypes?.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                when (tab?.position) {
                    0 -> etSearch?.hint = "e.g. Smith, John"
                    1 -> etSearch?.hint = "e.g. example@email.com"
                    2 -> etSearch?.hint = "e.g. 5555555555"
                    3 -> etSearch?.hint = "e.g. 12157"
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {
            }
        })

        btnSearch?.setOnClickListener {
            // The input is trimmed before validation, so " J " counts as one character for the
            // name check.
            val query: String = etSearch?.text.toString().trim()
            // Any position other than 1 to 3 falls back to a name search. That includes -1 when no
            // tab is selected, and null when the TabLayout reference is null.
            val searchType: String = when (tlSearchTypes?.selectedTabPosition) {
                1 -> "Email"
                2 -> "Phone"
                3 -> "SaleNumber"
                else -> "Name"
            }
            if (isValid(query, searchType)) {
                search(query, searchType)
            }
        }
        // Redeems only the rows checked in the ticket list. Each key is the ticket prefix and
        // ticket key joined together, and that form is handed to the activity's scan flow.
        btnProcessSelected?.setOnClickListener {
            val ticketListAdapter: TicketListAdapter = (rvTickets?.adapter as TicketListAdapter)
            val ticketKeys: List<String> =
                ticketListAdapter.getSelected()
                    .map { it.ticketPrefix + it.ticketKey }
            val total: Int = ticketKeys.count()
            // The limit is inclusive. With ticketLimit 20, twenty tickets proceed, while
            // twenty-one show the alert with 21 and send nothing.
            if (total > preferences.ticketLimit) {
                activity?.runOnUiThread {
                    (activity as? BaseActivity)
                        ?.showAlert(
                            getString(R.string.message_redeem_ticket_limit_exceeded, total)
                        )
                }
                return@setOnClickListener
            }
            // The hosting activity must implement ScanFragment.ScanListener, or this cast throws.
            // onCompleted reloads the tickets from the server so their new state shows.
            val scanListener: ScanFragment.ScanListener = (activity as ScanFragment.ScanListener)
            scanListener.onValidateProcessMultiple(
                values = ticketKeys,
                forceRedeem = false,
                onCompleted = { refreshTickets() }
            )
            // The key list is already built, so clearing the selection here does not change what
            // was sent.
            ticketListAdapter.clearSelection()
        }
        // Takes every ticket whose isValid is true, whatever is selected; tickets with false or
        // null are left out. The limit check and hand-off are the same as for Process Selected.
        btnProcessAll?.setOnClickListener {
            val ticketListAdapter: TicketListAdapter = (rvTickets?.adapter as TicketListAdapter)
            val ticketKeys: List<String> =
                tickets.filter { it.isValid == true }
                    .map { it.ticketPrefix + it.ticketKey }
            val total: Int = ticketKeys.count()
            if (total > preferences.ticketLimit) {
                activity?.runOnUiThread {
                    (activity as? BaseActivity)
                        ?.showAlert(
                            getString(R.string.message_redeem_ticket_limit_exceeded, total)
                        )
                }
                return@setOnClickListener
            }
            val scanListener: ScanFragment.ScanListener = (activity as ScanFragment.ScanListener)
            scanListener.onValidateProcessMultiple(
                values = ticketKeys,
                forceRedeem = false,
                onCompleted = { refreshTickets() }
            )
            // The selection is cleared here too, so checks made before pressing this button do not
            // remain afterwards.
            ticketListAdapter.clearSelection()
        }
        // Leaves the ticket panel without keeping any selection, so a sale opened next starts
        // unchecked. It also sets the sandbox margin back from the 0 that onSaleClicked set.
        btnBackToSales?.setOnClickListener {
            (rvTickets?.adapter as TicketListAdapter).clearSelection()
            showSearch()

            if (preferences.sandboxMode) {
                (requireActivity() as? MainActivity)?.adjustNavHostTopMargin(52)
            }
        }
        // The popup is rebuilt on every tap. Only the force-redeem item is handled; returning
        // false for any other item leaves that click unconsumed.
        btnMoreOptions?.setOnClickListener {
            val popupMenu: PopupMenu = PopupMenu(requireActivity(), btnMoreOptions)
            popupMenu.menuInflater.inflate(R.menu.tickets_more_options_menu, popupMenu.menu)
            popupMenu.setOnMenuItemClickListener { item ->
                when (item.itemId) {
                    R.id.tickets_more_options_force_redeem_selected -> {
                        forceRedeem()
                        true
                    }

                    else -> false
                }
            }
            popupMenu.show()
        }
    }

    /**
     * The two panels are shown one at a time, and these two helpers are the only place their
     * visibility changes.
     */
    private fun showSearch() {
        rlSearch?.visibility = View.VISIBLE
        rlTickets?.visibility = View.GONE
    }

    private fun showTickets() {
        rlSearch?.visibility = View.GONE
        rlTickets?.visibility = View.VISIBLE
    }

    /**
     * Returns false at the first failed rule and sets an error on the search field, which the
     * EditText displays. A name needs at least 2 characters. A phone needs at least 7 characters
     * of any kind, so "555-12" with 6 fails. A sale number needs just one character. Any other
     * type passes.
     */
    private fun isValid(value: String, searchType: String): Boolean {
        when (searchType) {
            "SaleNumber" -> {
                if (value.isEmpty()) {
                    etSearch?.error = getString(R.string.text_field_required)
                    return false
                }
            }

            "Name" -> {
                if (value.length < 2) {
                    etSearch?.error = getString(R.string.text_name_invalid)
                    return false
                }
            }

            "Email" -> {
                val pattern: Regex =
                    "[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,6}".toRegex()
                if (value.isEmpty() || !pattern.matches(value)) {
                    etSearch?.error = getString(R.string.text_email_invalid)
                    return false
                }
            }

            "Phone" -> {
                if (value.isEmpty() || value.length < 7) {
                    etSearch?.error = getString(R.string.text_field_required)
                    return false
                }
            }
        }
        return true
    }

    /**
     * Sale numbers go to the single-sale lookup and names to the paged contact search. Email or
     * phone go to the plain contact search, with the type string sent to the server as is.
     */
    private fun search(query: String, searchType: String) {
        when (searchType) {
            "SaleNumber" -> getSaleBySaleNumber(query)
            "Name" -> searchContactsByName(query)
            else -> searchContacts(query, searchType)
        }
    }

    /**
     * Runs a contact search for email or phone, then gathers the sales of each contact found. The
     * contact search is asynchronous, but its callback makes one blocking sales request per
     * contact in turn on the callback's thread, so the progress indicator stays up until all have
     * returned.
     */
    private fun searchContacts(query: String, searchType: String) {
        (activity as? BaseActivity)?.showProgress()
        val callback: Callback = object : Callback {
            // On a transport failure the previous results stay on screen; only the progress
            // indicator is hidden and a toast is shown.
            override fun onFailure(call: Call, e: IOException) {
                Log.e("SearchFragment", "Contact search request failed")
                activity?.runOnUiThread {
                    (activity as? BaseActivity)?.hideProgress()
                    Toast
                        .makeText(activity, R.string.message_search_failed, Toast.LENGTH_LONG)
                        .show()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // An HTTP error status likewise leaves the old results in place and returns before
                // reading the body.
                if (!response.isSuccessful) {
                    Log.e(
                        "SearchFragment",
                        "Contact search request error ${response.code}: ${response.message}"
                    )
                    activity?.runOnUiThread {
                        (activity as? BaseActivity)?.hideProgress()
                        Toast
                            .makeText(activity, R.string.message_search_failed, Toast.LENGTH_LONG)
                            .show()
                    }
                    return
                }
                // string() reads the whole body. If the body is null, or fromJson returns null,
                // toMutableList throws, and the catch below leaves the contact list empty.
                val content: String? = response.body?.string()
                val gson: Gson = GsonBuilder().create()
                var contacts: MutableList<Contact> = mutableListOf()
                try {
                    contacts = gson.fromJson(content, Array<Contact>::class.java).toMutableList()
                } catch (e: Exception) {
                    Log.e("SearchFragment", "JSON serialization error: ${e.message}")
                }

                // Old results are replaced even when parsing failed, so a parse failure or missing
                // body shows the empty-results message instead of the previous search. The new
                // results are gathered here and swapped in on the UI thread, which alone touches
                // the list on screen.
                val found: MutableList<Sale> = mutableListOf()

                // Contacts are ordered by last name, and each contact's sales are ordered newest
                // event date first, so the results come out grouped by contact. For last names B
                // and A, all of A's sales come first, newest to oldest, and then B's.
                contacts.sortBy { it.lastName }

                for (contact in contacts) {
                    // An exception for one contact, including a transport error from the blocking
                    // call, is caught for that contact alone, so the loop moves on to the next
                    // one. A contact without an id is requested with key 0.
                    try {
                        val salesByContactResponse: Response = ScannerApi
                            .getSalesByContact(
                                orgApiUrl = preferences.organizationApiUrl,
                                accessToken = preferences.accessToken,
                                contactKey = contact.contactId ?: 0
                            )
                        // A failing contact is logged and skipped, and its response is closed
                        // because its body is never read. The other contacts still add their
                        // sales.
                        if (!salesByContactResponse.isSuccessful) {
                            Log.e(
                                "SearchFragment",
                                "Contact ${contact.contactId} sales request error ${salesByContactResponse.code}: ${salesByContactResponse.message}"
                            )
                            salesByContactResponse.close()
                            continue
                        }
                        val salesByContactContent: String? =
                            salesByContactResponse.body?.string()
                        var salesByContact: MutableList<Sale> = mutableListOf()
                        try {
                            salesByContact = gson.fromJson(
                                salesByContactContent,
                                Array<Sale>::class.java
                            ).toMutableList()
                        } catch (e: Exception) {
                            Log.e(
                                "SearchFragment",
                                "JSON serialization error: ${e.message}"
                            )
                        }
                        salesByContact.sortByDescending { it.eventDate }
                        found.addAll(salesByContact)
                    } catch (e: Exception) {
                        Log.e(
                            "SearchFragment",
                            "Contact ${contact.contactId} sales request failed"
                        )
                    }
                }
                // The finished list replaces the results in one step on the UI thread, keeping the
                // adapter's list and its notification in step. If the fragment has no activity by
                // then, nothing is applied.
                activity?.runOnUiThread {
                    (activity as? BaseActivity)?.hideProgress()
                    searchResults.clear()
                    searchResults.addAll(found)
                    (rvSearchResults?.adapter as SaleListAdapter).notifyDataSetChanged()
                    tvNoResults?.visibility = if (searchResults.isEmpty()) View.VISIBLE else View.GONE
                }
            }
        }
        ScannerApi.contactSearchAsync(
            orgApiUrl = preferences.organizationApiUrl,
            accessToken = preferences.accessToken,
            searchType = searchType,
            searchValue = query,
            callback = callback
        )
    }

    /**
     * Follows the same flow as searchContacts but calls the paged search endpoint, whose response
     * wraps the contacts in FilteredSearchResults. The per-contact sales requests, the ordering
     * and the swap on the UI thread are the same as in searchContacts.
     */
    private fun searchContactsByName(query: String) {
        (activity as? BaseActivity)?.showProgress()
        val callback: Callback = object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e("SearchFragment", "Contact search request failed")
                activity?.runOnUiThread {
                    (activity as? BaseActivity)?.hideProgress()
                    Toast
                        .makeText(activity, R.string.message_search_failed, Toast.LENGTH_LONG)
                        .show()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                if (!response.isSuccessful) {
                    Log.e(
                        "SearchFragment",
                        "Contact search request error ${response.code}: ${response.message}"
                    )
                    activity?.runOnUiThread {
                        (activity as? BaseActivity)?.hideProgress()
                        Toast
                            .makeText(activity, R.string.message_search_failed, Toast.LENGTH_LONG)
                            .show()
                    }
                    return
                }
                val content: String? = response.body?.string()
                val gson: Gson = GsonBuilder().create()
                var contacts: MutableList<Contact> = mutableListOf()
                try {
                    // The TypeToken keeps the generic argument Contact, which a plain class object
                    // would lose to erasure, so filteredRecords deserialize as Contact objects.
                    val resultsType: Type =
                        object : TypeToken<FilteredSearchResults<Contact>>() {}.type
                    contacts = gson
                        .fromJson<FilteredSearchResults<Contact>>(content, resultsType)
                        .filteredRecords.toMutableList()
                } catch (e: Exception) {
                    Log.e("SearchFragment", "JSON serialization error: ${e.message}")
                }

                val found: MutableList<Sale> = mutableListOf()

                contacts.sortBy { it.lastName }

                for (contact in contacts) {
                    try {
                        val salesByContactResponse: Response = ScannerApi
                            .getSalesByContact(
                                orgApiUrl = preferences.organizationApiUrl,
                                accessToken = preferences.accessToken,
                                contactKey = contact.contactId ?: 0
                            )
                        if (!salesByContactResponse.isSuccessful) {
                            Log.e(
                                "SearchFragment",
                                "Contact ${contact.contactId} sales request error ${salesByContactResponse.code}: ${salesByContactResponse.message}"
                            )
                            salesByContactResponse.close()
                            continue
                        }
                        val salesByContactContent: String? =
                            salesByContactResponse.body?.string()
                        var salesByContact: MutableList<Sale> = mutableListOf()
                        try {
                            salesByContact = gson.fromJson(
                                salesByContactContent,
                                Array<Sale>::class.java
                            ).toMutableList()
                        } catch (e: Exception) {
                            Log.e(
                                "SearchFragment",
                                "JSON serialization error: ${e.message}"
                            )
                        }
                        salesByContact.sortByDescending { it.eventDate }
                        found.addAll(salesByContact)
                    } catch (e: Exception) {
                        Log.e(
                            "SearchFragment",
                            "Contact ${contact.contactId} sales request failed"
                        )
                    }
                }
                activity?.runOnUiThread {
                    (activity as? BaseActivity)?.hideProgress()
                    searchResults.clear()
                    searchResults.addAll(found)
                    (rvSearchResults?.adapter as SaleListAdapter).notifyDataSetChanged()
                    tvNoResults?.visibility = if (searchResults.isEmpty()) View.VISIBLE else View.GONE
                }
            }
        }
        // The search type, filter flag and record count are fixed values here, not taken from the
        // selected tab.
        ScannerApi.contactSearchPagedAsync(
            orgApiUrl = preferences.organizationApiUrl,
            accessToken = preferences.accessToken,
            searchType = 2,
            searchValue = query,
            filterFlag = 0,
            recordCount = 100,
            callback = callback
        )
    }

    /**
     * Looks up one sale by its number. Unlike the contact searches, a 404 clears the results so
     * the no-results text shows, while any other error status shows a toast and keeps the old
     * list.
     */
    private fun getSaleBySaleNumber(query: String) {
        (activity as? BaseActivity)?.showProgress()
        val callback: Callback = object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e("SearchFragment", "Sale request failed")
                activity?.runOnUiThread {
                    (activity as? BaseActivity)?.hideProgress()
                    Toast
                        .makeText(activity, R.string.message_search_failed, Toast.LENGTH_LONG)
                        .show()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                if (!response.isSuccessful) {
                    Log.e("SearchFragment", "Sale request error ${response.code}: ${response.message}")
                    activity?.runOnUiThread {
                        (activity as? BaseActivity)?.hideProgress()
                        if (response.code == 404) { // not found
                            searchResults.clear()
                            (rvSearchResults?.adapter as SaleListAdapter).notifyDataSetChanged()
                            tvNoResults?.visibility = if (searchResults.isEmpty()) View.VISIBLE else View.GONE
                        } else {
                            Toast
                                .makeText(
                                    activity,
                                    R.string.message_search_failed,
                                    Toast.LENGTH_LONG
                                )
                                .show()
                        }
                    }
                    return
                }
                val content: String? = response.body?.string()
                val gson: Gson = GsonBuilder().create()
                // Stays null when the body does not parse, and the results then come out empty.
                var sale: Sale? = null
                try {
                    sale = gson.fromJson(content, Sale::class.java)
                } catch (e: Exception) {
                    Log.e("SearchFragment", "JSON serialization error: ${e.message}")
                }

                activity?.runOnUiThread {
                    (activity as? BaseActivity)?.hideProgress()

                    // The old results are cleared before the sale is added, so a successful lookup
                    // shows at most one row.
                    searchResults.clear()

                    sale?.let {
                        searchResults.add(it)
                    }

                    (rvSearchResults?.adapter as SaleListAdapter).notifyDataSetChanged()
                    tvNoResults?.visibility = if (searchResults.isEmpty()) View.VISIBLE else View.GONE
                }
            }
        }
        ScannerApi.getSaleByIdAsync(
            orgApiUrl = preferences.organizationApiUrl,
            accessToken = preferences.accessToken,
            saleKey = query,
            callback = callback
        )
    }

    /**
     * This follows the Process Selected path, but it sends forceRedeem = true.
     */
    private fun forceRedeem() {
        val ticketListAdapter: TicketListAdapter = (rvTickets?.adapter as TicketListAdapter)
        val ticketKeys: List<String> =
            ticketListAdapter.getSelected()
                .map { it.ticketPrefix + it.ticketKey }
        val total: Int = ticketKeys.count()
        if (total > preferences.ticketLimit) {
            activity?.runOnUiThread {
                (activity as? BaseActivity)?.showAlert(
                    getString(R.string.message_redeem_ticket_limit_exceeded, total)
                )
            }
            return
        }
        // As with the buttons, onCompleted reloads the ticket list after the forced run.
        val scanListener: ScanFragment.ScanListener = (activity as ScanFragment.ScanListener)
        scanListener.onValidateProcessMultiple(
            values = ticketKeys,
            forceRedeem = true,
            onCompleted = { refreshTickets() }
        )
        ticketListAdapter.clearSelection()
    }

    /**
     * Sale keys are collected from the current ticket rows, so a refresh can only cover sales
     * already on screen. With no tickets there is nothing to refresh, and the method returns
     * without clearing or showing progress.
     */
    private fun refreshTickets() {
        // Taking distinct keys means one request per sale, so tickets that all belong to one sale
        // cause a single request. A null sale key is requested as 0.
        val saleKeys: List<Int?> = tickets.map { it.saleKey }.distinct()

        if (saleKeys.isEmpty()) {
            return
        }

        // The rows shown stay until the background fetch ends, and the list is then refilled on
        // the UI thread only from server data. Tickets of a sale whose fetch fails or does not
        // parse are therefore missing after the refresh rather than kept stale.
        val refreshed: MutableList<TicketLookup> = mutableListOf()

        (activity as? BaseActivity)?.showProgress()

        // The ticket requests are blocking, so they run on a new plain thread. refreshed is
        // written only on that thread and read on the UI thread after the loop ends.
        Thread {
            val gson: Gson = GsonBuilder().create()

            for (saleKey in saleKeys) {
                try {
                    val getTicketsBySaleResponse: Response = ScannerApi
                        .getTicketsBySale(
                            orgApiUrl = preferences.organizationApiUrl,
                            accessToken = preferences.accessToken,
                            saleKey = saleKey ?: 0
                        )
                    // A failed sale request is logged and its response closed, and that sale's
                    // tickets are left out of the refreshed list.
                    if (!getTicketsBySaleResponse.isSuccessful) {
                        Log.e(
                            "SearchFragment",
                            "Tickets by sale request error ${getTicketsBySaleResponse.code}: ${getTicketsBySaleResponse.message}"
                        )
                        getTicketsBySaleResponse.close()
                        continue
                    }
                    val getTicketsBySaleContent: String? =
                        getTicketsBySaleResponse.body?.string()
                    var ticketsBySale: MutableList<TicketLookup> = mutableListOf()
                    try {
                        ticketsBySale = gson.fromJson(
                            getTicketsBySaleContent,
                            Array<TicketLookup>::class.java
                        ).toMutableList()
                    } catch (e: Exception) {
                        Log.e(
                            "SearchFragment",
                            "JSON serialization error: ${e.message}"
                        )
                    }
                    refreshed.addAll(ticketsBySale)
                } catch (e: Exception) {
                    Log.e(
                        "SearchFragment",
                        "Tickets by sale request failed"
                    )
                }
            }

            // Besides the list itself, the empty text and both process buttons follow the new
            // count, so the buttons hide when no tickets remain.
            activity?.runOnUiThread {
                (activity as? BaseActivity)?.hideProgress()
                tickets.clear()
                tickets.addAll(refreshed)
                (rvTickets?.adapter as TicketListAdapter).notifyDataSetChanged()
                tvNoTickets?.visibility = if (tickets.isEmpty()) View.VISIBLE else View.GONE
                btnProcessSelected?.visibility = if (tickets.isEmpty()) View.GONE else View.VISIBLE
                btnProcessAll?.visibility = if (tickets.isEmpty()) View.GONE else View.VISIBLE
            }
        }.start()
    }

    /**
     * Shows the comment in the activity's web view, passing an empty string when the comment is
     * null.
     */
    private fun showSaleComment(sale: Sale) {
        (activity as? BaseActivity)?.showWebView("Sale Comment", sale.saleComment ?: "")
    }

    /**
     * Opens a sale's tickets unless the sale holds more than ticketLimit of them. With ticketLimit
     * 50 and ticketCount 60, the alert shows 60 and the search panel stays as it was; a null
     * ticketCount counts as 0 and always passes. Otherwise the tickets are taken from the sale
     * object at once and then reloaded in the background.
     */
    override fun onSaleClicked(sale: Sale) {
        val total: Int = sale.ticketCount ?: 0
        if (total > preferences.ticketLimit) {
            activity?.runOnUiThread {
                (activity as? BaseActivity)?.showAlert(
                    getString(R.string.message_view_sale_ticket_limit_exceeded, sale.ticketCount ?: 0)
                )
            }
            return
        }

        // If sale.tickets is null, the list stays empty and no refresh starts. The panel then
        // opens with the no-tickets text and without the process buttons.
        tickets.clear()
        sale.tickets?.let {
            tickets.addAll(it)
            // refreshTickets reads the tickets just added to find the sale key, so it must come
            // after addAll. The rows from the sale object show until the refresh replaces them.
            refreshTickets()
        }
        (rvTickets?.adapter as TicketListAdapter).notifyDataSetChanged()

        tvNoTickets?.visibility = if (tickets.isEmpty()) View.VISIBLE else View.GONE
        btnProcessSelected?.visibility = if (tickets.isEmpty()) View.GONE else View.VISIBLE
        btnProcessAll?.visibility = if (tickets.isEmpty()) View.GONE else View.VISIBLE

        // Sets the sandbox top margin to 0 while the tickets are shown; the back button sets it to
        // 52 again.
        if (preferences.sandboxMode) {
            (requireActivity() as? MainActivity)?.adjustNavHostTopMargin(0)
        }

        showTickets()
        // The comment pops up only when it is non-empty and the showSaleComments preference is on.
        if (!sale.saleComment.isNullOrEmpty()) {
            if (preferences.showSaleComments) {
                showSaleComment(sale)
            }
        }
    }
}
