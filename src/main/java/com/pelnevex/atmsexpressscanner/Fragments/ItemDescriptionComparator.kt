package com.pelnevex.atmsexpressscanner.Fragments

import com.pelnevex.atmsexpressscanner.Models.Item

import java.util.Comparator

// Orders items by description, ascending
class ItemDescriptionComparator : Comparator<Item> {
    /**
     * Null descriptions sort first.
     */
    override fun compare(a: Item, b: Item) = compareValues(a.description, b.description)
}
