/*
 * Carries a booking's contact details as fixed, nullable values with no behaviour, so any missing
 * field simply arrives as null.
 */
package com.pelnevex.atmsexpressscanner.Models

class Booking(
    val bookingId: Int?,

    val bookingContactKey: Int?,
    val bookingContactType: String?,

    val contactIndividualKey: Int?,
    val contactOrganizationKey: Int?,

    val displayName: String?,
    val firstName: String?,
    val lastName: String?,
    val email: String?,

    val phone: String?
)
