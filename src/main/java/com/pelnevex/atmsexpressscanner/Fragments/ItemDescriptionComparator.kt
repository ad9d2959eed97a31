package com.pelnevex.atmsexpressscanner.Fragments

import com.pelnevex.atmsexpressscanner.Models.Item

import java.util.Comparator

// Orders items by description, ascending
class ItemDescriptionComparator<T> : Comparator<Any?> {
    /**
     * A non-Item argument makes the cast throw; null descriptions sort first.
     */
    override fun compare(a: Any?, b: Any?) = compareValues((a as Item).description, (b as Item).description)
}
