package com.obvaria.sbt_integration.model

import java.io.Serializable

/**
 * Whether the user gets the notifications of one module.
 */
class NotificationSetting(val module: String, var active: Int) : Serializable
