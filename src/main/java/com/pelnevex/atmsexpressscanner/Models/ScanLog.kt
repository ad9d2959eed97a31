/*
 * Records one scan's value, type, result, timing and user, as nullable strings.
 */
package com.pelnevex.atmsexpressscanner.Models

class ScanLog (
    val scanValue: String?,
    val scanType: String?,
    val result: String?,
    val startTime: String?,
    val endTime: String?,
    val user: String?
)
