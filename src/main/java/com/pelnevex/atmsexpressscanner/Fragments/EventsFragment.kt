/*
 * Drives a drill-down screen that goes from item types to items, then to one day's schedules, then
 * to a schedule's sales or the registrants grouped from them, and finally to tickets. Each level
 * has its own container, and the show methods leave exactly one of them visible. Each level is
 * filled by an OkHttp callback from ScannerApi, which parses off the main thread and then replaces
 * the shared lists behind the adapters inside runOnUiThread. The selected item, date and schedule
 * carry context down the levels, and the back buttons reset what the level being left owned. Sales
 * arrive in pages as the list is scrolled to its end, guarded by the loading and more-pages flags.
 * Ticket processing is handed to the host activity as a ScanFragment.ScanListener, with
 * refreshTickets as the completion that refetches the shown tickets by sale.
 */
package com.pelnevex.atmsexpressscanner.Fragments

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.PopupMenu
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.tabs.TabLayout
import com.google.gson.GsonBuilder
import com.pelnevex.atmsexpressscanner.Activities.BaseActivity
import com.pelnevex.atmsexpressscanner.Activities.MainActivity
import com.pelnevex.atmsexpressscanner.Adapters.ItemListAdapter
import com.pelnevex.atmsexpressscanner.Adapters.ItemTypeListAdapter
import com.pelnevex.atmsexpressscanner.Adapters.RegistrantListAdapter
import com.pelnevex.atmsexpressscanner.Adapters.SaleListAdapter
import com.pelnevex.atmsexpressscanner.Adapters.ScheduleListAdapter
import com.pelnevex.atmsexpressscanner.Adapters.TicketListAdapter
import com.pelnevex.atmsexpressscanner.Api.ScannerApi
import com.pelnevex.atmsexpressscanner.Helpers.DateHelper
import com.pelnevex.atmsexpressscanner.Helpers.PreferenceHelper
import com.pelnevex.atmsexpressscanner.Models.Item
import com.pelnevex.atmsexpressscanner.Models.ItemType
import com.pelnevex.atmsexpressscanner.Models.Registrant
import com.pelnevex.atmsexpressscanner.Models.Sale
import com.pelnevex.atmsexpressscanner.Models.Schedule
import com.pelnevex.atmsexpressscanner.Models.TicketLookup
import com.pelnevex.atmsexpressscanner.R
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.threeten.bp.Instant
import org.threeten.bp.LocalDate
import org.threeten.bp.ZoneId
import org.threeten.bp.ZoneOffset
import org.threeten.bp.format.DateTimeFormatter
import org.threeten.bp.DateTimeUtils
import java.io.IOException

/**
 * The five listener interfaces let the list adapters call back into this fragment when a row is
 * tapped. Each handler fetches or derives the next level's data and switches the visible
 * container.
 */
class EventsFragment  : Fragment(), ItemTypeListAdapter.ItemTypeClickListener, ItemListAdapter.ItemClickListener, ScheduleListAdapter.ScheduleClickListener, SaleListAdapter.SaleClickListener, RegistrantListAdapter.RegistrantClickListener {

    /**
     * The five level containers. Each show method sets one of them VISIBLE and the other four
     * GONE.
     */
    private var rlItemTypes: RelativeLayout? = null
    private var rlSchedules: RelativeLayout? = null
    private var rlSales: RelativeLayout? = null
    private var rlItems: RelativeLayout? = null
    private var rlTickets: RelativeLayout? = null

    private var etItemSearch: EditText? = null
    /**
     * Tab 0 shows sales and tab 1 shows registrants, both in rvSales. Switching tabs replaces the
     * adapter, not the data.
     */
    private var tlTicketGrouping: TabLayout? = null
    /**
     * Its scroll listener checks the same end-of-list conditions as the RecyclerView's own
     * listener, so either one can start the next sales page.
     */
    private var svSales: NestedScrollView? = null
    /**
     * Small spinner used for later pages only. The first page uses the activity's full progress
     * instead, as chosen in getSalesPage.
     */
    private var progressSales: ProgressBar? = null

    private var rvItemTypes: RecyclerView? = null
    private var rvItems: RecyclerView? = null
    private var rvSchedules: RecyclerView? = null
    private var rvSales: RecyclerView? = null
    private var rvTickets: RecyclerView? = null

    private var tvItemTypeDescription: TextView? = null
    private var tvItemDescription: TextView? = null
    private var tvDate: TextView? = null

    private var btnBackToItemTypes: TextView? = null
    private var btnBackToItems: TextView? = null
    private var btnBackToSchedules: TextView? = null
    private var btnBackToSales: TextView? = null
    private var btnMoreOptions: TextView? = null
    private var btnProcessSelected: TextView? = null
    private var btnProcessAll: TextView? = null

    /**
     * Empty-state labels. Each is made visible when its backing list is empty after a load.
     */
    private var tvNoItemTypes: TextView? = null
    private var tvNoItems: TextView? = null
    private var tvNoSchedules: TextView? = null
    private var tvNoSales: TextView? = null
    private var tvNoTickets: TextView? = null

    /**
     * Set in onCreate, which runs before onViewCreated and before every request that reads the API
     * URL, token and limits from it.
     */
    private lateinit var preferences: PreferenceHelper

