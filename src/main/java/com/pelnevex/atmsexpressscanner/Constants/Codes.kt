/*
 * Holds two constant pairing code strings in a companion object.
 */
package com.pelnevex.atmsexpressscanner.Constants

class Codes {
    companion object {
        const val R30PairingCode = "%%SpecCodeEA"
        const val Bur30762DPairingCode = "%%SpecCode99"
    }
}
