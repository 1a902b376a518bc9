/*
 * Read-only serializable snapshot of a bus: position, movement, speed, capacity, its ChildBus list
 * and RouteLower route.
 */
package com.obvaria.sbt_integration.ui.sbt.model

import java.io.Serializable

/**
 * Java serialization writes students and route too, so those types must also be serializable.
 */
class Bus(
    val idBus: Int,
    val movement: Boolean,
    val latitude: Double,
    val longitude: Double,
    val stopLastVerified: Int,
    val name: String,
    val students: List<ChildBus>,
    val route: RouteLower,
    val capacity: Int,
    val speed: Double
) : Serializable {

}
