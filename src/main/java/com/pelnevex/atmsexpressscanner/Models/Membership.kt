/*
 * Holds membership identifiers, type and dates, all nullable; the dates stay strings, so nothing
 * here parses or compares them.
 */
package com.pelnevex.atmsexpressscanner.Models

class Membership (
    val membershipId: Int?,
    val membershipNumber: String?,
    val membershipCardNumber: String?,
    val membershipType: String?,
    val memberSince: String?,
    val effectiveDate: String?,
    val expirationDate: String?,
    val scanLookup: String?
)
