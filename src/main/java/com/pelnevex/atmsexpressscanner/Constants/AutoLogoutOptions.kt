/*
 * Holds the auto-logout choices as display-ready string constants in a companion object.
 */
package com.pelnevex.atmsexpressscanner.Constants

class AutoLogoutOptions {
    companion object {
        const val NEVER = "Never"
        const val FIFTEEN_MINUTES = "After 15 minutes"
        const val THIRTY_MINUTES = "After 30 minutes"
        const val SIXTY_MINUTES = "After 60 minutes"
    }
}
