package com.pelnevex.atmsexpressscanner

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.google.gson.Gson
import com.pelnevex.atmsexpressscanner.Helpers.PreferenceHelper
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The registry and a back office on one MockWebServer. Each "METHOD /path" answers what the test
 * gave it (404 otherwise), and every request is kept.
 */
class FakeServer {
    val server = MockWebServer()
    val requests = CopyOnWriteArrayList<RecordedRequest>()
    private val routes = ConcurrentHashMap<String, (RecordedRequest) -> MockResponse>()

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests.add(request)
                val route = routes["${request.method} ${request.requestUrl!!.encodedPath}"]
                return route?.invoke(request) ?: MockResponse().setResponseCode(404)
            }
        }
        server.start()
    }

    /** The back office's base URL, as an organization's atmsApiUrl gives it. */
    val apiUrl: String get() = server.url("/api").toString()

    fun on(method: String, path: String, answer: (RecordedRequest) -> MockResponse) {
        routes["$method $path"] = answer
    }

    /** Answers with [body] as JSON (a String is sent as it is). */
    fun on(method: String, path: String, body: Any?, code: Int = 200) {
        val json = body as? String ?: Gson().toJson(body)
        on(method, path) { MockResponse().setResponseCode(code).setBody(json) }
    }

    fun last(method: String, path: String): RecordedRequest? =
        requests.lastOrNull { it.method == method && it.requestUrl!!.encodedPath == path }

    fun count(method: String, path: String): Int =
        requests.count { it.method == method && it.requestUrl!!.encodedPath == path }
}

fun preferences() = PreferenceHelper(RuntimeEnvironment.getApplication())

/** Stores what an organization login, a terminal choice and a user login leave behind. */
fun signIn(server: FakeServer): PreferenceHelper = preferences().apply {
    organizationLoggedIn = true
    organizationId = 1042
    organizationName = "Harbourside Arts Centre"
    organizationPin = "2468"
    organizationApiKey = "key"
    organizationApiSecret = "secret"
    organizationUsername = "svc"
    organizationPassword = "svc-pw"
    organizationApiUrl = server.apiUrl
    organizationApiUrlProd = server.apiUrl
    organizationApiUrlTrain = server.server.url("/train").toString()
    terminalNumber = 1
    terminalName = "Main Entrance"
    userLoggedIn = true
    username = "staff"
    accessToken = "token-1"
}

/** Runs the main looper until [condition] holds, while OkHttp's threads answer. */
fun waitFor(what: String = "condition", timeoutMs: Long = 10000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(10)
    }
    fail("Timed out waiting for $what")
}

fun View.text(id: Int): String = findViewById<TextView>(id).text.toString()

fun View.click(id: Int) {
    findViewById<View>(id).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

fun View.shown(id: Int): Boolean = findViewById<View>(id).visibility == View.VISIBLE

/** The fragment of the given type that is added and showing now, if any. */
inline fun <reified T : Fragment> FragmentActivity.find(): T? =
    allFragments(supportFragmentManager.fragments).lastOrNull { it is T && it.isAdded } as T?

/** The fragments and, after each, its children, in the order they were added. */
fun allFragments(fragments: List<Fragment>): List<Fragment> =
    fragments.flatMap { listOf(it) + allFragments(it.childFragmentManager.fragments) }
