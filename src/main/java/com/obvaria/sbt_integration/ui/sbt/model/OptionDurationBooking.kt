/*
 * Immutable, serializable pairing of an option id with an integer discount.
 */
package com.obvaria.sbt_integration.ui.sbt.model

import java.io.Serializable

class OptionDurationBooking(
    val idOption: Int,
    val discount: Int

): Serializable
