/*
 * Holds a default ticket limit constant, set to 50.
 */
package com.pelnevex.atmsexpressscanner.Constants

class Defaults {
    companion object {
        const val TICKET_LIMIT = 50
    }
}
