package com.pelnevex.atmsexpressscanner.Fragments

import com.pelnevex.atmsexpressscanner.Helpers.DateHelper
import com.pelnevex.atmsexpressscanner.Models.Schedule

import java.util.Comparator

// Orders schedules by their parsed start date, ascending; a missing start date is parsed as an empty string
class FirstScheduleDateComparator<T> : Comparator<Any?> {
    /**
     * A non-Schedule argument makes the cast throw; if toDate yields null, compareValues puts that
     * schedule first.
     */
    override fun compare(a: Any?, b: Any?) = compareValues(
        DateHelper.toDate((a as Schedule).scheduleStartDate ?: ""),
        DateHelper.toDate((b as Schedule).scheduleStartDate ?: "")
    )
}
