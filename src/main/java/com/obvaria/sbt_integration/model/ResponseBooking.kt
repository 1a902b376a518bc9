/*
 * Result of a booking request: the parent order id, a confirmation flag and the calendar days.
 * Unlike its neighbours, it is not Serializable.
 */
package com.obvaria.sbt_integration.model

import com.obvaria.sbt_integration.ui.sbt.model.StudentDays
import java.util.ArrayList

class ResponseBooking(
    val idBookingParentOrder: Int,
    val bookingConfirmed: Boolean,
    val daysCalendar: ArrayList<StudentDays>
)
