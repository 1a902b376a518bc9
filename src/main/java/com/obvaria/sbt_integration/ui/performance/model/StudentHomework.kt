/*
 * Homework for a subject with the list of students and their marks; subject is the only field that
 * can be reassigned.
 */
package com.obvaria.sbt_integration.ui.performance.model

import java.io.Serializable

class StudentHomework(val idHomework : Int,
                      val title: String,
                      val created: String,
                      val description : String,
                      var subject: String,
                      val students : ArrayList<ChildMark>) : Serializable {


}
