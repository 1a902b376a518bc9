/*
 * Holds a car's details as read-only values, with the year kept as a String and the capacity as an
 * Int.
 */
package com.obvaria.sbt_integration.ui.schoolrun.model

import java.io.Serializable

data class Car (
    val make: String,
    val model: String,
    val plate: String,
    val year: String,
    val fuelType: String,
    val capacity: Int,
): Serializable
