/*
 * Base for screens that need a signed-in user, with an inactivity timer on a main-thread handler
 * that signs the user out. Each resume and each touch or key event cancels the pending callback
 * and reposts it using the saved auto-logout setting. userLogout clears the stored credentials and
 * returns to the login screen.
 */
package com.pelnevex.atmsexpressscanner.Activities

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.pelnevex.atmsexpressscanner.Constants.AutoLogoutOptions
import com.pelnevex.atmsexpressscanner.Helpers.PreferenceHelper

open class AuthenticatedActivity : BaseActivity() {

    private lateinit var preferences: PreferenceHelper

    private val autoLogoutTimeoutHandler = Handler(Looper.getMainLooper()) { true }
    /**
     * The flag is checked again when the timer fires, so a session already ended elsewhere does
     * not trigger a second logout.
     */
    private val autoLogoutTimeoutCallback = Runnable {
        if (preferences.userLoggedIn) {
            userLogout()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        preferences = PreferenceHelper(this)
    }

    override fun onUserInteraction() {
        super.onUserInteraction()
        resetAutoLogoutTimer()
    }

    override fun onResume() {
        super.onResume()

        resetAutoLogoutTimer()
    }

    override fun onDestroy() {
        super.onDestroy()

        // A screen that is gone must not log out the session that outlives it.
        disableAutoLogoutTimer()
    }

    /*
    Setup logout
     */

    fun userLogout() {
        preferences.userLoggedIn = false
        preferences.username = ""
        preferences.password = ""
        preferences.shiftId = 0

        disableAutoLogoutTimer()

        // Opens login with no transition animation and finishes this screen, so Back cannot return
        // to it.
        startActivity(Intent(this, LoginActivity::class.java))
        overridePendingTransition(0, 0)
        finish()
    }

    /*
    Setup timeout
     */

    private fun resetAutoLogoutTimer() {
        val autoLogout = preferences.autoLogout
        // Converts the option to milliseconds: THIRTY_MINUTES gives 30 * 60 * 1000 = 1,800,000.
        // NEVER and any other value give 0.
        val interval: Long = when (autoLogout) {
            AutoLogoutOptions.FIFTEEN_MINUTES -> 15 * 60 * 1000L
            AutoLogoutOptions.THIRTY_MINUTES -> 30 * 60 * 1000L
            AutoLogoutOptions.SIXTY_MINUTES -> 60 * 60 * 1000L
            AutoLogoutOptions.NEVER -> 0
            else -> 0
        }

        // Removing first keeps at most one callback pending, and an interval of 0 only cancels the
        // timer.
        autoLogoutTimeoutHandler.removeCallbacks(autoLogoutTimeoutCallback)
        if (interval > 0) {
            autoLogoutTimeoutHandler.postDelayed(autoLogoutTimeoutCallback, interval)
        }
    }

    private fun disableAutoLogoutTimer() {
        autoLogoutTimeoutHandler.removeCallbacks(autoLogoutTimeoutCallback)
    }

}
