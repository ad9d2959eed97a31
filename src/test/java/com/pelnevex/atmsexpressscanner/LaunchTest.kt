/*
 * Launches SplashActivity, checks that it starts LoginActivity and finishes itself, then builds
 * LoginActivity from that same intent and checks it opens on organization login with the
 * access-code button shown. The last check reads a preferences flag raised during application
 * start.
 */
package com.pelnevex.atmsexpressscanner

import android.view.View
import org.robolectric.RuntimeEnvironment
import com.pelnevex.atmsexpressscanner.Activities.LoginActivity
import com.pelnevex.atmsexpressscanner.Activities.SplashActivity
import com.pelnevex.atmsexpressscanner.Fragments.OrganizationLoginFragment
import com.pelnevex.atmsexpressscanner.Helpers.PreferenceHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class LaunchTest {

    @Test
    fun launcherOpensOrganizationLogin() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component?.className)
        assertTrue(splash.isFinishing)

        // The intent the splash started is passed on, so LoginActivity gets the same extras it
        // would on a device.
        val login = Robolectric.buildActivity(LoginActivity::class.java, next).setup().get()
        // Runs the pending fragment transaction, so frame_fragment holds the first screen before
        // it is read.
        ShadowLooper.idleMainLooper()
        val shown = login.supportFragmentManager.findFragmentById(R.id.frame_fragment)
        assertTrue(shown is OrganizationLoginFragment)
        assertEquals(View.VISIBLE, login.findViewById<View>(R.id.btn_scan_access_code).visibility)
        // ScannerApplication ran: the encrypted preferences wiped the old plain file.
        assertTrue(PreferenceHelper(RuntimeEnvironment.getApplication()).oldDestroyed)
    }
}
