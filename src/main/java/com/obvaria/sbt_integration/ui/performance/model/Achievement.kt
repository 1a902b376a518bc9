/*
 * Plain Serializable holder for one achievement: numeric id, title, description text and an image
 * string.
 */
package com.obvaria.sbt_integration.ui.performance.model

import java.io.Serializable

class Achievement(val idAchievement : kotlin.Int,
                   val title: String,
                   val description : String,
                   val image : String) : Serializable {}
