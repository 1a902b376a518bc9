/*
 * Holds the signed-in user's session data: identity, token, permission, schools, enabled modules,
 * notification settings as Int values, and credit. It is Serializable, so the whole object, lists
 * included, can be passed or stored as one value.
 */
package com.obvaria.sbt_integration.model

import java.io.Serializable
import java.util.ArrayList

/**
 * Serializing throws at runtime unless School and NotificationSetting are Serializable too; the
 * var fields can be updated after construction.
 */
class Login(
    val language: String,
    val idUserapp: Int,
    val school_name: String,
    val schools:ArrayList<School>,
    val idPermission: Int,
    val permission: String,
    val token: String,
    val firstLogin: Int,
    var img: String,
    var name: String,
    var surname1: String,
    var surname2: String,
    var modules: ArrayList<Module>,
    var oneStopNotifications: Int,
    var destinationNotifications: Int,
    var routeStartNotifications: Int,
    var childStateChangeNotification: Int,
    var moduleNewsTrakcerNotifications: Int,
    var moduleNotesTrackerNotifications: Int,
    var moduleAttendanceTrackerNotifications: Int,
    var moduleBusTrackerNotifications: Int,
    var qr: String,
    var notificationModules: ArrayList<NotificationSetting>,
    var credit: Double
)  : Serializable
