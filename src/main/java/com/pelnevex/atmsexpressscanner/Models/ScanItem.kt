/*
 * Holds one scanned value and everything reported about it: ticket seating, sale, item, schedule,
 * facility, validity and redemption state. Everything is nullable, and only forceRedemption and
 * alert can change after construction. It implements Serializable, so each element of
 * expressItemPrices must also be serializable. sectionRowSeat is its only behaviour: it joins the
 * three seating fields into one display label.
 */
package com.pelnevex.atmsexpressscanner.Models

import java.io.Serializable

class ScanItem (
    val scanPrefix: String?,
    val scannedValue: String?,
    val scanType: String?,
    val scanDescription: String?,
    val ticketStatus: String?,
    val ticketValid: Boolean?,
    val ticketSection: String?,
    val ticketRow: String?,
    val ticketSeat: String?,
    val saleKey: Int?,
    val saleDetailKey: Int?,
    val itemKey: Int?,
    val itemDescription: String?,
    val itemType: String?,
    val scheduleDetailKey: Int?,
    val eventStartDate: String?,
    val eventEndDate: String?,
    val seats: Int?,
    val seatsSold: Int?,
    val totalTicketsScanned: Int?,
    val facilityKey: Int?,
    val facilityDescription: String?,
    val rate: String?,
    val category: String?,
    val cancelledDate: String?,
    val redeemedDate: String?,
    val refundedDate: String?,
    val isValid: Boolean?,
    val validationText: String?,
    val expressItemPrices: List<ExpressPrice>?,
    val membershipTermKey: Int?,
    val scanProcessed: Boolean?,
    var forceRedemption: Boolean?,
    val contactKey: Int?,
    var alert: String?,
    val terminalKey: Int?,
    val shiftKey: Int?,
    val username: String?

) : Serializable {
    /**
     * Builds a label such as "A Row 3 Seat 12". With section "A", row null and seat "7" it gives
     * "A Seat 7". With all three null it gives an empty string, so it never returns null despite
     * the nullable return type.
     */
    fun sectionRowSeat(): String? {

        // A null section becomes empty, so the label can begin with " Row".
        var result = ticketSection ?: ""

        // Null and empty rows are skipped alike; each part that is added brings its own leading
        // space.
        result += if (ticketRow.isNullOrEmpty()) ""
        else " Row " + ticketRow

        // The seat follows the same rule as the row.
        result += if (ticketSeat.isNullOrEmpty()) ""
        else " Seat " + ticketSeat

        return result
    }
}
