/*
 * Pairs a contact key with a picture string, a timestamp and a user, all nullable.
 */
package com.pelnevex.atmsexpressscanner.Models

class ContactPicture (
    val contactKey: Int?,
    val picture: String?,
    val dateTimeStamp: String?,
    val user: String?
)
