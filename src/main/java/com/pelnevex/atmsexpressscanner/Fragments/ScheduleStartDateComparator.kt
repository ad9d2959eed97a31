package com.pelnevex.atmsexpressscanner.Fragments

import com.pelnevex.atmsexpressscanner.Helpers.DateHelper
import com.pelnevex.atmsexpressscanner.Models.Schedule

import java.util.Comparator

// Orders schedules by their parsed start date, ascending; a missing start date is parsed as an empty string
class ScheduleStartDateComparator : Comparator<Schedule> {
    /**
     * If toDate yields null, compareValues puts that schedule first.
     */
    override fun compare(a: Schedule, b: Schedule) = compareValues(
        DateHelper.toDate(a.scheduleStartDate ?: ""),
        DateHelper.toDate(b.scheduleStartDate ?: "")
    )
}
