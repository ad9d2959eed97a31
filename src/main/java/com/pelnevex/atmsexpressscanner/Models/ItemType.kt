/*
 * Nullable, read-only holder pairing a type's scheduling flag with the items under it.
 */
package com.pelnevex.atmsexpressscanner.Models

class ItemType (
        val itemTypeId: Int?,
        val description: String?,
        val canSchedule: Boolean?,
        val items: List<Item>?
)
