/*
 * A settings screen that shows organization, terminal and user details from PreferenceHelper, lets
 * the user change local display and timeout options, and lets them choose the ticket facility on
 * the server's express-terminal record. When the view is created, the fragment binds its views and
 * attaches listeners that write each change straight into preferences. It then loads facilities
 * and, only after they arrive, the terminal record, whose facility ID sets the facility spinner.
 * Fields stay locked until a PIN matching the organization PIN turns on edit mode. A changed
 * facility is kept in expressTerminal, marked dirty, and sent to the server when the fragment
 * stops.
 */
package com.pelnevex.atmsexpressscanner.Fragments

import android.app.AlertDialog
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment

import com.google.gson.GsonBuilder
import com.pelnevex.atmsexpressscanner.Activities.BaseActivity
import com.pelnevex.atmsexpressscanner.Activities.MainActivity
import com.pelnevex.atmsexpressscanner.Api.ScannerApi
import com.pelnevex.atmsexpressscanner.Constants.AutoDismissOptions
import com.pelnevex.atmsexpressscanner.Constants.AutoLogoutOptions
import com.pelnevex.atmsexpressscanner.Constants.Codes
import com.pelnevex.atmsexpressscanner.Constants.Defaults
import com.pelnevex.atmsexpressscanner.Helpers.PreferenceHelper
import com.pelnevex.atmsexpressscanner.Helpers.Utils
import com.pelnevex.atmsexpressscanner.Models.ExpressTerminal
import com.pelnevex.atmsexpressscanner.Models.Facility
import com.pelnevex.atmsexpressscanner.R

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class SettingsFragment: Fragment() {

	private lateinit var preferences: PreferenceHelper
	/**
	 * True from a correct PIN until the next save or onStart; decides whether the edit button
	 * saves or opens the PIN dialog.
	 */
	private var editMode = false
	/**
	 * Set by the facility spinner when it picks an ID different from the terminal's; onStop sends
	 * the update and clears it.
	 */
	private var dirty = false

	/**
	 * Null until getExpressTerminal parses the server record, and reset to null in onStop; while
	 * it is null, facility picks are not stored and disableFields never unlocks the facility
	 * spinner.
	 */
	private var expressTerminal: ExpressTerminal? = null
	/**
	 * Filled and sorted by description in getFacilities; the spinner shows descriptions and maps a
	 * picked one back to an ID with find, so equal descriptions resolve to the first match.
	 */
	private val facilities = mutableListOf<Facility>()

	private var tvOrganization: TextView? = null
	private var tvApiUrl: TextView? = null
	private var tvTerminal: TextView? = null
	private var tvUser: TextView? = null
	private var swShowAlerts: SwitchCompat? = null
	private var swShowSaleComments: SwitchCompat? = null
	private var swCheckOutMode: SwitchCompat? = null
	private var swAutoProcess: SwitchCompat? = null
	private var spAutoDismiss: Spinner? = null
	private var spAutoLogout: Spinner? = null
	private var etTicketLimit: EditText? = null
	private var spTicketFacility: Spinner? = null
	private var imgBur30762dPairingCode: ImageView? = null
	private var imgR30PairingCode: ImageView? = null
	private var btnEnableEditing: TextView? = null
	private var btnLogout: TextView? = null
	private var tvVersion: TextView? = null

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		// Created here so it exists before onViewCreated and the view setup read from it.
		preferences = PreferenceHelper(requireContext())
	}

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View? {
		return inflater.inflate(R.layout.fragment_settings, container, false)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		// Calls the margin adjustment only when the host is a MainActivity; any other host is
		// skipped by the safe cast.
		if (preferences.sandboxMode) {
			(requireActivity() as? MainActivity)?.adjustNavHostTopMargin(52)
		}

		setUpViews()
		setUpListeners()
		// Starts the load chain: facilities first, then the terminal from inside their success
		// callback.
		getFacilities()
	}

	override fun onStart() {
		super.onStart()

		// Fields are locked each time the fragment starts, and edit mode ends with them. Only the
		// edit button stays usable, so the PIN is needed again.
		toggleEditMode(false)
		btnEnableEditing?.isEnabled = true

		// Back from the background with the same view: onStop released the terminal, so it is
		// fetched again. A new view fetches it after its facilities instead.
		if (expressTerminal == null && spTicketFacility?.adapter != null) {
			getExpressTerminal()
		}
	}

	override fun onStop() {
		super.onStop()

		// A changed facility is sent to the server only here, when the fragment stops and only if
		// it is dirty. The terminal is then cleared, so the spinner stays locked until onStart or
		// a new view fetches the terminal again.
		if (expressTerminal != null) {
			if (dirty) {
				updateExpressTerminal()
				dirty = false
			}

			expressTerminal = null
		}
	}

	override fun onResume() {
		super.onResume()

		// Reloads the stored limit on every resume, so any text typed but not yet committed by
		// losing focus is replaced.
		etTicketLimit?.setText(preferences.ticketLimit.toString())
	}

	private fun setUpViews() {
		tvOrganization = view?.findViewById(R.id.tv_settings_organization)
		tvApiUrl = view?.findViewById(R.id.tv_settings_api_url)
		tvTerminal = view?.findViewById(R.id.tv_settings_terminal)
		tvUser = view?.findViewById(R.id.tv_settings_user)
		swShowAlerts = view?.findViewById(R.id.sw_show_alerts)
		swShowSaleComments = view?.findViewById(R.id.sw_show_sale_comments)
		swCheckOutMode = view?.findViewById(R.id.sw_check_out_mode)
		swAutoProcess = view?.findViewById(R.id.sw_auto_process)
		spAutoDismiss = view?.findViewById(R.id.sp_auto_dismiss)
		spAutoLogout = view?.findViewById(R.id.sp_auto_logout)
		etTicketLimit = view?.findViewById(R.id.et_ticket_limit)
		spTicketFacility = view?.findViewById(R.id.sp_ticket_facility)
		imgBur30762dPairingCode = view?.findViewById(R.id.img_bur30762d_pairing_code)
		imgR30PairingCode = view?.findViewById(R.id.img_r30_pairing_code)
		btnEnableEditing = view?.findViewById(R.id.btn_enable_editing)
		btnLogout = view?.findViewById(R.id.btn_user_logout)
		tvVersion = view?.findViewById(R.id.tv_settings_version)

		tvOrganization?.text = preferences.organizationName
		tvApiUrl?.text = preferences.organizationApiUrl
		// With terminal number 12 and name "Front" this gives "#12 - Front"; with an empty name it
		// gives "#12".
		tvTerminal?.text = StringBuilder()
			.append("#")
			.append(preferences.terminalNumber)
			.apply {
				if (!preferences.terminalName.isEmpty()) {
					append(" - ")
					append(preferences.terminalName)
				}
			}
			.toString()
		tvUser?.text = preferences.username
		// The switches are set before setUpListeners attaches their listeners, so these initial
		// values do not trigger preference writes.
		swShowAlerts?.isChecked = preferences.showAlerts
		swShowSaleComments?.isChecked = preferences.showSaleComments
		swCheckOutMode?.isChecked = preferences.checkOutMode
		swAutoProcess?.isChecked = preferences.autoProcess

		val autoDismissItems = listOf(AutoDismissOptions.TWO_SECONDS, AutoDismissOptions.FIVE_SECONDS, AutoDismissOptions.TEN_SECONDS, AutoDismissOptions.NEVER)
		ArrayAdapter(requireContext(), R.layout.spinner_item, autoDismissItems).also { adapter ->
			adapter.setDropDownViewResource(R.layout.spinner_dropdown_item)
			spAutoDismiss?.adapter = adapter
			// The selection is found by string equality with the stored option. The spinner
			// delivers its selection callback after layout, so the listener added later writes
			// this value back to preferences.
			spAutoDismiss?.setSelection(autoDismissItems.indexOf(preferences.autoDismiss))
		}

		val autoLogoutItems = listOf(AutoLogoutOptions.FIFTEEN_MINUTES, AutoLogoutOptions.THIRTY_MINUTES, AutoLogoutOptions.SIXTY_MINUTES, AutoLogoutOptions.NEVER)
		ArrayAdapter(requireContext(), R.layout.spinner_item, autoLogoutItems).also { adapter ->
			adapter.setDropDownViewResource(R.layout.spinner_dropdown_item)
			spAutoLogout?.adapter = adapter
			spAutoLogout?.setSelection(autoLogoutItems.indexOf(preferences.autoLogout))
		}

		etTicketLimit?.setText(preferences.ticketLimit.toString())

		// Both pairing QR bitmaps are built from constants in Codes, with 100 passed as the size
		// argument.
		val bur30762dQrCodeBitmap = Utils.generateQrCodeBitmap(Codes.Bur30762DPairingCode, 100)
		imgBur30762dPairingCode?.setImageBitmap(bur30762dQrCodeBitmap)

		val r30QrCodeBitmap = Utils.generateQrCodeBitmap(Codes.R30PairingCode, 100)
		imgR30PairingCode?.setImageBitmap(r30QrCodeBitmap)

		tvVersion?.text = StringBuilder()
			.append("Version ")
			.append(activity?.packageManager?.getPackageInfo(requireContext().packageName, PackageManager.GET_ACTIVITIES)?.versionName)
			.toString()
	}

	private fun setUpListeners() {
		swShowAlerts?.setOnCheckedChangeListener { _, isChecked ->
			preferences.showAlerts = isChecked
		}

		swShowSaleComments?.setOnCheckedChangeListener { _, isChecked ->
			preferences.showSaleComments = isChecked
		}

		swCheckOutMode?.setOnCheckedChangeListener { _, isChecked ->
			preferences.checkOutMode = isChecked
		}

		swAutoProcess?.setOnCheckedChangeListener { _, isChecked ->
			preferences.autoProcess = isChecked
		}

		spAutoDismiss?.onItemSelectedListener = object: AdapterView.OnItemSelectedListener {

			override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
				// The adapter item is cast to String; if the adapter is missing, the stored value
				// falls back to NEVER.
				preferences.autoDismiss = spAutoDismiss?.adapter?.getItem(position) as String? ?: AutoDismissOptions.NEVER
			}

			override fun onNothingSelected(parent: AdapterView<*>?) {
				/* Unused */
			}
		}

		spAutoLogout?.onItemSelectedListener = object: AdapterView.OnItemSelectedListener {

			override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
				preferences.autoLogout = spAutoLogout?.adapter?.getItem(position) as String? ?: AutoLogoutOptions.NEVER
			}

			override fun onNothingSelected(parent: AdapterView<*>?) {
				/* Unused */
			}
		}

		// The limit is saved only when the field loses focus, so a value still being typed is not
		// yet in preferences.
		etTicketLimit?.setOnFocusChangeListener { _, focused ->
			if (!focused) {
				// Leading zeros are stripped: "007" becomes "7", while "000" or "" becomes empty
				// and falls back to the default.
				val adjustedText = etTicketLimit?.text.toString().trimStart('0')
				if (adjustedText.isEmpty()) {
					etTicketLimit?.setText(Defaults.TICKET_LIMIT.toString())
					preferences.ticketLimit = Defaults.TICKET_LIMIT
				} else {
					etTicketLimit?.setText(adjustedText)
					preferences.ticketLimit = adjustedText.toInt()
				}
			}
		}

		spTicketFacility?.onItemSelectedListener = object: AdapterView.OnItemSelectedListener {

			override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
				// Position 0 is "(Any facility)", which matches no facility description, so
				// facility is null and the terminal's facility ID is cleared.
				val selectedFacility = spTicketFacility?.adapter?.getItem(position)
				val facility = facilities.find { it.description == selectedFacility }
				// The selection set by getExpressTerminal passes the terminal's own facility, so
				// the IDs match and dirty stays false until the user picks something else.
				if (expressTerminal?.ticketFacilityId != facility?.facilityId) {
					dirty = true
				}
				expressTerminal?.ticketFacilityId = facility?.facilityId

			}

			override fun onNothingSelected(parent: AdapterView<*>?) {
				/* Unused */
			}
		}

		btnEnableEditing?.setOnClickListener {
			// One button serves both roles; its label is swapped in toggleEditMode.
			if (editMode) {
				save()
			} else {
				enableEditing()
			}
		}

		btnLogout?.setOnClickListener {
			logout()
		}
	}

	private fun getFacilities() {
		(activity as? BaseActivity)?.showProgress()

		// Progress is shown here, and each failure path and the success path hide it on the UI
		// thread.
		ScannerApi.getFacilitiesAsync(preferences.organizationApiUrl, preferences.accessToken, object: Callback {

			override fun onFailure(call: Call, e: IOException) {
				Log.e("SettingsFragment", "Facilities request failed")

				activity?.runOnUiThread {
					(activity as? BaseActivity)?.hideProgress()
					Toast.makeText(activity, R.string.message_facilities_failed, Toast.LENGTH_LONG).show()
				}
			}

			override fun onResponse(call: Call, response: Response) {
				if (!response.isSuccessful) {
					Log.e("SettingsFragment", "Facilities request error ${response.code}: ${response.message}")

					activity?.runOnUiThread {
						(activity as? BaseActivity)?.hideProgress()
						Toast.makeText(activity, R.string.message_facilities_failed, Toast.LENGTH_LONG).show()
					}
					return
				}

				// This runs on the OkHttp callback thread, and the body is read here; malformed
				// JSON is caught below and reported with the same toast as a failed request.
				val responseBody = response.body?.string()

				val gson = GsonBuilder().create()
				try {
					gson.fromJson(responseBody, Array<Facility>::class.java).also {
						// A new view of the same fragment loads them again.
						facilities.clear()
						facilities.addAll(it.toMutableList())
						// Sorting by description fixes the spinner order built later in
						// getExpressTerminal.
						facilities.sortBy { f -> f.description }
					}
				} catch (e: Exception) {
					Log.e("SettingsFragment", "JSON serialization error: ${e.message}")

					activity?.runOnUiThread {
						(activity as? BaseActivity)?.hideProgress()
						Toast.makeText(activity, R.string.message_facilities_failed, Toast.LENGTH_LONG).show()
					}
					return
				}

				// The terminal is fetched only after facilities are loaded, because its facility
				// ID is shown by looking up the matching description. It shows progress, so it
				// starts on the UI thread.
				activity?.runOnUiThread {
					getExpressTerminal()
					(activity as? BaseActivity)?.hideProgress()
				}
			}
		})
	}

	private fun getExpressTerminal() {
		(activity as? BaseActivity)?.showProgress()

		// The record is looked up by the terminal number stored in preferences.
		ScannerApi.getExpressTerminalSettingsByTerminalAsync(preferences.organizationApiUrl, preferences.accessToken, preferences.terminalNumber, object: Callback {

			override fun onFailure(call: Call, e: IOException) {
				Log.e("SettingsFragment", "Express Terminal request failed")

				activity?.runOnUiThread {
					(activity as? BaseActivity)?.hideProgress()
					Toast.makeText(activity, R.string.message_express_terminal_failed, Toast.LENGTH_LONG).show()
				}
			}

			override fun onResponse(call: Call, response: Response) {
				if (!response.isSuccessful) {
					Log.e("SettingsFragment", "Express Terminal request error ${response.code}: ${response.message}")

					activity?.runOnUiThread {
						(activity as? BaseActivity)?.hideProgress()
						Toast.makeText(activity, R.string.message_express_terminal_failed, Toast.LENGTH_LONG).show()
					}
					return
				}

				val responseBody = response.body?.string()

				val gson = GsonBuilder().create()
				try {
					// Assigned on the callback thread and read later on the UI thread, both in
					// this method's UI block and in onStop.
					expressTerminal = gson.fromJson(responseBody, ExpressTerminal::class.java)
				} catch (e: Exception) {
					Log.e("SettingsFragment", "JSON serialization error: ${e.message}")

					activity?.runOnUiThread {
						(activity as? BaseActivity)?.hideProgress()
						Toast.makeText(activity, R.string.message_express_terminal_failed, Toast.LENGTH_LONG).show()
					}
					return
				}

				activity?.runOnUiThread {
					(activity as? BaseActivity)?.hideProgress()

					// The leading "(Any facility)" entry stands for a null facility ID; null
					// descriptions become empty strings.
					val facilityDescriptions = mutableListOf("(Any facility)").apply {
						addAll(facilities.map { it.description ?: "" })
					}

					// The screen may have been left since the answer was posted.
					ArrayAdapter(context ?: return@runOnUiThread, R.layout.spinner_item, facilityDescriptions).also { adapter ->
						adapter.setDropDownViewResource(R.layout.spinner_dropdown_item)
						spTicketFacility?.adapter = adapter

						val facilityId = expressTerminal?.ticketFacilityId
						if (facilityId != null) {
							// With facility ID 7 described as "North" at sorted index 2, the list
							// index is 3, because "(Any facility)" sits at index 0.
							val description = facilities.find { it.facilityId == facilityId }?.description ?: ""
							spTicketFacility?.setSelection(facilityDescriptions.indexOf(description))
						} else {
							spTicketFacility?.setSelection(0)
						}
					}
				}
			}
		})
	}

	private fun updateExpressTerminal() {
		// Called only from onStop inside its non-null check on expressTerminal. No progress is
		// shown; failures show a toast if an activity is still attached, and success is only
		// logged.
		ScannerApi.updateExpressTerminalSettingsAsync(preferences.organizationApiUrl, preferences.accessToken,
			expressTerminal!!, object: Callback {

			override fun onFailure(call: Call, e: IOException) {
				Log.e("SettingsFragment", "Express Terminal update request failed")

				activity?.runOnUiThread {
					Toast.makeText(activity, R.string.message_express_terminal_save_failed, Toast.LENGTH_LONG).show()
				}
			}

			override fun onResponse(call: Call, response: Response) {
				if (!response.isSuccessful) {
					Log.e("SettingsFragment", "Express Terminal update request error ${response.code}: ${response.message}")

					activity?.runOnUiThread {
						Toast.makeText(activity, R.string.message_express_terminal_save_failed, Toast.LENGTH_LONG).show()
					}
					return
				}

				Log.i("SettingsFragment", "Express Terminal successfully updated")
			}
		})
	}

	/**
	 * Locked fields are disabled and drawn at half opacity.
	 */
	private fun disableFields(disable: Boolean) {
		swShowAlerts?.isEnabled = !disable
		swShowAlerts?.alpha = if (disable) 0.5F else 1F
		swShowSaleComments?.isEnabled = !disable
		swShowSaleComments?.alpha = if (disable) 0.5F else 1F
		swCheckOutMode?.isEnabled = !disable
		swCheckOutMode?.alpha = if (disable) 0.5F else 1F
		swAutoProcess?.isEnabled = !disable
		swAutoProcess?.alpha = if (disable) 0.5F else 1F
		spAutoDismiss?.isEnabled = !disable
		spAutoDismiss?.alpha = if (disable) 0.5F else 1F
		spAutoLogout?.isEnabled = !disable
		spAutoLogout?.alpha = if (disable) 0.5F else 1F
		etTicketLimit?.isEnabled = !disable
		etTicketLimit?.alpha = if (disable) 0.5F else 1F
		// The facility spinner is always locked when disabling, but it is unlocked only once a
		// terminal record has loaded, since picks made without one would not be stored.
		if (disable || expressTerminal != null) {
			spTicketFacility?.isEnabled = !disable
			spTicketFacility?.alpha = if (disable) 0.5F else 1F
		}
	}

	/**
	 * Only changes UI state and the flag. Settings are written by the listeners, not here.
	 */
	internal fun toggleEditMode(on: Boolean) {
		disableFields(!on)

		btnEnableEditing?.text = if (on) resources.getString(R.string.button_save) else resources.getString(R.string.button_enable_editing)

		editMode = on
	}

	private fun enableEditing() {
		// The trimmed PIN is compared with the organization PIN. A wrong PIN shows a toast and
		// leaves edit mode off, and the dialog closes in both cases.
		val dialogBuilder = AlertDialog.Builder(activity, R.style.AlertDialogTheme)

		val view = layoutInflater.inflate(R.layout.dialog_pin, null)
		dialogBuilder.setView(view)

		dialogBuilder.setPositiveButton(resources.getString(R.string.button_continue)) { dialog, _ ->
			val pin = view.findViewById<EditText>(R.id.et_pin).text.toString().trim()
			if (pin == preferences.organizationPin) {
				toggleEditMode(true)
			} else {
				Toast.makeText(activity, R.string.text_pin_invalid, Toast.LENGTH_LONG).show()
			}
			dialog?.dismiss()
		}

		dialogBuilder.show()
	}

	private fun save() {
		// Saving only locks the fields again, because every change was already written by its
		// listener. The facility change waits for onStop.
		toggleEditMode(false)
	}

	private fun logout() {
		(activity as SettingsListener).onUserLogout()
	}

	/**
	 * Implemented by the host activity, which handles logout through onUserLogout.
	 */
	interface SettingsListener {
		fun onUserLogout()
	}
}
