/*
 * Holds a prepaid ticket's display text, barcode, rate and category, plus a validity flag with its
 * explanatory text.
 */
package com.pelnevex.atmsexpressscanner.Models

class PrepaidTicket (
    val displayName: String?,
    val barcode: String?,
    val rate: String?,
    val category: String?,
    val prepaidTicketDescription: String?,
    val codeDescription: String?,
    val valid: Boolean?,
    val validationText: String?
)
