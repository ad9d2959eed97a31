package com.pelnevex.atmsexpressscanner.Api

import android.content.Context
import android.net.Uri
import com.google.gson.GsonBuilder
import com.pelnevex.atmsexpressscanner.Helpers.AccessTokenAuthenticator
import com.pelnevex.atmsexpressscanner.Helpers.PreferenceHelper
import com.pelnevex.atmsexpressscanner.Helpers.Utils
import com.pelnevex.atmsexpressscanner.Models.ContactPicture
import com.pelnevex.atmsexpressscanner.Models.ExpressTerminal
import com.pelnevex.atmsexpressscanner.Models.ScanItem
import com.pelnevex.atmsexpressscanner.R
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

/**
 * The app's one HTTP client. Registry calls go to [registryUrl] with the organization's own
 * credentials. Back-office calls go to the orgApiUrl they are given and always carry
 * "Authorization: Bearer <accessToken>", even an empty one, so that a 401 reaches
 * AccessTokenAuthenticator, which fetches a token with [getJwt] and retries. Async members enqueue
 * and call back on OkHttp's threads; the others execute and return the Response.
 */
object ScannerApi {

    private val jsonType = "application/json; charset=utf-8".toMediaType()
    private val gson = GsonBuilder().create()

    private lateinit var client: OkHttpClient
    private lateinit var preferences: PreferenceHelper

    /**
     * The organization registry's base URL, without a trailing slash. Read from
     * R.string.registry_url by init.
     */
    var registryUrl = ""

    fun init(context: Context) {
        preferences = PreferenceHelper(context)
        client = OkHttpClient.Builder()
            .authenticator(AccessTokenAuthenticator(preferences))
            .build()
        registryUrl = context.getString(R.string.registry_url).trimEnd('/')
    }

    /*
    Organization registry
     */

    /** POST {registry}/organizations/authenticate, JSON {username, password}: the Organization. */
    fun authenticateOrganizationAsync(username: String, password: String, callback: Callback) {
        val body = JSONObject().put("username", username).put("password", password)
        enqueue(Request.Builder().url("$registryUrl/organizations/authenticate").post(json(body.toString())), callback)
    }

    /** GET {registry}/organizations/token?token=: the Organization whose access code this is. */
    fun getOrganizationByToken(token: String, callback: Callback) {
        val query = Utils.jsonObjectToQueryString(JSONObject().put("token", token))
        enqueue(Request.Builder().url("$registryUrl/organizations/token?$query"), callback)
    }

    /** GET {registry}/organizations/{organizationId}, headers X-Api-Key and X-Api-Secret: the Organization. */
    fun getOrganizationByIdAsync(organizationId: Int, apiKey: String, apiSecret: String, callback: Callback) {
        enqueue(Request.Builder().url("$registryUrl/organizations/$organizationId")
            .header("X-Api-Key", apiKey)
            .header("X-Api-Secret", apiSecret), callback)
    }

    /*
    Back office: credentials
     */

    /** POST {orgApiUrl}/token, form grant_type=password, username, password: {"access_token": ...}. */
    fun getJwt(orgApiUrl: String, username: String, password: String): Response {
        val form = FormBody.Builder()
            .add("grant_type", "password")
            .add("username", username)
            .add("password", password)
            .build()
        return execute(Request.Builder().url("$orgApiUrl/token").post(form))
    }

    /** POST {orgApiUrl}/users/authenticate, JSON {username, password}: 2xx when the user may log in. */
    fun authenticateUserAsync(orgApiUrl: String, username: String, password: String, callback: Callback) {
        val body = JSONObject().put("username", username).put("password", password)
        enqueue(Request.Builder().url("$orgApiUrl/users/authenticate").post(json(body.toString())), callback)
    }

    /*
    Back office: terminals
     */

    /** GET {orgApiUrl}/terminals: [Terminal]. */
    fun getTerminalsAsync(orgApiUrl: String, accessToken: String, callback: Callback) {
        enqueue(backOffice(orgApiUrl, accessToken, "/terminals"), callback)
    }

    /** GET {orgApiUrl}/terminals/{terminalId}/expresssettings: the ExpressTerminal. */
    fun getExpressTerminalSettingsByTerminalAsync(orgApiUrl: String, accessToken: String, terminalId: Int, callback: Callback) {
        enqueue(backOffice(orgApiUrl, accessToken, "/terminals/$terminalId/expresssettings"), callback)
    }

    /** PUT {orgApiUrl}/terminals/{terminalId}/expresssettings, JSON ExpressTerminal: 2xx when stored. */
    fun updateExpressTerminalSettingsAsync(orgApiUrl: String, accessToken: String, expressTerminal: ExpressTerminal, callback: Callback) {
        enqueue(backOffice(orgApiUrl, accessToken, "/terminals/${expressTerminal.terminalId}/expresssettings")
            .put(json(gson.toJson(expressTerminal))), callback)
    }

