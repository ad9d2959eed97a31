package com.pelnevex.atmsexpressscanner.Fragments

import com.pelnevex.atmsexpressscanner.Models.Sale

import java.util.Comparator

// Orders sales by sale key, descending
class SaleKeyDescendingComparator : Comparator<Sale> {
    /**
     * Arguments are swapped to reverse the order, so a null key sorts last.
     */
    override fun compare(a: Sale, b: Sale) = compareValues(b.saleKey, a.saleKey)
}
