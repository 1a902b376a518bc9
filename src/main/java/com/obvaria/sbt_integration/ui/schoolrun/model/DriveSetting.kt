/*
 * Groups the settings for a run with a nested Car, which is also Serializable, so they serialize
 * together.
 */
package com.obvaria.sbt_integration.ui.schoolrun.model

import java.io.Serializable

data class DriveSetting (
    val transportType: ArrayList<String>,
    val postalCode: String,
    val isTracking: Boolean,
    val dateStart: String,
    val dateEnd: String,
    val weekdays: ArrayList<String>,
    val car: Car,
    val isShare: Boolean,
    var latitude:  Double,
    var longitude:  Double
): Serializable
