/*
 * Links a student id to an achievement id and carries no other data.
 */
package com.obvaria.sbt_integration.ui.performance.model

import java.io.Serializable

class StudentAchievement(
    val idStudent : Int,
    val idAchievement: Int
)  : Serializable
