package com.pelnevex.atmsexpressscanner.Fragments

import com.pelnevex.atmsexpressscanner.Models.Registrant

import java.util.Comparator

// Orders registrants by display name, ascending
class RegistrantDisplayNameComparator<T> : Comparator<Any?> {
    /**
     * A non-Registrant argument makes the cast throw; null names sort first.
     */
    override fun compare(a: Any?, b: Any?) = compareValues((a as Registrant).displayName, (b as Registrant).displayName)
}
