/*
 * One exam with its subject and the students who took it, each with a mark that can be changed.
 */
package com.obvaria.sbt_integration.ui.performance.model

import java.io.Serializable

class StudentExam(val idExam : Int,
                  val title: String,
                  val created: String,
                  val subject : String,
                  val students : ArrayList<ChildMark>) : Serializable {
}
