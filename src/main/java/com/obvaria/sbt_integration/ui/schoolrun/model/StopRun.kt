package com.obvaria.sbt_integration.ui.schoolrun.model

import java.io.Serializable

/**
 * A stop of the last journey: idStop -1 is the route's start, and for "childUp" and "childDown"
 * idStop holds the child. date is "yyyy-MM-dd HH:mm:ss", or empty.
 */
data class StopRun(
    val idStop: Int,
    val name: String,
    val latitude: Double,
    val longitude: Double,
    val date: String
): Serializable
