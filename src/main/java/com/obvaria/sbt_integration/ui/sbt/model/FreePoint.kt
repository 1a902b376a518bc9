/*
 * Immutable, serializable data class pairing a student and route with a coordinate, a date string
 * and a status.
 */
package com.obvaria.sbt_integration.ui.sbt.model

import java.io.Serializable

data class FreePoint(
    val studentName: String,
    val studentSurname: String,
    val latitude: Double,
    val longitude: Double,
    val routeName: String,
    val date: String,
    val status: String
): Serializable
