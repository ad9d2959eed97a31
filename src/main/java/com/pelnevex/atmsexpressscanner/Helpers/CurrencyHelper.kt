/*
 * Formats money amounts as dollar strings with two decimals and a leading minus for negatives,
 * from either a Double of dollars or an Int of cents.
 */
package com.pelnevex.atmsexpressscanner.Helpers

import java.math.BigDecimal

class CurrencyHelper {
    companion object {
        fun formatForDisplay(currency: Double?): String {
            val currencyString = currency!!.toString()
            val currencyDecimal = BigDecimal(currencyString)

            return if (currencyDecimal < BigDecimal.valueOf(0)) {
                val negative = currencyDecimal.multiply(BigDecimal.valueOf(-1))
                "-$" + String.format("%.2f", negative)
            } else {
                "$" + String.format("%.2f", currencyDecimal)
            }
        }

        /**
         * Cents become dollars, and the minus goes in front of the symbol: -1250 gives -12.50,
         * which is formatted from its absolute value as "$12.50" and then becomes "-$12.50", or
         * "-12.50" without the symbol.
         */
        fun formatForDisplay(centAmount: Int, withSymbol: Boolean = true): String {
            val dollarAmount = centAmount.toDouble() / 100
            val currencyDecimal = BigDecimal(dollarAmount.toString())
            var formattedCurrency =  String.format("%.2f", currencyDecimal.abs())

            if (withSymbol) {
                formattedCurrency = "$" + formattedCurrency
            }

            return if (currencyDecimal < BigDecimal.valueOf(0)) {
                "-$formattedCurrency"
            } else {
                formattedCurrency
            }
        }
    }
}
