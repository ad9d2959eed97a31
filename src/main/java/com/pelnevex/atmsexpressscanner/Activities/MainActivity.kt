package com.pelnevex.atmsexpressscanner.Activities

import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.media.MediaPlayer
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.navigation.findNavController
import androidx.navigation.ui.setupWithNavController

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.GsonBuilder
import com.pelnevex.atmsexpressscanner.Api.ScannerApi
import com.pelnevex.atmsexpressscanner.Constants.ScanTypes
import com.pelnevex.atmsexpressscanner.Fragments.ContactLookupFragment
import com.pelnevex.atmsexpressscanner.Fragments.MembershipFragment
import com.pelnevex.atmsexpressscanner.Fragments.ScanFragment
import com.pelnevex.atmsexpressscanner.Fragments.ScanResultDialogFragment
import com.pelnevex.atmsexpressscanner.Fragments.SearchFragment
import com.pelnevex.atmsexpressscanner.Fragments.SettingsFragment
import com.pelnevex.atmsexpressscanner.Helpers.PreferenceHelper
import com.pelnevex.atmsexpressscanner.Models.Contact
import com.pelnevex.atmsexpressscanner.Models.Sale
import com.pelnevex.atmsexpressscanner.Models.ScanItem
import com.pelnevex.atmsexpressscanner.R

import java.io.IOException
import java.io.Serializable

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Hosts the bottom navigation and acts as the listener for the scan, settings, membership, result
 * dialog and contact lookup fragments. It turns hardware scanner keystrokes into scan values and
 * reports each result with a dialog and a sound.
 */
class MainActivity : AuthenticatedActivity(), SettingsFragment.SettingsListener, ScanFragment.ScanListener, MembershipFragment.MembershipListener, ScanResultDialogFragment.ScanResultDialogListener, ContactLookupFragment.ContactLookupListener {

    private lateinit var preferences: PreferenceHelper
    /**
     * Characters received from the hardware scanner since the last Enter.
     */
    private var externalScanValue: String = ""
    /**
     * Set when a validation starts; while true, hardware key input is ignored.
     */
    var isScanning = false

