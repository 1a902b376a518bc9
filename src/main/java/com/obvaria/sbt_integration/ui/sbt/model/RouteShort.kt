package com.obvaria.sbt_integration.ui.sbt.model

import java.io.Serializable

/**
 * A route with its stops, as the manual route pickers list them.
 */
class RouteShort(
    val idRoute: Int,
    val route: String,
    val stops: List<StopShort>
) : Serializable
