package com.pelnevex.atmsexpressscanner.Fragments

import com.pelnevex.atmsexpressscanner.Models.Sale

import java.util.Comparator

// Orders sales by sale key, descending
class SaleKeyDescendingComparator<T> : Comparator<Any?> {
    /**
     * Arguments are swapped to reverse the order, so a null key sorts last.
     */
    override fun compare(a: Any?, b: Any?) = compareValues((b as Sale).saleKey, (a as Sale).saleKey)
}
