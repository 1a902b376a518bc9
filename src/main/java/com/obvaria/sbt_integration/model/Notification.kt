/*
 * Carries one notification with its text and a timestamp string. Booking and payment are non-null,
 * so every instance needs both objects.
 */
package com.obvaria.sbt_integration.model

import com.obvaria.sbt_integration.ui.sbt.model.Booking
import java.io.Serializable

data class Notification(
    var idNotification: Int,
    var type: String,
    var title: String,
    var text: String,
    var created: String,
    var module: String,
    var booking: Booking,
    var payment: Payment
) : Serializable
