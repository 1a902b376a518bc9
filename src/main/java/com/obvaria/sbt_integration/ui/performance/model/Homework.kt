/*
 * One homework item with id, title, creation text, description and mark; only sign can be
 * reassigned.
 */
package com.obvaria.sbt_integration.ui.performance.model

import java.io.Serializable

class Homework(val idHomework : Int,
               val title: String,
               val created: String,
               val description : String,
               var sign: String,
               val mark : String) : Serializable {
}
