/*
 * Price with three flags; as a data class, equality compares all four fields.
 */
package com.obvaria.sbt_integration.ui.sbt.model

data class OptionPriceRGS(
    val price: Double,
    val isPerTerm: Boolean,
    val isPerDay: Boolean,
    val isReturn: Boolean,
)
