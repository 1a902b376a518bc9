/*
 * Describes one passenger and their parents; status, created and isUploading are mutable, while
 * every other field stays fixed after construction.
 */
package com.obvaria.sbt_integration.ui.schoolrun.model

import java.io.Serializable
import java.util.Date

data class Passenger(
    val idPassenger: Int,
    val name: String,
    val dateEnd: String,
    var status: String,
    val parents: ArrayList<Parent>,
    var created: Date,
    var isUploading: Boolean
): Serializable
