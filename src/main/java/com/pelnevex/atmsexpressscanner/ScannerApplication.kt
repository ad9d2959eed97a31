/*
 * At process start, loads time-zone data for the ThreeTen backport, sets up the API client with
 * the application context, then calls destroyOld on the preferences.
 */
package com.pelnevex.atmsexpressscanner

import android.app.Application
import com.jakewharton.threetenabp.AndroidThreeTen
import com.pelnevex.atmsexpressscanner.Api.ScannerApi
import com.pelnevex.atmsexpressscanner.Helpers.PreferenceHelper

class ScannerApplication : Application() {

    override fun onCreate() {
        super.onCreate()

        AndroidThreeTen.init(this)

        ScannerApi.init(this)

        PreferenceHelper(this).destroyOld()
    }
}
