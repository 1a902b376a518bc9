/*
 * Data class whose equality and copy cover all three lists; copy keeps the same list instances.
 */
package com.obvaria.sbt_integration.ui.sbt.model

import java.io.Serializable

data class DataElite (var students: ArrayList<StudentElite>,
                      var options: ArrayList<OptionElite>,
                      var routes: ArrayList<RouteElite>): Serializable
