/*
 * Nullable, read-only holder for an item and its optional list of schedules.
 */
package com.pelnevex.atmsexpressscanner.Models

class Item (
        val itemId: Int?,
        val itemType: String?,
        val description: String?,
        val active: Boolean?,
        val schedules: List<Schedule>?
)
