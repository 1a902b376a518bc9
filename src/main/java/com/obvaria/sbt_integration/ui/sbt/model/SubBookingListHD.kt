/*
 * Flat, serializable record of one student booking: ids, duration, date range, status, type, route
 * and stops; here weekdays is a single String, not a list.
 */
package com.obvaria.sbt_integration.ui.sbt.model

import java.io.Serializable

class SubBookingListHD(val idStudent: Int,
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
                       val route: String
): Serializable
