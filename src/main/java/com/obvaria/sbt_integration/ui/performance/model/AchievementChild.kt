/*
 * Pairs a student's id and names with their achievements and a mark, which is the only field that
 * can be reassigned.
 */
package com.obvaria.sbt_integration.ui.performance.model

import java.io.Serializable

class AchievementChild(val idStudent : Int,
                       val name : String,
                       val surname1 : String,
                       val achievements : List<Achievement>,
                       var mark: String) : Serializable
