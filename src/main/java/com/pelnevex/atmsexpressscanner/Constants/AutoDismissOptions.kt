/*
 * Holds the auto-dismiss choices as display-ready string constants.
 */
package com.pelnevex.atmsexpressscanner.Constants

class AutoDismissOptions {
    companion object {
        const val NEVER = "Never"
        const val TWO_SECONDS = "After 2 seconds"
        const val FIVE_SECONDS = "After 5 seconds"
        const val TEN_SECONDS = "After 10 seconds"
    }
}