    /**
     * Initialized only in sandbox mode by setupCustomLabel; reading it otherwise throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var customLabel: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Get the root content view
        val rootView: View = window.decorView.findViewById(android.R.id.content)

        // Only top padding is applied, for the status bar area. The insets are returned unconsumed
        // so child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(rootView) { view, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            view.setPadding(0, systemBars.top, 0, 0) // Add space under the top bar

            view.setBackgroundColor(ContextCompat.getColor(this, R.color.darkest_blue))
            insets
        }

        // If portrait only, lock the view
        if (resources.getBoolean(R.bool.portrait_only)) {
            // Locked after setContentView, which may recreate the activity on first launch when
            // the device is in landscape.
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        // Get a reference to the nav view
        val navView: BottomNavigationView = findViewById(R.id.nav_view)

        // Get a reference to the main nav controller
        val navController = findNavController(R.id.nav_host_fragment)

        // Connect the navView with the nav controller
        navView.setupWithNavController(navController)

        // Get a reference to the preference helper
        preferences = PreferenceHelper(this)

        // Writes to standard output, which Android routes to logcat.
        println("preferences.getSandboxMode()")
        println(preferences.sandboxMode)
        // If sandbox mode is enabled, change the color of the nav view and add a custom label horizontally centered
        if (preferences.sandboxMode) {
            // Set the color of the nav view to the sandbox mode color
            navView.setBackgroundColor(Color.parseColor("#FF5722"))

            setupCustomLabel()

            // Add some space so that the text is not hidden
            adjustNavHostTopMargin(52)
        } else {
            // Reset the color of the nav view
            navView.setBackgroundColor(ContextCompat.getColor(this, R.color.darker_blue))
        }

        // Create the sound players for valid and invalid scans
        validSoundPlayer = MediaPlayer.create(this, R.raw.valid)
        invalidSoundPlayer = MediaPlayer.create(this, R.raw.invalid)
    }

    override fun onDestroy() {
        super.onDestroy()

        // The players are created again with the next activity.
        validSoundPlayer?.release()
        invalidSoundPlayer?.release()
        validSoundPlayer = null
        invalidSoundPlayer = null
    }

    /**
     * Every key event is consumed (true is returned on all paths), so a hardware scanner's
     * keystrokes never reach focused views as normal input. Characters are buffered in
     * externalScanValue until Enter submits them.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only listen for events from Bluetooth scanners
        if (bluetoothScannerConnected()) {
            // Gather events from an external keyboard
            if (event.device == null || !event.device.isVirtual) {
                // Prevent multiple scans from being sent
                if (!isScanning) {
                    // Check the event action
                    if (event.action == KeyEvent.ACTION_DOWN) {
                        // Check if the key pressed is Enter (validate scan)
                        if (event.keyCode == KeyEvent.KEYCODE_ENTER) {
                            // Validate scan
                            onValidate(externalScanValue)

                            // Reset scan value
                            externalScanValue = ""
                            // An Enter with nothing buffered still calls onValidate with an empty
                            // string.
                            return true
                        }

                        // Build the external scan value string using the incoming characters
                        val pressedKey = event.unicodeChar

                        // Only add printable characters
                        if (event.isPrintingKey || event.keyCode == KeyEvent.KEYCODE_SPACE) {
                            // Get the correct character (using the shift modifier)
                            val pressedChar = if (event.isShiftPressed) event.keyCharacterMap.get(event.keyCode, KeyEvent.META_SHIFT_ON) else pressedKey

                            // Append the character to the scan value
                            externalScanValue += pressedChar.toChar()
                        }
                    }

                    // While a scan is in flight (isScanning true), hardware key events, including
                    // ACTION_UP events, are returned here without calling super, so input typed
                    // during that time is dropped rather than buffered.
                    return true
                }
            }
        }

        // Let the default handling run, but always consume the event
        super.dispatchKeyEvent(event)
        return true
    }

    /**
     * The cast requires nav_host_fragment's parent to be a RelativeLayout, otherwise a
     * ClassCastException is thrown. Reassigning layoutParams requests a new layout.
     */
    fun adjustNavHostTopMargin(offsetDp: Int) {
        // Get the layout parameters of the NavHostFragment
        val layoutParams = findViewById<View>(R.id.nav_host_fragment).layoutParams as RelativeLayout.LayoutParams
        // Set the new top margin
        val offsetPx = dpToPx(offsetDp)
        layoutParams.topMargin = offsetPx
        // Apply the changes
        findViewById<View>(R.id.nav_host_fragment).layoutParams = layoutParams
    }

