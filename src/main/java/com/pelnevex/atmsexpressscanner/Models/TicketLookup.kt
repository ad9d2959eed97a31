/*
 * Holds one ticket lookup result as nullable, read-only fields set at construction, and builds a
 * single display line from its seating fields. It implements Serializable so instances can be
 * written by Java serialization.
 */
package com.pelnevex.atmsexpressscanner.Models

import java.io.Serializable

class TicketLookup(
    val ticketKey: Int?,
    val saleKey: Int?,
    val saleDetailKey: Int?,
    val itemKey: Int?,
    val itemDescription: String?,
    val itemShort: String?,
    val itemType: String?,
    val scheduleKey: Int?,
    val scheduleDate: String?,
    val facilityKey: Int?,
    val facilityDescription: String?,
    val facilityShort: String?,
    val ticketText: String?,
    val rate: String?,
    val category: String?,
    val cancelled: String?,
    val redeemed: String?,
    val refunded: String?,
    val isValid: Boolean?,
    val validationText: String?,
    val redeemedCount: Int?,
    val ticketDetailKey: Int?,
    val scheduleDetailKey: Int?,
    val seats: Int?,
    val seatsSold: Int?,
    val totalTicketsScanned: Int?,
    val scheduleEndDate: String?,
    val ticketStatus: String?,
    val ticketDisplay: String?,
    val ticketSection: String?,
    val ticketRow: String?,
    val ticketSeat: String?,
    val ticketPrefix: String?,
    val active: Boolean?,
    val cancelable: Boolean?
): Serializable {
    /**
     * Joins section, row and seat into one line. A null section starts it from an empty string,
     * and a null or empty row or seat is left out, so section "A" with row "3" and no seat gives
     * "A Row 3".
     */
    fun sectionRowSeat(): String {
        var line = ticketSection ?: ""
        if (!ticketRow.isNullOrEmpty()) line += " Row ${ticketRow}"
        if (!ticketSeat.isNullOrEmpty()) line += " Seat ${ticketSeat}"
        return line
    }
}
