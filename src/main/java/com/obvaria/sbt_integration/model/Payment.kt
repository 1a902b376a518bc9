/*
 * Holds one payment's description and price, with the currency and its symbol kept as separate
 * strings.
 */
package com.obvaria.sbt_integration.model

import java.io.Serializable

class Payment(
    val idPayment: Int,
    val description: String,
    var price: Double,
    var currency: String,
    var currencySymbol: String
) : Serializable
