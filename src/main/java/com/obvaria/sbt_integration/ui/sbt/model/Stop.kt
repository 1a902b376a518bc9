/*
 * Serializable stop with coordinates as Doubles, while expected time and weight stay as raw
 * strings.
 */
package com.obvaria.sbt_integration.ui.sbt.model

import java.io.Serializable

class Stop(
    val name: String,
    val idStop: Int,
    val latitude: Double,
    val longitude: Double,
    val timeExpected: String,
    val stopWeight: String
) : Serializable
