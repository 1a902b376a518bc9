/*
 * Read-only serializable summary of a student's booking, with dates, weekdays, stops, route and
 * bay kept as strings.
 */
package com.obvaria.sbt_integration.ui.sbt.model

import java.io.Serializable

/**
 * Not a data class, so equality is by reference; subException is typed Any and must be checked
 * before use.
 */
class BookingListHD(
    val idStudent: Int,
    val name: String,
    val durationBooking: Int,
    val idBooking: Int,
    val dateStart: String,
    val dateEnd: String,
    val statusBooking: String,
    val typeBooking: String,
    val weekdays: String,
    val stopUp: String,
    val stopDown: String,
    val route: String,
    val bay: String,
    val subException: Any
) : Serializable {

}
