/*
 * Holds one request with its dates and creation time kept as strings, its weekdays as a list of
 * strings, and an isMine flag.
 */
package com.obvaria.sbt_integration.ui.schoolrun.model

import java.io.Serializable

data class Request(
    val idRequest: Int,
    val status: String,
    val dateStart: String,
    val dateEnd: String,
    val weekdays: ArrayList<String>,
    val typeTravel: String,
    val parentName: String,
    val studentName: String,
    val nameStop: String,
    val isMine: Boolean,
    val created: String
): Serializable
