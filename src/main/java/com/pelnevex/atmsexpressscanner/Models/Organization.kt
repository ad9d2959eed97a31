/*
 * Holds an organization's name, pin, two API URLs and credential strings; every field is nullable
 * and read-only.
 */
package com.pelnevex.atmsexpressscanner.Models

class Organization (
    val organizationId: Int?,
    val organizationName: String?,
    val pin: String?,
    val atmsApiTrainUrl: String?,
    val atmsApiUrl: String?,
    val atmsUsername: String?,
    val atmsPassword: String?,
    val apiKey: String?,
    val apiSecret: String?
)
