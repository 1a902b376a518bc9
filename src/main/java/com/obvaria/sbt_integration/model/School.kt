/*
 * Plain serializable data for one school: name, logo, address, map coordinates, integer module
 * switches, social links and payment terms.
 */
package com.obvaria.sbt_integration.model

import java.io.Serializable

/**
 * Only the five payment fields are var, so only they can change after the object is built.
 */
class School(
    val idSchool: Int,
    val school: String,
    val logo: String,
    val address:String,
    val latitude: Double,
    val longitude: Double,
    val moduleBusTracker: Int,
    val moduleAttendanceTracker: Int,
    val moduleNotesTracker: Int,
    val moduleNewsTracker: Int,
    val modulePerformanceTracker: Int,
    val linkedin: String,
    val facebook: String,
    val twitter: String,
    val instagram: String,
    val isParentOnly: Int,
    val isNormalWithCapacity: Int,
    var payNecessary: Boolean,
    var payValue: Double,
    var payCurrency: String,
    var payCurrencySymbol: String,
    var payValidDate: String,

) : Serializable
