/*
 * Mutable serializable record of an exception id, start and end dates, and weekdays, all as
 * strings.
 */
package com.obvaria.sbt_integration.ui.sbt.model

import java.io.Serializable

data class Absent(
    var idException: Int,
    var dateStart: String,
    var dateEnd: String,
    var weekdays: String
) : Serializable {

}
