/*
 * Holds a contact's names, email, phone and address as nullable read-only values that can travel
 * through Java serialization.
 */
package com.pelnevex.atmsexpressscanner.Models

import java.io.Serializable

/**
 * A plain class rather than a data class, so two instances compare by identity.
 */
class Contact(

    val contactId: Int?,

    val contactIndividualKey: Int?,
    val contactType: String?,

    val firstName: String?,
    val lastName: String?,
    val displayName: String?,
    val email: String?,
    val phone: String?,

    val line1: String?,
    val line2: String?,
    val city: String?,
    val province: String?,
    val country: String?,
    val postalZipCode: String?

): Serializable
