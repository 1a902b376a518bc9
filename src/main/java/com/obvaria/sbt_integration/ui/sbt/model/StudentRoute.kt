/*
 * Holds one student's route booking: name, route, date range, weekday list, stops, pass type, ids
 * and cost, and is serializable as a whole.
 */
package com.obvaria.sbt_integration.ui.sbt.model

import java.io.Serializable

class StudentRoute(val name: String,
                   val route: String,
                   val dateStart: String,
                   val dateEnd: String,
                   val weekdays: ArrayList<String>,
                   val stopUp: String,
                   val stopDown: String,
                   val typePass: String,
                   val idException: Int,
                   val idStudent: Int,
                   val cost: Double
): Serializable
