package com.pelnevex.atmsexpressscanner.Fragments

import com.pelnevex.atmsexpressscanner.Models.Registrant

import java.util.Comparator

// Orders registrants by display name, ascending
class RegistrantDisplayNameComparator : Comparator<Registrant> {
    /**
     * Null names sort first.
     */
    override fun compare(a: Registrant, b: Registrant) = compareValues(a.displayName, b.displayName)
}
