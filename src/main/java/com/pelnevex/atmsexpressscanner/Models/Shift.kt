/*
 * Holds a terminal shift with its numbers, date, opening float, audit stamps and last status. The
 * float is a Double, while the dates and status stay strings.
 */
package com.pelnevex.atmsexpressscanner.Models

class Shift (
        val shiftId: Int?,
        val terminalKey: Int?,
        val shiftNumber: String?,
        val cashboxNumber: String?,
        val shiftDate: String?,
        val description: String?,
        val openingFloat: Double?,
        val comment: String?,
        val dateTimeStamp: String?,
        val user: String?,
        val accountingBatchKey: Int?,
        val lastStatus: String?,
        val lastUser: String?
)
