/*
 * Calls ScannerApi directly against a FakeServer, checking that a 401 on a token-bearing request
 * fetches a new token, stores it and retries, that this stops after two refreshes or a refused
 * refresh, and that credential and registry calls are not retried. It also checks how validate and
 * process requests carry the scan value, the check-out mode and the item. Synchronous calls return
 * a Response; the async ones take an OkHttp Callback, which code() turns into a blocking status
 * code.
 */
package com.pelnevex.atmsexpressscanner

import com.google.gson.Gson
import com.pelnevex.atmsexpressscanner.Api.ScannerApi
import com.pelnevex.atmsexpressscanner.Models.ScanItem
import java.io.IOException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScannerApiTest {
    private val server = FakeServer()

    /** Answers 401 unless the request carries "Bearer <accepted>". */
    private fun guarded(path: String, accepted: String) = server.on("GET", path) {
        if (it.getHeader("Authorization") == "Bearer $accepted") MockResponse().setBody("[]")
        else MockResponse().setResponseCode(401)
    }

    /**
     * Completes the future with the status or with the IOException; get then blocks at most 10 s
     * and throws on failure or timeout.
     */
    private fun code(call: (Callback) -> Unit): Int {
        val code = CompletableFuture<Int>()
        call(object : Callback {
            override fun onFailure(call: Call, e: IOException) { code.completeExceptionally(e) }
            override fun onResponse(call: Call, response: Response) { code.complete(response.code) }
        })
        return code.get(10, TimeUnit.SECONDS)
    }

    // Job 11: a 401 fetches a token with the organization's credentials, stores it and retries.
    @Test
    fun expiredTokenIsRefreshedAndTheRequestRetried() {
        // signIn returns the preferences the API writes the new token to.
        val preferences = signIn(server).apply { accessToken = "expired" }
        guarded("/api/sales/5/tickets", "fresh")
        server.on("POST", "/api/token", mapOf("access_token" to "fresh"))

        val response = ScannerApi.getTicketsBySale(preferences.organizationApiUrl, preferences.accessToken, 5)

        assertEquals(200, response.code)
        // The refreshed token is stored in the preferences, not only used for the retry.
        assertEquals("fresh", preferences.accessToken)
        val tries = server.requests.filter { it.path == "/api/sales/5/tickets" }.map { it.getHeader("Authorization") }
        // Exactly two tries: the first with the old token, the retry with the fresh one.
        assertEquals(listOf("Bearer expired", "Bearer fresh"), tries)
        val tokenRequest = server.last("POST", "/api/token")!!
        // The token request is form-encoded, carries the organization's credentials and has no
        // Authorization header.
        assertNull(tokenRequest.getHeader("Authorization"))
        assertEquals("grant_type=password&username=svc&password=svc-pw", tokenRequest.body.readUtf8())
    }

    @Test
    fun retriesStopAfterTwoAndOnlyRequestsWithATokenAreRetried() {
        val preferences = signIn(server)
        guarded("/api/terminals", "never-issued")
        var issued = 0
        server.on("POST", "/api/token") { MockResponse().setBody("{\"access_token\":\"t${++issued}\"}") }
        // The path never accepts any issued token: the first request plus two retries make 3 GETs
        // and 2 token fetches.
        assertEquals(401, code { ScannerApi.getTerminalsAsync(preferences.organizationApiUrl, "", it) })
        assertEquals(3, server.count("GET", "/api/terminals"))
        assertEquals(2, server.count("POST", "/api/token"))

        // Credentials, not a token: a 401 is the answer, with no refresh.
        server.on("POST", "/api/users/authenticate", "", 401)
        // Points the registry base URL at the fake server so the organization lookup reaches it.
        ScannerApi.registryUrl = server.server.url("/registry").toString()
        server.on("GET", "/registry/organizations/1042", "", 401)
        assertEquals(401, code { ScannerApi.authenticateUserAsync(preferences.organizationApiUrl, "staff", "bad", it) })
        assertEquals(401, code { ScannerApi.getOrganizationByIdAsync(1042, "key", "wrong", it) })
        // The registry request carries the key in X-Api-Key.
        assertEquals("key", server.last("GET", "/registry/organizations/1042")!!.getHeader("X-Api-Key"))
        // Still 2, so neither 401 above fetched a token.
        assertEquals(2, server.count("POST", "/api/token"))

        // A refused refresh ends the retries.
        server.on("POST", "/api/token", "", 400)
        guarded("/api/sales/9/tickets", "never-issued")
        // A 400 from the token endpoint stops the retry after the first try.
        assertEquals(401, ScannerApi.getTicketsBySale(preferences.organizationApiUrl, "t2", 9).code)
        assertEquals(1, server.count("GET", "/api/sales/9/tickets"))
    }

    @Test
    fun validateAndProcessSendTheScanWithCheckOutMode() {
        val preferences = signIn(server).apply { checkOutMode = true }
        server.on("GET", "/api/scans/validate", "{}")
        server.on("POST", "/api/scans/process", "{}")

        // A space and an ampersand survive as one query value, so the value is encoded.
        ScannerApi.validateScan(preferences.organizationApiUrl, "tok", "T 1&2", 7, 0, "staff")
        val validate = server.last("GET", "/api/scans/validate")!!.requestUrl!!
        assertEquals("T 1&2", validate.queryParameter("scanValue"))
        // Shift 0 is still sent, and checkOut comes from the preferences when the call is made.
        assertEquals(listOf("7", "0", "staff", "true"), listOf("terminalId", "shiftId", "username", "checkOut").map { validate.queryParameter(it) })
        assertEquals("Bearer tok", server.last("GET", "/api/scans/validate")!!.getHeader("Authorization"))

        preferences.checkOutMode = false
        val scanItem = Gson().fromJson("{\"scanPrefix\":\"M\",\"scannedValue\":\"400123\",\"scanType\":\"ATMS+ Member\"," +
            "\"forceRedemption\":true,\"expressItemPrices\":[{\"rateDescription\":\"Adult\",\"quantityRequest\":2}]}", ScanItem::class.java)
        val sent = CompletableFuture<Int>()
        ScannerApi.processScanAsync(preferences.organizationApiUrl, "tok", scanItem, object : Callback {
            override fun onFailure(call: Call, e: IOException) { sent.completeExceptionally(e) }
            override fun onResponse(call: Call, response: Response) { sent.complete(response.code) }
        })
        // The membership screen clears the quantities straight after asking for the process.
        scanItem.expressItemPrices!![0].quantityRequest = 0
        assertEquals(200, sent.get(10, TimeUnit.SECONDS))

        val process = server.last("POST", "/api/scans/process")!!
        // Turning check-out mode off is seen by the next call, as checkOut=false.
        assertEquals("false", process.requestUrl!!.queryParameter("checkOut"))
        assertEquals("Bearer tok", process.getHeader("Authorization"))
        val body = JSONObject(process.body.readUtf8())
        assertEquals("400123", body.getString("scannedValue"))
        assertEquals(true, body.getBoolean("forceRedemption"))
        assertEquals(2, body.getJSONArray("expressItemPrices").getJSONObject(0).getInt("quantityRequest"))
    }
}
