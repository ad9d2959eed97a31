package com.pelnevex.atmsexpressscanner.Helpers

import android.content.Context

/**
 * Stand-in for the Nautiz X41's built-in scanner SDK class, which only that device carries. It
 * holds just the members ScanFragment calls and drives no hardware: on the device each read
 * arrives as an "android.intent.action.SCANRESULT" broadcast with the extra "value", which a test
 * sends itself.
 */
class ScannerInterface(context: Context) {

    fun open() {
    }

    /** On the device, 1 sends reads as broadcasts rather than as typed keys. */
    fun setOutputMode(mode: Int) {
    }

    fun scanStop() {
    }

    fun continuousScan(enabled: Boolean) {
    }
}
