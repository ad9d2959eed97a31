/*
 * Describes one serializable price line for a rate and a category.
 */
package com.pelnevex.atmsexpressscanner.Models

import java.io.Serializable

/**
 * Only quantityRequest is var, so it alone can change after construction.
 */
class ExpressPrice(
    val pricingPriceID: Int?,
    val pricingDetailKey: Int?,
    val rateKey: Int?,
    val rateDescription: String?,
    val categoryKey: Int?,
    val categoryDescription: String?,
    val itemPrice: Double?,
    val displayOrder: Int?,
    val membershipPrice: Boolean?,
    val passPrice: Boolean?,
    var quantityRequest: Int?
): Serializable