    /**
     * The adapters are built over these lists themselves, so each load clears and refills them in
     * place and then calls notifyDataSetChanged. Assigning a new list object would leave the
     * adapter holding the old one.
     */
    private val itemTypes = mutableListOf<ItemType>()
    private val items = mutableListOf<Item>()
    /**
     * The items the search text matches. This list, not items, backs the item adapter, and it is
     * rebuilt from items on every change to the search box.
     */
    private val filtered = mutableListOf<Item>()
    private val schedules = mutableListOf<Schedule>()
    private val sales = mutableListOf<Sale>()
    /**
     * Derived from sales on every page by grouping sales by contact; it is not fetched on its own.
     */
    private val registrants = mutableListOf<Registrant>()
    /**
     * The tickets of the tapped sale or registrant, later replaced by a refetch. Process-all
     * redeems every entry in it.
     */
    private val tickets = mutableListOf<TicketLookup>()

    /**
     * Set on an item tap and cleared by back to item types. The date picker refetches schedules
     * only while it is set.
     */
    private var selectedItem: Item? = null
    /**
     * Starts as today in the device zone. getFirstScheduleDate moves it to the item's first
     * scheduled day, and the back-to-items button resets it to today.
     */
    private var selectedDate = LocalDate.now()
    /**
     * Tells the scroll listeners which schedule to page, and lets getSalesPage drop a page that
     * arrives for a different schedule.
     */
    private var selectedSchedule: Schedule? = null

    /**
     * True from the start of a page request until every exit path of its callback, so the two
     * scroll listeners do not start a second request for the same offset.
     */
    private var isLoadingSales = false
    /**
     * Set false when a page comes back empty or the running total stays under one page size; back
     * to schedules sets it true again.
     */
    private var canLoadMoreSales = true
    /**
     * Page size sent with each request and compared with the running total of sales in
     * getSalesPage.
     */
    private var salesPageSize = 50