    /**
     * android.R.id.content is a FrameLayout, hence FrameLayout params. addContentView stacks the
     * label on top of the existing layout instead of inside it.
     */
    private fun setupCustomLabel() {
        // Create and configure the TextView programmatically
        customLabel = TextView(this).apply {
            text = "Sandbox Mode"
            setTextColor(Color.WHITE)
            textSize = 18f
            setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD))  // Set the font to bold
            textAlignment = TextView.TEXT_ALIGNMENT_CENTER
        }

        // Create FrameLayout.LayoutParams to center the label horizontally at the top
        val params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            // Places the label at the top center, above the nav host, which is shifted down by
            // adjustNavHostTopMargin.
            gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL // Center the TextView horizontally
            topMargin = dpToPx(12)  // Set a top margin
        }

        // Add the TextView to the content view with the layout parameters
        addContentView(customLabel, params)
    }

    /**
     * Truncates toward zero. At density 2.75, 52dp gives 143px and 12dp gives 33px.
     */
    private fun dpToPx(dp: Int): Int {
        val density = resources.displayMetrics.density
        return (dp * density).toInt()
    }

    /**
     * Any non-zero keyboard configuration counts here, so any attached hardware keyboard, not only
     * a Bluetooth scanner, routes input into the scan buffer.
     */
    private fun bluetoothScannerConnected() : Boolean {
        // Check if there is a bluetooth scanner connected
        return resources.configuration.keyboard != Configuration.KEYBOARD_NOKEYS
    }

    /**
     * MediaPlayer.create returns null when the resource cannot be prepared, so playback is called
     * null-safely.
     */
    private var validSoundPlayer: MediaPlayer? = null
    private var invalidSoundPlayer: MediaPlayer? = null

    private fun showValidScanResult(value: String, message: String, scanItem: ScanItem? = null) {
        // Display the scan result dialog
        ScanResultDialogFragment.newInstance(
            value = value,
            valid = true,
            message = message,
            scanItem = scanItem
        ).show(supportFragmentManager, "ScanFragment")

        // Play sound
        validSoundPlayer?.start()
    }

    private fun showInvalidScanResult(value: String, message: String, scanItem: ScanItem? = null) {
        // Display the scan result dialog
        ScanResultDialogFragment.newInstance(
            value = value,
            valid = false,
            message = message,
            scanItem = scanItem
        ).show(supportFragmentManager, "ScanFragment")

        // Play sound
        invalidSoundPlayer?.start()
    }

    /**
     * The app first returns to navigation_scan so the following action is resolved from that
     * destination.
     */
    private fun showSale(sale: Sale)
    {
        // Get a reference to the nav controller
        val navController = findNavController(R.id.nav_host_fragment)

        // Return to the scan fragment
        navController.navigate(R.id.navigation_scan)

        // Navigate to the selected sale view
        val bundle = Bundle()
        bundle.putSerializable(SearchFragment.KEY_SALE, sale)
        navController.navigate(R.id.action_scan_to_search, bundle)
    }

    private fun showSales(sales: List<Sale>)
    {
        // Get a reference to the nav controller
        val navController = findNavController(R.id.nav_host_fragment)

        // Return to the scan fragment
        navController.navigate(R.id.navigation_scan)

        // Navigate to the sale list
        val bundle = Bundle()
        // The list from onViewContactSales is built by mutableListOf, whose ArrayList
        // implementation is Serializable.
        bundle.putSerializable(SearchFragment.KEY_SALES, sales as Serializable)
        navController.navigate(R.id.action_lookup_to_search, bundle)
    }

    private fun showContact(contact: Contact)
    {
        // Get a reference to the nav controller
        val navController = findNavController(R.id.nav_host_fragment)

        // Return to the scan fragment
        navController.navigate(R.id.navigation_scan)

        // Navigate to the object view
        val bundle = Bundle()
        bundle.putSerializable(ContactLookupFragment.KEY_CONTACT, contact)
        navController.navigate(R.id.action_scan_to_lookup, bundle)
    }

    private fun showMembership(scannedMembership: ScanItem)
    {
        // Get a reference to the nav controller
        val navController = findNavController(R.id.nav_host_fragment)

        // Clear the back stack
        navController.popBackStack()

        // Return to the scan fragment
        navController.navigate(R.id.navigation_scan)

        // Navigate to the membership activation
        val bundle = Bundle()
        bundle.putSerializable(MembershipFragment.KEY_SCANNED_MEMBERSHIP, scannedMembership)
        navController.navigate(R.id.action_scan_to_membership, bundle)
    }

    override fun onValidate(value: String) {
        // Blocks further hardware scanner input until something clears the flag.
        isScanning = true

        // Show the progress picker
        showProgress()

        // Validate the scan value
        ScannerApi.validateScanAsync(preferences.organizationApiUrl, preferences.accessToken, value, preferences.terminalNumber, preferences.shiftId, preferences.username, object: Callback {
            // Network failure: shown as an invalid scan with a connection message and the invalid
            // sound.
            override fun onFailure(call: Call, e: IOException) {
                Log.e("MainActivity", "Scan value validate request failed")
                runOnUiThread {
                    // Hide the progress wheel
                    hideProgress()

                    // Display an alert
                    showInvalidScanResult(
                        value = value,
                        message = "Unable to connect to API."
                    )
                }
            }
            // OkHttp delivers this callback on a background thread. Every view or dialog call is
            // posted with runOnUiThread, and posts run in order, so the progress wheel is hidden
            // before any result dialog appears.
            override fun onResponse(call: Call, response: Response) {
                runOnUiThread{
                    // Hide the progress wheel
                    hideProgress()
                }

                if (!response.isSuccessful) {
                    Log.e("ScanFragment", "Scan value validate request error " + response.code.toString() + ": " + response.message)
                    runOnUiThread {
                        showInvalidScanResult(
                            value = value,
                            message = "Failed to validate scan value."
                        )
                    }
                    return
                }

                // Get the response body
                val body = response.body?.string()

                // Create a JSON object builder
                val gsonBuilder = GsonBuilder()

                // Deserialize the object using the builder
                val gson = gsonBuilder.create()
                // Any Gson error is logged and mapped to null, so malformed JSON is reported as
                // "Item not found."
                val scanItem = try {
                    gson.fromJson(body, ScanItem::class.java)
                }
                catch (e: Exception) {
                    // Log the error
                    Log.e("ScanFragment", "JSON serialization error: " + e.message)

                    // Return null
                    null
                }

                // Branch order matters: the unknown-type checks run first, then an empty scanType
                // or an "Exception:" text. A null scanType passes both checks and ends in the
                // final else as an invalid result.
                if (scanItem == null || scanItem.scanType == ScanTypes.Unknown || scanItem.validationText?.contains("Unknown Scan Type") == true) {
                    // Display an alert
                    runOnUiThread {
                        // Display the error
                        showInvalidScanResult(
                            value = value,
                            message = "Item not found."
                        )
                    }
                }
                else if (scanItem.scanType?.isEmpty() == true || scanItem.validationText?.contains("Exception:") == true) {
                    // Display an alert
                    runOnUiThread {
                        // Display the error
                        showInvalidScanResult(
                            value = value,
                            message = "An unexpected error occurred."
                        )
                    }
                }
                else {
                    // If the user admits a single ticket, group ticket, merchandise, or prepaid ticket; and the scanner is in auto mode, send a process request
                    if (scanItem.scanType == ScanTypes.SingleTicket || scanItem.scanType == ScanTypes.GroupTicket || scanItem.scanType == ScanTypes.PrepaidTicket || scanItem.scanType == ScanTypes.Merchandise) {
                        runOnUiThread{
                            // isValid is nullable. When it is null, neither branch runs, so no
                            // dialog and no sound follow, although the progress wheel is already
                            // hidden.
                            if (scanItem.isValid == true) {
                                // Check if auto redeem is enabled
                                if (preferences.autoProcess && scanItem.scanProcessed == false) {
                                    // Process the scan request
                                    onProcess(scanItem = scanItem)
                                } else {
                                    // Display a success message
                                    showValidScanResult(
                                        value = value,
                                        message = scanItem.validationText ?: "",
                                        scanItem = scanItem
                                    )
                                }
                            } else if (scanItem.isValid == false) {
                                // Display the error
                                showInvalidScanResult(
                                    value = value,
                                    message = scanItem.validationText ?: "",
                                    scanItem = scanItem
                                )
                            }
                        }
                    }
                    // If the user admits an ATMS+ member or external member; activate the membership
                    else if (scanItem.scanType == ScanTypes.AtmsMember || scanItem.scanType == ScanTypes.ExternalMember) {
                        // Unlike other types, an invalid membership shows its text without
                        // attaching the scan item to the dialog.
                        runOnUiThread{
                            if (scanItem.isValid == true) {
                                // Display the membership activation view
                                showMembership(scannedMembership = scanItem)
                            }
                            else if (scanItem.isValid == false) {
                                // Display the error
                                showInvalidScanResult(
                                    value = value,
                                    message = scanItem.validationText ?: ""
                                )
                            }
                        }
                    }
                    else if (scanItem.scanType == ScanTypes.Voucher) {
                        runOnUiThread {
                            if (scanItem.isValid == true) {
                                // Display a success message
                                showValidScanResult(
                                    value = value,
                                    message = scanItem.validationText ?: "",
                                    scanItem = scanItem
                                )
                            } else if (scanItem.isValid == false) {
                                // Display the error
                                showInvalidScanResult(
                                    value = value,
                                    message = scanItem.validationText ?: "",
                                    scanItem = scanItem
                                )
                            }
                        }
                    }
                    else if (scanItem.scanType == ScanTypes.Pass) {
                        // Display the scan info
                        runOnUiThread{
                            if (scanItem.isValid == true) {
                                // Display a success message
                                showValidScanResult(
                                    value = value,
                                    message = scanItem.validationText ?: "",
                                    scanItem = scanItem
                                )
                            }
                            else if (scanItem.isValid == false){
                                // Display the error
                                showInvalidScanResult(
                                    value = value,
                                    message = scanItem.validationText ?: "",
                                    scanItem = scanItem
                                )
                            }
                        }
                    }
                    else {
                        // Any other scan type is reported as invalid with the API's text.
                        runOnUiThread {
                            showInvalidScanResult(
                                value = value,
                                message = scanItem.validationText ?: "",
                                scanItem = scanItem
                            )
                        }
                    }
                }
            }
        })
    }

    /**
     * Reached from onValidate on the UI thread when auto process is on, and from the listener
     * interface.
     */
    override fun onProcess(scanItem: ScanItem) {
        // Show the progress wheel
        showProgress()

        // Process the scan request
        ScannerApi.processScanAsync(preferences.organizationApiUrl, preferences.accessToken, scanItem, object: Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e("MainActivity", "Scan value process request failed")
                runOnUiThread {
                    // Hide the progress wheel
                    hideProgress()

                    // Display an alert
                    showInvalidScanResult(
                        value = "",
                        message = "Unable to connect to API."
                    )
                }
            }
            override fun onResponse(call: Call, response: Response) {
                runOnUiThread {
                    // Hide the progress wheel
                    hideProgress()
                }

                if (!response.isSuccessful) {
                    Log.e("ScanFragment", "Scan value process request error " + response.code.toString() + ": " + response.message)
                    runOnUiThread {
                        showInvalidScanResult(
                            value = "",
                            message = "Failed to process scan item."
                        )
                    }
                    return
                }

                // Get the response body
                val body = response.body?.string()

                // Create a JSON object builder
                val gsonBuilder = GsonBuilder()

                // Deserialize the object using the builder
                val gson = gsonBuilder.create()
                // A null body or parse error yields null and is reported as "Item not found."
                val scanItem = try {
                    gson.fromJson(body, ScanItem::class.java)
                } catch (e: Exception) {
                    // Log the error
                    Log.e("ScanFragment", "JSON serialization error: " + e.message)

                    // Return null
                    null
                }

                if (scanItem == null) {
                    // Display an alert
                    runOnUiThread {
                        // Display the error
                        showInvalidScanResult(
                            value = "",
                            message = "Item not found."
                        )
                    }
                } else {
                    runOnUiThread {
                        // Display a success message or invalid message
                        if (scanItem.scanProcessed == true) {
                            // Display a success message
                            var message = scanItem.validationText ?: ""
                            // For members, the message gets a blank line, then one line per
                            // requested price, e.g. "2 x Adult General". A null or zero
                            // quantityRequest is skipped.
                            if (scanItem.scanType == ScanTypes.AtmsMember) {
                                message += "\n"
                                scanItem.expressItemPrices?.let {
                                    for (item in it) {
                                        if ((item.quantityRequest ?: 0) > 0) {
                                            message += "\n" + item.quantityRequest + " x " + item.rateDescription + " " + item.categoryDescription
                                        }
                                    }
                                }
                            }
                            // The displayed value is rebuilt from the prefix and value the API
                            // returned.
                            showValidScanResult(
                                value = scanItem.scanPrefix + scanItem.scannedValue,
                                message = message,
                                scanItem = scanItem
                            )
                        } else if (scanItem.scanProcessed == false) {
                            // Display the error
                            showInvalidScanResult(
                                value = scanItem.scanPrefix + scanItem.scannedValue,
                                message = scanItem.validationText ?: "",
                                scanItem = scanItem
                            )
                        }
                    }
                }
            }
        })
    }

    /**
     * This runs on a plain Thread with blocking calls, one value at a time: all validations first,
     * then processing. Both lists are touched only by this thread.
     */
    override fun onValidateProcessMultiple(values: List<String>, forceRedeem: Boolean, onCompleted: () -> Unit) {
        // Show the progress wheel
        showProgress()

        // Create two lists: one for validated items, one for processed items
        val validatedScanItems = mutableListOf<ScanItem>()
        val processedScanItems = mutableListOf<ScanItem>()

        Thread {
            // Create a JSON object builder
            val gsonBuilder = GsonBuilder()

            // Deserialize the object using the builder
            val gson = gsonBuilder.create()

            // Send each item to the API for validation
            for (scanValue in values) {
                try {
                    val response = ScannerApi.validateScan(
                        preferences.organizationApiUrl, preferences.accessToken, scanValue,
                        preferences.terminalNumber, preferences.shiftId, preferences.username)

                    // Non-2xx responses are skipped silently (and closed below). Only exceptions are
                    // logged.
                    if (response.isSuccessful) {
                        // Get the response body
                        val body = response.body?.string()

                        // Deserialize the object using the builder
                        val scanItem = try {
                            gson.fromJson(body, ScanItem::class.java)
                        } catch (e: Exception) {
                            // Log the error
                            Log.e("MainActivity", "JSON serialization error: " + e.message)

                            // Return null
                            null
                        }

                        // Add the item
                        if (scanItem != null && (scanItem.isValid == true || forceRedeem)) {
                            // With forceRedeem set, items the API marked invalid are still sent
                            // for processing. A failed request or unparseable body only logs and
                            // skips that value.
                            validatedScanItems.add(scanItem)
                        }
                    }
                    response.close()
                } catch (e: Exception) {
                    Log.e(
                        "MainActivity", "Scan value " + scanValue + " validate request failed: " +
                                e.message)
                }
            }

            // Now, send the valid scan items to the API for processing
            for (scanItem in validatedScanItems) {
                // Add the redemption bool
                scanItem.forceRedemption = forceRedeem

                // If the item is already processed, add it to the list
                if (scanItem.scanProcessed == true) {
                    // Items the API already reports as processed are counted without a second
                    // process request.
                    processedScanItems.add(scanItem)
                }
                else {
                    try {
                        val response = ScannerApi.processScan(
                            preferences.organizationApiUrl, preferences.accessToken, scanItem)

                        // Only results whose scanProcessed is true are counted. Others are dropped
                        // without a message.
                        if (response.isSuccessful) {
                            // Get the response body
                            val body = response.body?.string()

                            // Deserialize the object using the builder
                            val result = try {
                                gson.fromJson(body, ScanItem::class.java)
                            } catch (e: Exception) {
                                // Log the error
                                Log.e("MainActivity", "JSON serialization error: " + e.message)

                                // Return null
                                null
                            }

                            // Add the item if successful
                            if (result?.scanProcessed == true) {
                                processedScanItems.add(result)
                            }
                        }
                        response.close()
                    } catch (e: Exception) {
                        Log.e(
                            "MainActivity", "Scan value " + scanItem.scanPrefix + scanItem.scannedValue +
                                    " process request failed: " + e.message)
                    }
                }
            }

            // We've now received the responses, process the result
            val resultMessage = "${processedScanItems.size}/${values.size} items processed"

            // Display an alert
            if (processedScanItems.size > 0) {
                var details = ""

                for (item in processedScanItems) {
                    // A null validationText is rendered as the text "null" by the string template.
                    details += "${item.validationText}\n\n"
                }

                runOnUiThread {
                    showValidScanResult(
                        value = resultMessage,
                        message = details
                    )
                }
            } else {
                runOnUiThread {
                    showInvalidScanResult(
                        value = resultMessage,
                        message = "Failed to process scan items."
                    )
                }
            }

            runOnUiThread {
                // The caller reloads its lists and views, so it is called back on the UI thread
                // too, before the progress wheel is hidden.
                onCompleted()

                // Hide the progress wheel
                hideProgress()
            }
        }.start()
    }

    override fun onViewSale(saleKey: Int) {
        // Request the sale data
        ScannerApi.getSaleByIdAsync(preferences.organizationApiUrl, preferences.accessToken, saleKey.toString(), object: Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e("MainActivity", "Sale request failed")
                runOnUiThread {
                    Toast.makeText(this@MainActivity, R.string.message_sale_failed, Toast.LENGTH_LONG).show()
                }
            }
            override fun onResponse(call: Call, response: Response) {
                if(!response.isSuccessful) {
                    Log.e("MainActivity", "Sale request error "+response.code.toString()+": "+response.message)
                    runOnUiThread {
                        Toast.makeText(this@MainActivity, R.string.message_sale_failed, Toast.LENGTH_LONG).show()
                    }
                    return
                }

                // Get the response body
                val body = response.body?.string()

                // Create a JSON object builder
                val gsonBuilder = GsonBuilder()

                // Deserialize the object using the builder
                val gson = gsonBuilder.create()
                val sale = try {
                    gson.fromJson(body, Sale::class.java)
                }
                catch (e: Exception) {
                    // Log the error
                    Log.e("MainActivity", "JSON serialization error: "+e.message)

                    // Return null
                    null
                }

                // A null sale, from an empty or unparseable body, produces no message at all.
                // Unlike contacts, no progress wheel is shown for sales.
                if (sale != null) {
                    // A null ticketCount counts as 0. Sales above the configured limit are refused
                    // with an alert instead of opening.
                    if ((sale.ticketCount ?: 0) > preferences.ticketLimit) {
                        // Display an alert
                        runOnUiThread {
                            // Display the error
                            showAlert(getString(R.string.message_view_sale_ticket_limit_exceeded, sale.ticketCount ?: 0))
                        }
                    }
                    else {
                        runOnUiThread {
                            // Show the sale
                            showSale(sale)
                        }
                    }
                }
            }
        })
    }

    override fun onViewContact(contactKey: Int) {
        showProgress()

        // Request the contact data
        ScannerApi.getContactByIdAsync(preferences.organizationApiUrl, preferences.accessToken, contactKey, object: Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e("MainActivity", "Contact request failed")
                runOnUiThread {
                    // The Toast must be created on the UI thread, hence its place inside
                    // runOnUiThread.
                    hideProgress()
                    Toast.makeText(this@MainActivity, R.string.message_contact_failed, Toast.LENGTH_LONG).show()
                }
            }
            override fun onResponse(call: Call, response: Response) {
                // Progress is hidden before the status check, so every outcome, including a null
                // contact, clears the wheel.
                runOnUiThread {
                    hideProgress()
                }

                if(!response.isSuccessful) {
                    Log.e("MainActivity", "Contact request error "+response.code.toString()+": "+response.message)
                    runOnUiThread {
                        Toast.makeText(this@MainActivity, R.string.message_contact_failed, Toast.LENGTH_LONG).show()
                    }
                    return
                }

                // Get the response body
                val body = response.body?.string()

                // Create a JSON object builder
                val gsonBuilder = GsonBuilder()

                // Deserialize the object using the builder
                val gson = gsonBuilder.create()
                val contact = try {
                    gson.fromJson(body, Contact::class.java)
                }
                catch (e: Exception) {
                    // Log the error
                    Log.e("MainActivity", "JSON serialization error: "+e.message)

                    // Return null
                    null
                }

                if (contact != null) {
                    runOnUiThread {
                        // Show the contact
                        showContact(contact)
                    }
                }
            }
        })
    }

    override fun onViewContactSales(contactKey: Int) {
        // Request the contact sales data
        ScannerApi.getSalesByContactAsync(preferences.organizationApiUrl, preferences.accessToken, contactKey, object: Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e("MainActivity", "Sales request failed")
                runOnUiThread {
                    Toast.makeText(this@MainActivity, R.string.message_sales_failed, Toast.LENGTH_LONG).show()
                }
            }
            override fun onResponse(call: Call, response: Response) {
                if(!response.isSuccessful) {
                    Log.e("MainActivity", "Sales request error "+response.code.toString()+": "+response.message)
                    runOnUiThread {
                        Toast.makeText(this@MainActivity, R.string.message_sales_failed, Toast.LENGTH_LONG).show()
                    }
                    return
                }

                // Get the response body
                val body = response.body?.string()

                // Create a JSON object builder
                val gsonBuilder = GsonBuilder()

                // Deserialize the object using the builder
                val gson = gsonBuilder.create()
                val sales: MutableList<Sale> = mutableListOf()

                try {
                    // Sorted with the latest eventDate first. Any parse failure, including a null
                    // body, is caught and leaves the list empty, but the sale list still opens.
                    sales.addAll(gson.fromJson(body, Array<Sale>::class.java).sortedByDescending { it.eventDate })
                }
                catch (e: Exception) {
                    // Log the error
                    Log.e("MainActivity", "JSON serialization error: "+e.message)
                }

                // Show the sale list
                runOnUiThread {
                    showSales(sales = sales)
                }
            }
        })
    }

    override fun onUserLogout() {
        // Logout is handled by the base AuthenticatedActivity.
        userLogout()
    }

    override fun onMembershipExit() {
        // Get a reference to the nav controller and go back
        val navController = findNavController(R.id.nav_host_fragment)

        // navigateUp follows the back stack built by showMembership, returning to the scan
        // destination.
        navController.navigateUp()
    }
}
