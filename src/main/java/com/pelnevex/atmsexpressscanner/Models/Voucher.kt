/*
 * Carries one voucher's lookup data as nullable values. Every field is read-only except
 * quantityRequest, which can be reassigned after construction. Unlike TicketLookup, it does not
 * implement Serializable.
 */
package com.pelnevex.atmsexpressscanner.Models

class Voucher(
    val barcode: String?,
    val categoryKey: Int?,
    val effectiveDate: String?,
    val expiryDate: String?,
    val facilityDescription: String?,
    val itemDescription: String?,
    val itemKey: Int?,
    val pricingPriceKey: Int?,
    val rateKey: Int?,
    val scheduleFacilityKey: Int?,
    val scheduleKey: Int?,
    val selectSchedule: Boolean?,
    val serialNumber: String?,
    val valid: Boolean?,
    val validOptions: Boolean?,
    val validationText: String?,
    val voucherIssueKey: Int?,
    val voucherItemKey: Int?,
    val voucherSubgroupKey: Int?,
    val maxQuantity: Int?,
    var quantityRequest: Int?
)
