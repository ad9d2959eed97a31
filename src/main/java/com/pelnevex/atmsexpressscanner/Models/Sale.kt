/*
 * Holds a sale with its tickets and booking; because it implements Serializable, any non-null
 * TicketLookup and Booking it holds must also be serializable.
 */
package com.pelnevex.atmsexpressscanner.Models

import java.io.Serializable

class Sale (
    val saleKey: String?,
    val saleAmount: String?,
    val saleDate: String?,
    var saleComment: String?,
    val active: Boolean?,
    val terminalKey: Int?,
    val ticketCount: Int?,
    val eventDate: String?,
    val tickets: List<TicketLookup>?,
    val booking: Booking?
) : Serializable