    /**
     * PreferenceHelper is given the context from requireContext, which is available once the
     * fragment is attached.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        preferences = PreferenceHelper(requireContext())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_events, container, false)
    }

    /**
     * setUpViews must run before setUpListeners, which attaches listeners to the views it finds.
     * The first level is shown before its data arrives, and getItemTypes fills it asynchronously.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setUpViews()
        setUpListeners()

        showItemTypes()
        getItemTypes()

        // In sandbox mode the host's top margin is set to 0 while this view exists, and
        // onDestroyView sets it to 52, so the two calls pair up over the view's lifetime.
        if (preferences.sandboxMode) {
            (requireActivity() as? MainActivity)?.adjustNavHostTopMargin(0)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

        if (preferences.sandboxMode) {
            (requireActivity() as? MainActivity)?.adjustNavHostTopMargin(52)
        }
    }

    /**
     * Uses the fragment's view property, which is non-null only after onCreateView has returned,
     * so this runs from onViewCreated. Each RecyclerView gets its adapter here over the fragment's
     * own lists, with the item list bound to filtered rather than items.
     */
    private fun setUpViews() {
        rlItemTypes = view?.findViewById<RelativeLayout>(R.id.rl_item_types)
        rlItems = view?.findViewById<RelativeLayout>(R.id.rl_items)
        rlSchedules = view?.findViewById<RelativeLayout>(R.id.rl_schedules)
        rlSales = view?.findViewById<RelativeLayout>(R.id.rl_sales)
        rlTickets = view?.findViewById<RelativeLayout>(R.id.rl_tickets)
        etItemSearch = view?.findViewById<EditText>(R.id.et_item_search)
        tlTicketGrouping = view?.findViewById<TabLayout>(R.id.tl_ticket_grouping)
        svSales = view?.findViewById<NestedScrollView>(R.id.sv_sales)
        rvItemTypes = view?.findViewById<RecyclerView>(R.id.rv_item_types)
        rvItems = view?.findViewById<RecyclerView>(R.id.rv_items)
        rvSchedules = view?.findViewById<RecyclerView>(R.id.rv_schedules)
        rvSales = view?.findViewById<RecyclerView>(R.id.rv_sales)
        rvTickets = view?.findViewById<RecyclerView>(R.id.rv_tickets)
        tvItemTypeDescription = view?.findViewById<TextView>(R.id.tv_item_type_description)
        tvItemDescription = view?.findViewById<TextView>(R.id.tv_item_description)
        tvDate = view?.findViewById<TextView>(R.id.tv_date)

        btnBackToItemTypes = view?.findViewById<TextView>(R.id.btn_back_to_item_types)
        btnBackToItems = view?.findViewById<TextView>(R.id.btn_back_to_items)
        btnBackToSchedules = view?.findViewById<TextView>(R.id.btn_back_to_schedules)
        btnBackToSales = view?.findViewById<TextView>(R.id.btn_back_to_sales)
        btnMoreOptions = view?.findViewById<TextView>(R.id.btn_more_options)
        btnProcessSelected = view?.findViewById<TextView>(R.id.btn_process_selected)
        btnProcessAll = view?.findViewById<TextView>(R.id.btn_process_all)

        tvNoItemTypes = view?.findViewById<TextView>(R.id.tv_no_item_types)
        tvNoItems = view?.findViewById<TextView>(R.id.tv_no_items)
        tvNoSchedules = view?.findViewById<TextView>(R.id.tv_no_schedules)
        tvNoSales = view?.findViewById<TextView>(R.id.tv_no_sales)
        tvNoTickets = view?.findViewById<TextView>(R.id.tv_no_tickets)
        progressSales = view?.findViewById<ProgressBar>(R.id.progress_sales)

        rvItemTypes?.layoutManager = LinearLayoutManager(activity)
        rvItemTypes?.adapter = ItemTypeListAdapter(itemTypes, this)

        rvItems?.layoutManager = LinearLayoutManager(activity)
        rvItems?.adapter = ItemListAdapter(filtered, this)

        rvSchedules?.layoutManager = LinearLayoutManager(activity)
        rvSchedules?.adapter = ScheduleListAdapter(schedules, this)

        rvSales?.layoutManager = LinearLayoutManager(activity)
        rvSales?.adapter = SaleListAdapter(sales, this)
        // Paging fires when scrolling settles at the end of a list that can also scroll up. A
        // short list that fits on screen cannot scroll up, so it never requests another page from
        // here. Nothing happens while no schedule is selected.
        rvSales?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                val isAtBottom = !recyclerView.canScrollVertically(1)
                val canScrollUp = recyclerView.canScrollVertically(-1)
                if (isAtBottom && canScrollUp && !isLoadingSales && canLoadMoreSales) {
                    selectedSchedule?.let { getSalesPage(it) }
                }
            }
        })
        // The same end-of-list check for the surrounding scroll view. It is taken only once the
        // view has scrolled down (scrollY above 0), and the same flags prevent overlapping
        // requests.
        svSales?.setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { v, _, scrollY, _, _ ->
            if (scrollY > 0) {
                val isAtBottom = !v.canScrollVertically(1)
                val canScrollUp = v.canScrollVertically(-1)
                if (isAtBottom && canScrollUp && !isLoadingSales && canLoadMoreSales) {
                    selectedSchedule?.let { getSalesPage(it) }
                }
            }
        })

        rvTickets?.layoutManager = LinearLayoutManager(activity)
        rvTickets?.adapter = TicketListAdapter(tickets)

        // Hidden until a later sales page is requested.
        progressSales?.visibility = View.GONE
    }

    private fun setUpListeners() {
        etItemSearch?.addTextChangedListener(itemSearchTextWatcher)
        tvDate?.setOnClickListener {
            // The Material date picker works with UTC-midnight milliseconds, so the selected day
            // is converted at UTC going in and read back at UTC coming out. Whatever the device
            // zone, the same calendar day goes in and comes out.
            val builder: MaterialDatePicker.Builder<Long> = MaterialDatePicker.Builder.datePicker()
            builder.setSelection(selectedDate.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli())
            builder.setTheme(R.style.MaterialDatePickerTheme)

            val picker = builder.build()
            picker.addOnNegativeButtonClickListener {
                picker.dismiss()
            }
            picker.addOnPositiveButtonClickListener {
                // A null selection falls back to today. With no selected item only the label
                // changes. Otherwise the chosen day's schedules are fetched directly through
                // getSchedules, so a day without schedules shows the empty state instead of
                // jumping ahead.
                selectedDate = it?.let { Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate() } ?: LocalDate.now()
                selectedItem?.let { getSchedules(it, selectedDate) }
                tvDate?.text = selectedDate.format(DateTimeFormatter.ofPattern("MMM dd yyyy"))
            }
            // Shown only while the fragment has an activity; the tag names the dialog in the
            // fragment manager.
            activity?.supportFragmentManager?.let { picker.show(it, "schedule_date_range_picker") }
        }
        // Each tab builds a fresh adapter over a list that is already loaded, so switching needs
        // no request, and later pages notify whichever adapter is current. Positions other than 0
        // and 1 change nothing.
        tlTicketGrouping?.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                when (tab?.position) {
                    0 -> {
                        val adapter = SaleListAdapter(sales, this@EventsFragment)
                        rvSales?.adapter = adapter
                    }
                    1 -> {
                        val adapter = RegistrantListAdapter(registrants, this@EventsFragment)
                        rvSales?.adapter = adapter
                    }
                }
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {

            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {

            }
        })
        // Clearing selectedItem stops the date picker from fetching. Clearing the search text
        // fires the watcher, which rebuilds filtered from items; any item with a null description
        // stays out of filtered afterwards.
        btnBackToItemTypes?.setOnClickListener {
            selectedItem = null
            etItemSearch?.setText("")
            showItemTypes()
        }
        // The date returns to today and the schedule is dropped. The schedules list itself is kept
        // until the next item tap replaces it.
        btnBackToItems?.setOnClickListener {
            selectedDate = LocalDate.now()
            selectedSchedule = null
            showItems()
        }
        // Sales and registrants are cleared and paging is turned back on because getSalesPage uses
        // sales.size as the offset, so the next schedule starts at 0. The sales adapter is set
        // again to match tab 0.
        btnBackToSchedules?.setOnClickListener {
            showSchedules()
            sales.clear()
            registrants.clear()
            canLoadMoreSales = true
            // The next schedule opens on the sales tab, so the registrant tab can be chosen again.
            tlTicketGrouping?.getTabAt(0)?.select()
            rvSales?.adapter = SaleListAdapter(sales, this@EventsFragment)
        }
        // Clears the ticket selection so checked rows do not carry over to the next sale or
        // registrant.
        btnBackToSales?.setOnClickListener {
            (rvTickets?.adapter as TicketListAdapter).clearSelection()
            showSales()
        }
        // The popup is anchored to the button. Only the force-redeem entry is handled, and it
        // returns true to consume the click; any other entry returns false.
        btnMoreOptions?.setOnClickListener {
            val popup = PopupMenu(requireActivity(), btnMoreOptions)

            popup.menuInflater.inflate(R.menu.tickets_more_options_menu, popup.menu)
            popup.setOnMenuItemClickListener {
                when (it.itemId) {
                    R.id.tickets_more_options_force_redeem_selected -> {
                        forceRedeem()
                        return@setOnMenuItemClickListener true
                    }
                    else -> {
                        return@setOnMenuItemClickListener false
                    }
                }
            }
            popup.show()
        }
        // Each code is ticketPrefix followed by ticketKey. The check is strictly greater than the
        // limit: with a limit of 100, 100 selected tickets go through and 101 raise the alert with
        // the count. Otherwise the host activity validates and processes them without forcing and
        // calls refreshTickets when done. The selection is cleared at once, not on completion.
        btnProcessSelected?.setOnClickListener {
            val adapter = (rvTickets?.adapter as TicketListAdapter)
            val ticketCodes = adapter.getSelected().map { it.ticketPrefix + it.ticketKey }
            if (ticketCodes.count() > preferences.ticketLimit) {
                activity?.runOnUiThread {
                    (activity as? BaseActivity)
                        ?.showAlert(getString(R.string.message_redeem_ticket_limit_exceeded, ticketCodes.count()))
                }
            } else {
                (activity as ScanFragment.ScanListener).onValidateProcessMultiple(ticketCodes, false, { refreshTickets() })
                adapter.clearSelection()
            }
        }
        // Same as the selected path, but takes every ticket in the list whether selected or not;
        // the selection is still cleared.
        btnProcessAll?.setOnClickListener {
            val adapter = (rvTickets?.adapter as TicketListAdapter)
            val ticketCodes = tickets.map { it.ticketPrefix + it.ticketKey }
            if (ticketCodes.count() > preferences.ticketLimit) {
                activity?.runOnUiThread {
                    (activity as? BaseActivity)
                        ?.showAlert(getString(R.string.message_redeem_ticket_limit_exceeded, ticketCodes.count()))
                }
            } else {
                (activity as ScanFragment.ScanListener).onValidateProcessMultiple(ticketCodes, false, { refreshTickets() })
                adapter.clearSelection()
            }
        }
    }

    /**
     * On each change, filtered is rebuilt from items by a case-insensitive substring match against
     * the trimmed description. The query is lowercased but not trimmed. An empty query matches
     * every item whose description is not null.
     */
    private var itemSearchTextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            filtered.clear()
            filtered.addAll(items.filter { it.description?.trim()?.lowercase()?.contains(s.toString().lowercase()) == true })
            (rvItems?.adapter as ItemListAdapter).notifyDataSetChanged()
        }
        override fun afterTextChanged(s: Editable?) { }
    }

    /**
     * Each show method sets one container VISIBLE and the other four GONE. None of them loads
     * data, so callers start a fetch first or rely on lists that are already filled.
     */
    private fun showItemTypes() {
        rlItemTypes?.visibility = View.VISIBLE
        rlSchedules?.visibility = View.GONE
        rlSales?.visibility = View.GONE
        rlItems?.visibility = View.GONE
        rlTickets?.visibility = View.GONE
    }

    /**
     * Reached from an item type tap and from the back-to-items button.
     */
    private fun showItems() {
        rlItemTypes?.visibility = View.GONE
        rlSchedules?.visibility = View.GONE
        rlSales?.visibility = View.GONE
        rlItems?.visibility = View.VISIBLE
        rlTickets?.visibility = View.GONE
    }

    /**
     * Reached from an item tap and from the back-to-schedules button.
     */
    private fun showSchedules() {
        rlItemTypes?.visibility = View.GONE
        rlItems?.visibility = View.GONE
        rlSales?.visibility = View.GONE
        rlSchedules?.visibility = View.VISIBLE
        rlTickets?.visibility = View.GONE
    }

    /**
     * Reached from a schedule tap and from the back-to-sales button.
     */
    private fun showSales() {
        rlItemTypes?.visibility = View.GONE
        rlItems?.visibility = View.GONE
        rlSchedules?.visibility = View.GONE
        rlSales?.visibility = View.VISIBLE
        rlTickets?.visibility = View.GONE
    }

    /**
     * Reached from a sale or registrant tap whose ticket count is within the limit.
     */
    private fun showTickets() {
        rlItemTypes?.visibility = View.GONE
        rlItems?.visibility = View.GONE
        rlSchedules?.visibility = View.GONE
        rlSales?.visibility = View.GONE
        rlTickets?.visibility = View.VISIBLE
    }

    /**
     * The callback runs on an OkHttp thread, so all view and list work is posted with
     * activity?.runOnUiThread and is dropped if the fragment has no activity. A network failure, a
     * non-success code and an error reading the body each hide the progress and show a toast. A
     * parse failure is only logged and ends in an empty list with its empty-state text.
     */
    private fun getItemTypes() {
        (activity as? BaseActivity)?.showProgress()

        ScannerApi.getItemTypesAsync(preferences.organizationApiUrl, preferences.accessToken, object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e(TAG, "Item types request failed")
                activity?.runOnUiThread {
                    (activity as? BaseActivity)?.hideProgress()
                    Toast.makeText(activity, R.string.message_item_types_failed, Toast.LENGTH_LONG).show()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                if (!response.isSuccessful) {
                    Log.e(TAG, "Item types request error ${response.code}: ${response.message}")
                    activity?.runOnUiThread {
                        (activity as? BaseActivity)?.hideProgress()
                        Toast.makeText(activity, R.string.message_item_types_failed, Toast.LENGTH_LONG).show()
                    }
                    return
                }

                try {
                    val body = response.body?.string()
                    val gson = GsonBuilder().create()
                    // Stays empty if parsing throws, which leads to the empty-state text below.
                    var loaded = listOf<ItemType>()
                    try {
                        // Only item types with id 1, 3 or 5 are listed. They replace the list on
                        // the UI thread, so a new view of this fragment lists each once.
                        loaded = gson.fromJson(body, Array<ItemType>::class.java).filter { it.itemTypeId == 1 || it.itemTypeId == 3 || it.itemTypeId == 5 }
                    } catch (ex: Exception) {
                        Log.e(TAG, "JSON serialization error: ${ex.message}")
                    }

                    activity?.runOnUiThread {
                        (activity as? BaseActivity)?.hideProgress()
                        itemTypes.clear()
                        itemTypes.addAll(loaded)
                        (rvItemTypes?.adapter as ItemTypeListAdapter).notifyDataSetChanged()
                        tvNoItemTypes?.visibility = if (itemTypes.isEmpty()) View.VISIBLE else View.GONE
                    }
                } catch (ex: Exception) {
                    Log.e(TAG, "JSON serialization error: ${ex.localizedMessage}")
                    activity?.runOnUiThread {
                        (activity as? BaseActivity)?.hideProgress()
                        Toast.makeText(activity, R.string.message_item_types_failed, Toast.LENGTH_LONG).show()
                    }
                }
            }
        })
    }

    /**
     * A null itemTypeId is sent as 0. The reply is filtered to items whose active flag is true, so
     * false and null both drop out. The rest are sorted by description, where a null description
     * sorts before any text.
     */
    private fun getItems(itemType: ItemType) {
        (activity as? BaseActivity)?.showProgress()

        ScannerApi.getItemsByItemTypeAsync(preferences.organizationApiUrl, preferences.accessToken, itemType.itemTypeId ?: 0, object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e(TAG, "Items request failed")
                activity?.runOnUiThread {
                    (activity as? BaseActivity)?.hideProgress()
                    Toast.makeText(activity, R.string.message_items_failed, Toast.LENGTH_LONG).show()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                if (!response.isSuccessful) {
                    Log.e(TAG, "Items request error ${response.code}: ${response.message}")
                    activity?.runOnUiThread {
                        (activity as? BaseActivity)?.hideProgress()
                        Toast.makeText(activity, R.string.message_items_failed, Toast.LENGTH_LONG).show()
                    }
                    return
                }

                try {
                    val body = response.body?.string()
                    val gson = GsonBuilder().create()
                    // Both lists are replaced on the UI thread, so a parse failure ends with an
                    // empty list and the empty-state text.
                    val loaded = mutableListOf<Item>()
                    try {
                        loaded.addAll(gson.fromJson(body, Array<Item>::class.java).filter { it.active == true })
                    } catch (ex: Exception) {
                        Log.e(TAG, "JSON serialization error: ${ex.message}")
                    }

                    loaded.sortBy { it.description }
                    activity?.runOnUiThread {
                        (activity as? BaseActivity)?.hideProgress()
                        items.clear()
                        filtered.clear()
                        items.addAll(loaded)
                        // filtered is set to all items regardless of the search box, which the
                        // back-to-item-types button has already emptied.
                        filtered.addAll(items)
                        (rvItems?.adapter as ItemListAdapter).notifyDataSetChanged()
                        tvNoItems?.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
                    }
                } catch (ex: Exception) {
                    Log.e(TAG, "JSON serialization error: ${ex.localizedMessage}")
                    activity?.runOnUiThread {
                        (activity as? BaseActivity)?.hideProgress()
                        Toast.makeText(activity, R.string.message_items_failed, Toast.LENGTH_LONG).show()
                    }
                }
            }
        })
    }

    /**
     * Looks up to a year ahead for the item's first scheduled day: from the start of currentDate
     * to the start of the same day a year later, both in the device zone and formatted by
     * DateHelper. The earliest schedule found becomes selectedDate, and a second request,
     * getSchedules, then loads that day, so tapping an item makes two requests in turn.
     */
    private fun getFirstScheduleDate(item: Item, currentDate: LocalDate) {
        val endDate = currentDate.plusYears(1)
        val startDateStr = DateHelper.toDateTimeString(DateTimeUtils.toDate(currentDate.atStartOfDay(ZoneId.systemDefault()).toInstant()))
        val endDateStr = DateHelper.toDateTimeString(DateTimeUtils.toDate(endDate.atStartOfDay(ZoneId.systemDefault()).toInstant()))

        (activity as? BaseActivity)?.showProgress()
        ScannerApi.getSchedulesByItemAsync(preferences.organizationApiUrl, preferences.accessToken, item.itemId ?: 0, startDateStr, endDateStr, object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e(TAG, "Schedules request failed")
                activity?.runOnUiThread {
                    (activity as? BaseActivity)?.hideProgress()
                    Toast.makeText(activity, R.string.message_schedules_failed, Toast.LENGTH_LONG).show()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                if (!response.isSuccessful) {
                    Log.e(TAG, "Schedules request error ${response.code}: ${response.message}")
                    activity?.runOnUiThread {
                        (activity as? BaseActivity)?.hideProgress()
                        Toast.makeText(activity, R.string.message_schedules_failed, Toast.LENGTH_LONG).show()
                    }
                    return
                }

                try {
                    val body = response.body?.string()
                    val gson = GsonBuilder().create()
                    var schedule: Schedule? = null
                    try {
                        // first() throws on an empty list. The inner catch swallows that, schedule
                        // stays null, the date stays and the schedule list is emptied below.
                        schedule = gson.fromJson(body, Array<Schedule>::class.java)
                            .filter { it.scheduleStartDate != null }
                            .sortedBy { it.scheduleStartDate }.first()
                    } catch (ex: Exception) {
                        Log.e(TAG, "JSON serialization error: ${ex.message}")
                    }

                    activity?.runOnUiThread {
                        (activity as? BaseActivity)?.hideProgress()
                        schedule?.let {
                            // The schedule's start string is parsed by DateHelper and converted to
                            // a day in the device zone. The filter above means the chosen schedule
                            // has a non-null start.
                            selectedDate = Instant.ofEpochMilli(DateHelper.toDate(it.scheduleStartDate ?: "").time).atZone(ZoneId.systemDefault()).toLocalDate()
                            tvDate?.text = selectedDate.format(DateTimeFormatter.ofPattern("MMM dd yyyy"))
                            // hideProgress ran just above, and getSchedules shows the progress
                            // again for the second request.
                            getSchedules(item, selectedDate)
                        }
                        if (schedule == null) {
                            // No schedule in the coming year: the previous item's are not shown.
                            schedules.clear()
                            (rvSchedules?.adapter as ScheduleListAdapter).notifyDataSetChanged()
                            tvNoSchedules?.visibility = View.VISIBLE
                        }
                    }
                } catch (ex: Exception) {
                    Log.e(TAG, "JSON serialization error: ${ex.localizedMessage}")
                    activity?.runOnUiThread {
                        (activity as? BaseActivity)?.hideProgress()
                        Toast.makeText(activity, R.string.message_schedules_failed, Toast.LENGTH_LONG).show()
                    }
                }
            }
        })
    }

    /**
     * The window runs from the start of date to the start of the next day, both in the device
     * zone. A null itemId is sent as 0. Parsed schedules without a start date are dropped, and the
     * rest are sorted by their start-date text.
     */
    private fun getSchedules(item: Item, date: LocalDate) {
        val endDate = date.plusDays(1)
        val startDateStr = DateHelper.toDateTimeString(DateTimeUtils.toDate(date.atStartOfDay(ZoneId.systemDefault()).toInstant()))
        val endDateStr = DateHelper.toDateTimeString(DateTimeUtils.toDate(endDate.atStartOfDay(ZoneId.systemDefault()).toInstant()))

        (activity as? BaseActivity)?.showProgress()
        ScannerApi.getSchedulesByItemAsync(preferences.organizationApiUrl, preferences.accessToken, item.itemId ?: 0, startDateStr, endDateStr, object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e(TAG, "Schedules request failed")
                activity?.runOnUiThread {
                    (activity as? BaseActivity)?.hideProgress()
                    Toast.makeText(activity, R.string.message_schedules_failed, Toast.LENGTH_LONG).show()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                if (!response.isSuccessful) {
                    Log.e(TAG, "Schedules request error ${response.code}: ${response.message}")
                    activity?.runOnUiThread {
                        (activity as? BaseActivity)?.hideProgress()
                        Toast.makeText(activity, R.string.message_schedules_failed, Toast.LENGTH_LONG).show()
                    }
                    return
                }

                try {
                    val body = response.body?.string()
                    val gson = GsonBuilder().create()
                    // Replaced on the UI thread even when parsing fails, so a bad response leaves the
                    // list empty rather than showing the previous day.
                    val loaded = mutableListOf<Schedule>()
                    try {
                        gson.fromJson(body, Array<Schedule>::class.java).filter { it.scheduleStartDate != null }.forEach { loaded.add(it) }
                        loaded.sortBy { it.scheduleStartDate }
                    } catch (ex: Exception) {
                        Log.e(TAG, "JSON serialization error: ${ex.message}")
                    }

                    activity?.runOnUiThread {
                        (activity as? BaseActivity)?.hideProgress()
                        schedules.clear()
                        schedules.addAll(loaded)
                        (rvSchedules?.adapter as ScheduleListAdapter).notifyDataSetChanged()
                        tvNoSchedules?.visibility = if (schedules.isEmpty()) View.VISIBLE else View.GONE
                    }
                } catch (ex: Exception) {
                    Log.e(TAG, "JSON serialization error: ${ex.localizedMessage}")
                    activity?.runOnUiThread {
                        (activity as? BaseActivity)?.hideProgress()
                        Toast.makeText(activity, R.string.message_schedules_failed, Toast.LENGTH_LONG).show()
                    }
                }
            }
        })
    }

    private fun getSales(schedule: Schedule) {
        (activity as? BaseActivity)?.showProgress()
        ScannerApi.getSalesByScheduleAsync(preferences.organizationApiUrl, preferences.accessToken, schedule.atmsScheduleKey ?: 0, object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e(TAG, "Schedule sales request failed")
                activity?.runOnUiThread {
                    (activity as? BaseActivity)?.hideProgress()
                    Toast.makeText(activity, R.string.message_sales_failed, Toast.LENGTH_LONG).show()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                if (!response.isSuccessful) {
                    Log.e(TAG, "Schedule sales request error ${response.code}: ${response.message}")
                    activity?.runOnUiThread {
                        (activity as? BaseActivity)?.hideProgress()
                        Toast.makeText(activity, R.string.message_sales_failed, Toast.LENGTH_LONG).show()
                    }
                    return
                }

                val body = response.body?.string()
                val gson = GsonBuilder().create()
                sales.clear()
                registrants.clear()
                try {
                    sales.addAll(gson.fromJson(body, Array<Sale>::class.java).toMutableList())
                } catch (ex: Exception) {
                    Log.e(TAG, "JSON serialization error: ${ex.localizedMessage}")
                }

                // Create a list of registrants
                val contactKeys = sales.mapNotNull {  it.booking?.contactIndividualKey }.filter { it != 0 }.distinct()
                contactKeys.forEach { contactKey ->
                    val saleGroup = sales.filter { it.booking?.contactIndividualKey == contactKey }
                    val contactName = saleGroup.firstOrNull()?.booking?.displayName
                    val ticketCount = saleGroup.map { it.ticketCount ?: 0 }.sum()
                    val allTickets = mutableListOf<TicketLookup>()
                    saleGroup.forEach { sale ->
                        sale.tickets?.let { allTickets.addAll(it) }
                    }
                    registrants.add(Registrant(contactName, ticketCount, allTickets))
                    registrants.sortBy { it.displayName }
                }

                activity?.runOnUiThread {
                    (activity as? BaseActivity)?.hideProgress()
                    rvSales?.adapter?.notifyDataSetChanged()
                    tvNoSales?.visibility = if (sales.isEmpty()) View.VISIBLE else View.GONE
                }
            }
        })
    }

    /**
     * The offset is sales.size, so each request continues after the sales already kept. With a
     * page size of 50, the first call asks from 0 and, after a full page, the next asks from 50.
     * The first page shows the activity's progress and later ones the inline spinner.
     * isLoadingSales is set before the request and cleared on every exit of the callback.
     */
    private fun getSalesPage(schedule: Schedule) {
        if (sales.isEmpty()) {
            (activity as? BaseActivity)?.showProgress()
        } else {
            progressSales?.visibility = View.VISIBLE
        }

        isLoadingSales = true
        ScannerApi.getSalesBySchedulePagedAsync(preferences.organizationApiUrl, preferences.accessToken, schedule.atmsScheduleKey ?: 0, sales.size, salesPageSize, object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                isLoadingSales = false

                Log.e(TAG, "Schedule sales request failed")
                activity?.runOnUiThread {
                    (activity as? BaseActivity)?.hideProgress()
                    progressSales?.visibility = View.GONE
                    Toast.makeText(activity, R.string.message_sales_failed, Toast.LENGTH_LONG).show()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                if (!response.isSuccessful) {
                    isLoadingSales = false
                    Log.e(TAG, "Schedule sales request error ${response.code}: ${response.message}")
                    activity?.runOnUiThread {
                        (activity as? BaseActivity)?.hideProgress()
                        progressSales?.visibility = View.GONE
                        Toast.makeText(activity, R.string.message_sales_failed, Toast.LENGTH_LONG).show()
                    }
                    return
                }

                val body = response.body?.string()
                val gson = GsonBuilder().create()
                var distinctSales = mutableListOf<Sale>()
                try {
                    val salesResponse = gson.fromJson(body, Array<Sale>::class.java)

                    // Removes duplicates
                    distinctSales = salesResponse.distinctBy { it.saleKey }.toMutableList()

                    // An empty page, counted after removing duplicates, ends paging for this
                    // schedule and leaves the sales and registrants as they were.
                    if (distinctSales.isEmpty()) {
                        isLoadingSales = false
                        canLoadMoreSales = false
                        activity?.runOnUiThread {
                            (activity as? BaseActivity)?.hideProgress()
                            progressSales?.visibility = View.GONE
                            tvNoSales?.visibility = if (sales.isEmpty()) View.VISIBLE else View.GONE
                        }
                        return
                    }
                    // The descending saleKey order applies within this page only. Pages are
                    // appended, so the whole list is ordered page by page.
                    distinctSales.sortByDescending { it.saleKey }
                } catch (ex: Exception) {
                    Log.e(TAG, "JSON serialization error: ${ex.localizedMessage}")
                }

                // The lists back the one on screen, so the page is added on the UI thread, where
                // the next page can be asked for only after it.
                activity?.runOnUiThread {
                    isLoadingSales = false
                    (activity as? BaseActivity)?.hideProgress()
                    progressSales?.visibility = View.GONE
                    // A page of a schedule that was left since is dropped.
                    if (selectedSchedule != schedule) return@runOnUiThread
                    sales.addAll(distinctSales)

                    // Registrants are rebuilt from the whole sales list on every page, so they are
                    // cleared here rather than appended to. An empty page returns earlier and keeps
                    // them.
                    registrants.clear()
                    // Create a list of registrants
                    val contactKeys = sales.mapNotNull {  it.booking?.contactIndividualKey }.filter { it != 0 }.distinct()
                    // Each distinct non-zero contact key forms one registrant, in first-seen
                    // order. Its name comes from the first sale in its group, its count is the sum
                    // of ticket counts with null as 0, and its tickets are all the group's tickets
                    // joined. Sales with no booking, no key or key 0 belong to no registrant.
                    // Sorting after each add leaves the list ordered by name, with null names
                    // first.
                    contactKeys.forEach { contactKey ->
                        val saleGroup = sales.filter { it.booking?.contactIndividualKey == contactKey }
                        val contactName = saleGroup.firstOrNull()?.booking?.displayName
                        val ticketCount = saleGroup.map { it.ticketCount ?: 0 }.sum()
                        val allTickets = mutableListOf<TicketLookup>()
                        saleGroup.forEach { sale ->
                            sale.tickets?.let { allTickets.addAll(it) }
                        }
                        registrants.add(Registrant(contactName, ticketCount, allTickets))
                        registrants.sortBy { it.displayName }
                    }
                    // The running total, not the page, is compared. If the first page brings 30
                    // with a page size of 50, paging stops here. If it brings 50 and the next
                    // brings 20, the total of 70 keeps paging on; the following request then gets
                    // an empty page, which stops paging at the empty-page check above.
                    if (sales.size < salesPageSize) {
                        canLoadMoreSales = false
                    }
                    rvSales?.adapter?.notifyDataSetChanged()
                    tvNoSales?.visibility = if (sales.isEmpty()) View.VISIBLE else View.GONE
                }
            }
        })
    }

    /**
     * Same limit check and code building as the process-selected button, but passes true as the
     * force flag to the host activity.
     */
    private fun forceRedeem() {
        val adapter = (rvTickets?.adapter as TicketListAdapter)

        val ticketCodes = adapter.getSelected().map { it.ticketPrefix + it.ticketKey }
        if (ticketCodes.count() > preferences.ticketLimit) {
            activity?.runOnUiThread {
                (activity as? BaseActivity)?.showAlert(getString(R.string.message_redeem_ticket_limit_exceeded, ticketCodes.count()))
            }
        } else {
            (activity as ScanFragment.ScanListener).onValidateProcessMultiple(ticketCodes, true, { refreshTickets() })
            adapter.clearSelection()
        }
    }

    private fun refreshTickets() {
        // Sale keys are taken from the tickets shown because they are the only way to refetch.
        // With no tickets there is nothing to refetch, and the list is left untouched.
        val saleKeys = tickets.map { it.saleKey }.distinct()
        if (saleKeys.isEmpty()) {
            return
        }

        // The tickets shown stay until every sale has been fetched, and are then replaced on the UI
        // thread. A sale whose request or parse fails is logged and its tickets are absent until
        // the next refresh.
        val refreshed = mutableListOf<TicketLookup>()
        (activity as? BaseActivity)?.showProgress()

        // The per-sale requests are blocking calls, so they run on a plain thread, one distinct
        // sale key at a time. For example, tickets from sales 7, 7 and 9 give two requests. A null
        // key is sent as 0, and the list being filled is touched only on this thread until it is
        // handed to the UI thread.
        Thread {
            val gson = GsonBuilder().create()
            saleKeys.forEach { saleKey ->
                try {
                    ScannerApi.getTicketsBySale(preferences.organizationApiUrl, preferences.accessToken, saleKey ?: 0).let { response ->
                        if (response.isSuccessful) {
                            // Reading the body with string() also closes it, so only the error
                            // branch closes the response itself.
                            val body = response.body?.string()
                            try {
                                refreshed.addAll(gson.fromJson(body, Array<TicketLookup>::class.java).toMutableList())
                            } catch (ex: Exception) {
                                Log.e(TAG, "JSON serialization error: ${ex.message}")
                            }
                        } else {
                            Log.e(TAG, "Tickets by sale request error ${response.code}: ${response.message}")
                            response.close()
                        }
                    }
                } catch (ex: Exception) {
                    Log.e(TAG, "Tickets by sale request failed")
                }
            }

            // The process buttons are hidden when the refetch comes back empty, matching the
            // empty-state label.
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
     * A null comment is passed as an empty string.
     */
    private fun showSaleComment(sale: Sale) {
        (activity as? BaseActivity)?.showWebView("Sale Comment", sale.saleComment ?: "")
    }

    /**
     * The request starts before the level switches, so the previous type's items stay on screen
     * until the response replaces them.
     */
    override fun onItemTypeClicked(itemType: ItemType) {
        getItems(itemType)
        showItems()
    }

    /**
     * The label first shows the current selectedDate; getFirstScheduleDate then moves it to the
     * item's first scheduled day, so the date shown can change once the reply arrives.
     */
    override fun onItemClicked(item: Item) {
        selectedItem = item

        tvItemDescription?.text = item.description
        tvDate?.text = selectedDate.format(DateTimeFormatter.ofPattern("MMM dd yyyy"))
        getFirstScheduleDate(item, selectedDate)
        showSchedules()
    }

    /**
     * selectedSchedule is set before the request so the page passes the stale-schedule check when
     * it arrives. After back to schedules, sales is empty, so this request starts at offset 0 with
     * the full progress shown.
     */
    override fun onScheduleClicked(schedule: Schedule) {
        selectedSchedule = schedule

        getSalesPage(schedule)
        showSales()
    }

    /**
     * A null count is treated as 0, and only a count above the limit raises the alert, so a count
     * equal to the limit opens. The sale's own tickets are shown at once, and refreshTickets then
     * replaces them with a refetch by sale key. The sale comment, if any, opens after the switch
     * when the preference allows it.
     */
    override fun onSaleClicked(sale: Sale) {
        if (sale.ticketCount ?: 0 > preferences.ticketLimit) {
            activity?.runOnUiThread {
                (activity as? BaseActivity)?.showAlert(getString(R.string.message_view_sale_ticket_limit_exceeded, sale.ticketCount ?: 0))
            }
        } else {
            // Cleared first so that a sale with no ticket list shows the empty state instead of
            // the previous tickets, and no refetch is started for it.
            tickets.clear()
            sale.tickets?.let {
                tickets.addAll(it)
                // refreshTickets takes its sale keys from the list just filled, so the tickets
                // must be added before it is called.
                refreshTickets()
            }

            (rvTickets?.adapter as TicketListAdapter).notifyDataSetChanged()
            tvNoTickets?.visibility = if (tickets.isEmpty()) View.VISIBLE else View.GONE
            btnProcessSelected?.visibility = if (tickets.isEmpty()) View.GONE else View.VISIBLE
            btnProcessAll?.visibility = if (tickets.isEmpty()) View.GONE else View.VISIBLE
            showTickets()

            if (!sale.saleComment.isNullOrEmpty() && preferences.showSaleComments) {
                showSaleComment(sale)
            }
        }
    }

    /**
     * Same flow as a sale tap. A registrant's tickets span all of that contact's sales, so the
     * refresh sends one request per distinct sale key among them. No sale comment is shown on this
     * path.
     */
    override fun onRegistrantClicked(registrant: Registrant) {
        if (registrant.ticketCount ?: 0 > preferences.ticketLimit) {
            activity?.runOnUiThread {
                (activity as? BaseActivity)?.showAlert(getString(R.string.message_view_registrant_ticket_limit_exceeded, registrant.ticketCount ?: 0))
            }
        } else {
            tickets.clear()
            registrant.tickets?.let {
                tickets.addAll(it)
                refreshTickets()
            }

            (rvTickets?.adapter as TicketListAdapter).notifyDataSetChanged()
            tvNoTickets?.visibility = if (tickets.isEmpty()) View.VISIBLE else View.GONE
            btnProcessSelected?.visibility = if (tickets.isEmpty()) View.GONE else View.VISIBLE
            btnProcessAll?.visibility = if (tickets.isEmpty()) View.GONE else View.VISIBLE
            showTickets()
        }
    }

    /**
     * Log tag used by every request callback in this fragment.
     */
    companion object {
        private const val TAG = "EventsFragment"
    }
}
