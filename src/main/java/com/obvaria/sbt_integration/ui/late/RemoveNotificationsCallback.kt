package com.obvaria.sbt_integration.ui.late

/** The late-route screen clears its notifications panel as the home screen does. */
typealias RemoveNotificationsCallback = com.obvaria.sbt_integration.ui.RemoveNotificationsCallback
