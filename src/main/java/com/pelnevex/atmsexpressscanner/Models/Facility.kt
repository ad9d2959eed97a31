/*
 * Holds a facility's ids, descriptions, two status flags and two comment strings, all nullable and
 * without behaviour.
 */
package com.pelnevex.atmsexpressscanner.Models

class Facility(
    val facilityId: Int?,
    val venueId: Int?,
    val venueDescription: String?,
    val description: String?,
    val shortDescription: String?,

    val excludeFromConflictCheck: Boolean?,
    val facilityOffline: Boolean?,

    val comment: String?,
    val webComment: String?
)