    /** GET {orgApiUrl}/facilities: [Facility]. */
    fun getFacilitiesAsync(orgApiUrl: String, accessToken: String, callback: Callback) {
        enqueue(backOffice(orgApiUrl, accessToken, "/facilities"), callback)
    }

    /*
    Back office: scans
     */

    /** GET {orgApiUrl}/scans/validate?scanValue=&terminalId=&shiftId=&username=&checkOut=: the ScanItem. */
    fun validateScanAsync(orgApiUrl: String, accessToken: String, scanValue: String, terminalId: Int, shiftId: Int, username: String, callback: Callback) {
        enqueue(validateRequest(orgApiUrl, accessToken, scanValue, terminalId, shiftId, username), callback)
    }

    /** As validateScanAsync, run on the calling thread. */
    fun validateScan(orgApiUrl: String, accessToken: String, scanValue: String, terminalId: Int, shiftId: Int, username: String): Response {
        return execute(validateRequest(orgApiUrl, accessToken, scanValue, terminalId, shiftId, username))
    }

    /** POST {orgApiUrl}/scans/process?checkOut=, JSON ScanItem as validated: the processed ScanItem. */
    fun processScanAsync(orgApiUrl: String, accessToken: String, scanItem: ScanItem, callback: Callback) {
        enqueue(processRequest(orgApiUrl, accessToken, scanItem), callback)
    }

    /** As processScanAsync, run on the calling thread. */
    fun processScan(orgApiUrl: String, accessToken: String, scanItem: ScanItem): Response {
        return execute(processRequest(orgApiUrl, accessToken, scanItem))
    }

    /** GET {orgApiUrl}/scanlogs?scanValue=: [ScanLog]. */
    fun getScanLogsByScanValueAsync(orgApiUrl: String, accessToken: String, scanValue: String, callback: Callback) {
        enqueue(backOffice(orgApiUrl, accessToken, "/scanlogs", JSONObject().put("scanValue", scanValue)), callback)
    }

    /*
    Back office: sales and events
     */

    /** GET {orgApiUrl}/sales/{saleKey}: the Sale with its tickets and booking; 404 when there is none. */
    fun getSaleByIdAsync(orgApiUrl: String, accessToken: String, saleKey: String, callback: Callback) {
        enqueue(backOffice(orgApiUrl, accessToken, "/sales/${Uri.encode(saleKey)}"), callback)
    }

    /** GET {orgApiUrl}/sales/{saleKey}/tickets: [TicketLookup]. */
    fun getTicketsBySale(orgApiUrl: String, accessToken: String, saleKey: Int): Response {
        return execute(backOffice(orgApiUrl, accessToken, "/sales/$saleKey/tickets"))
    }

    /** GET {orgApiUrl}/contacts/{contactKey}/sales: [Sale]. */
    fun getSalesByContactAsync(orgApiUrl: String, accessToken: String, contactKey: Int, callback: Callback) {
        enqueue(backOffice(orgApiUrl, accessToken, "/contacts/$contactKey/sales"), callback)
    }

    /** As getSalesByContactAsync, run on the calling thread. */
    fun getSalesByContact(orgApiUrl: String, accessToken: String, contactKey: Int): Response {
        return execute(backOffice(orgApiUrl, accessToken, "/contacts/$contactKey/sales"))
    }

    /** GET {orgApiUrl}/itemtypes: [ItemType]. */
    fun getItemTypesAsync(orgApiUrl: String, accessToken: String, callback: Callback) {
        enqueue(backOffice(orgApiUrl, accessToken, "/itemtypes"), callback)
    }

    /** GET {orgApiUrl}/itemtypes/{itemTypeId}/items: [Item]. */
    fun getItemsByItemTypeAsync(orgApiUrl: String, accessToken: String, itemTypeId: Int, callback: Callback) {
        enqueue(backOffice(orgApiUrl, accessToken, "/itemtypes/$itemTypeId/items"), callback)
    }

    /** GET {orgApiUrl}/items/{itemId}/schedules?start=&end=: [Schedule] starting in [start, end). */
    fun getSchedulesByItemAsync(orgApiUrl: String, accessToken: String, itemId: Int, start: String, end: String, callback: Callback) {
        val query = JSONObject().put("start", start).put("end", end)
        enqueue(backOffice(orgApiUrl, accessToken, "/items/$itemId/schedules", query), callback)
    }

    /** GET {orgApiUrl}/schedules/{scheduleKey}/sales: [Sale], all of them. */
    fun getSalesByScheduleAsync(orgApiUrl: String, accessToken: String, scheduleKey: Int, callback: Callback) {
        enqueue(backOffice(orgApiUrl, accessToken, "/schedules/$scheduleKey/sales"), callback)
    }

    /** GET {orgApiUrl}/schedules/{scheduleKey}/sales?offset=&count=: [Sale], one page. */
    fun getSalesBySchedulePagedAsync(orgApiUrl: String, accessToken: String, scheduleKey: Int, offset: Int, count: Int, callback: Callback) {
        val query = JSONObject().put("offset", offset).put("count", count)
        enqueue(backOffice(orgApiUrl, accessToken, "/schedules/$scheduleKey/sales", query), callback)
    }

