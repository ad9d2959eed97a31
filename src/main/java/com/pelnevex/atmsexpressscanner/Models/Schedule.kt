/*
 * Holds one schedule occurrence: its keys, seats sold, and start and end dates kept as strings.
 */
package com.pelnevex.atmsexpressscanner.Models

class Schedule (
        val atmsScheduleKey: Int?,
        val atmsScheduleDetailKey: Int?,
        val seatsSold: Int?,
        val scheduleStartDate: String?,
        val scheduleEndDate: String?
)
