package com.obvaria.sbt_integration.gcm

import java.util.concurrent.atomic.AtomicInteger

/** A fresh id for each posted notification, so a new one does not replace the last. */
object NotificationID {
    private val last = AtomicInteger(0)

    val id: Int
        get() = last.incrementAndGet()
}
