/*
 * Mutable, Java-serializable record of a route change for one student, holding route and stop ids
 * plus date and weekday strings.
 */
package com.obvaria.sbt_integration.ui.sbt.model

import java.io.Serializable

class ChangeRoute(
    var idStudent: Int,
    var dateStart: String,
    var dateEnd: String,
    var idNewRoute: Int,
    var idOldRoute: Int,
    var idStopUp: Int,
    var idStopDown: Int,
    var exception: Int,
    var weekDays: String,
    var reason: String
): Serializable{}
