/*
 * Holds a registrant's name with a ticket count and a ticket list; the count is stored, not
 * derived from the list.
 */
package com.pelnevex.atmsexpressscanner.Models

class Registrant (
        val displayName: String?,
        val ticketCount: Int?,
        val tickets: List<TicketLookup>?
)