    /*
    Back office: contacts
     */

    /** GET {orgApiUrl}/contacts?searchType=&searchValue=: [Contact] matching by "Email" or "Phone". */
    fun contactSearchAsync(orgApiUrl: String, accessToken: String, searchType: String, searchValue: String, callback: Callback) {
        val query = JSONObject().put("searchType", searchType).put("searchValue", searchValue)
        enqueue(backOffice(orgApiUrl, accessToken, "/contacts", query), callback)
    }

    /**
     * GET {orgApiUrl}/contacts/search?searchType=&searchValue=&filterFlag=&recordCount=:
     * FilteredSearchResults of Contact (searchType 2 searches names).
     */
    fun contactSearchPagedAsync(orgApiUrl: String, accessToken: String, searchType: Int, searchValue: String, filterFlag: Int, recordCount: Int, callback: Callback) {
        val query = JSONObject()
            .put("searchType", searchType)
            .put("searchValue", searchValue)
            .put("filterFlag", filterFlag)
            .put("recordCount", recordCount)
        enqueue(backOffice(orgApiUrl, accessToken, "/contacts/search", query), callback)
    }

    /** GET {orgApiUrl}/contacts/{contactKey}: the Contact. */
    fun getContactByIdAsync(orgApiUrl: String, accessToken: String, contactKey: Int, callback: Callback) {
        enqueue(backOffice(orgApiUrl, accessToken, "/contacts/$contactKey"), callback)
    }

    /** GET {orgApiUrl}/contacts/{contactKey}/picture: the ContactPicture (Base64 picture). */
    fun getContactPictureByContactAsync(orgApiUrl: String, accessToken: String, contactKey: Int, callback: Callback) {
        enqueue(backOffice(orgApiUrl, accessToken, "/contacts/$contactKey/picture"), callback)
    }

    /** PUT {orgApiUrl}/contacts/{contactKey}/picture, JSON ContactPicture (null picture deletes): 2xx when stored. */
    fun updateContactPictureAsync(orgApiUrl: String, accessToken: String, picture: ContactPicture, callback: Callback) {
        enqueue(backOffice(orgApiUrl, accessToken, "/contacts/${picture.contactKey}/picture")
            .put(json(gson.toJson(picture))), callback)
    }

    /** GET {orgApiUrl}/contacts/{contactKey}/memberships: [Membership]. */
    fun getMembershipsByContactAsync(orgApiUrl: String, accessToken: String, contactKey: Int, callback: Callback) {
        enqueue(backOffice(orgApiUrl, accessToken, "/contacts/$contactKey/memberships"), callback)
    }

    /** GET {orgApiUrl}/contacts/{contactKey}/prepaidtickets: [PrepaidTicket]. */
    fun getPrepaidTicketsByContactAsync(orgApiUrl: String, accessToken: String, contactKey: Int, callback: Callback) {
        enqueue(backOffice(orgApiUrl, accessToken, "/contacts/$contactKey/prepaidtickets"), callback)
    }

    /*
    Requests
     */

    private fun validateRequest(orgApiUrl: String, accessToken: String, scanValue: String, terminalId: Int, shiftId: Int, username: String): Request.Builder {
        val query = JSONObject()
            .put("scanValue", scanValue)
            .put("terminalId", terminalId)
            .put("shiftId", shiftId)
            .put("username", username)
            .put("checkOut", preferences.checkOutMode)
        return backOffice(orgApiUrl, accessToken, "/scans/validate", query)
    }

    /**
     * The body is serialized here, before the call returns: callers may change the ScanItem's
     * prices straight afterwards.
     */
    private fun processRequest(orgApiUrl: String, accessToken: String, scanItem: ScanItem): Request.Builder {
        val query = JSONObject().put("checkOut", preferences.checkOutMode)
        return backOffice(orgApiUrl, accessToken, "/scans/process", query).post(json(gson.toJson(scanItem)))
    }

    /**
     * A back-office request with its bearer token; the method is GET until the caller sets another.
     */
    private fun backOffice(orgApiUrl: String, accessToken: String, path: String, query: JSONObject? = null): Request.Builder {
        val url = if (query == null) "$orgApiUrl$path" else "$orgApiUrl$path?${Utils.jsonObjectToQueryString(query)}"
        return Request.Builder().url(url).header("Authorization", "Bearer $accessToken")
    }

    private fun json(content: String): RequestBody = content.toRequestBody(jsonType)

    /**
     * Callers read the body, if at all, inside onResponse, so the response is closed once that
     * returns, whichever branch it took: an unread body would keep its connection.
     */
    private fun enqueue(request: Request.Builder, callback: Callback) {
        client.newCall(request.build()).enqueue(object : Callback by callback {
            override fun onResponse(call: Call, response: Response) = response.use { callback.onResponse(call, it) }
        })
    }

    private fun execute(request: Request.Builder): Response {
        return client.newCall(request.build()).execute()
    }
}
