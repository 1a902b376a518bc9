package com.obvaria.sbt_integration.ui.health

import com.obvaria.sbt_integration.ui.RemoveNotificationsCallback

/** The health screen clears its notifications panel as the home screen does. */
typealias HealthClearNotificationsCallback = RemoveNotificationsCallback
