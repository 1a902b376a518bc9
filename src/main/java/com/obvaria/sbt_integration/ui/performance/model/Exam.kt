/*
 * Read-only record of one exam: id, title, creation text and mark.
 */
package com.obvaria.sbt_integration.ui.performance.model

import java.io.Serializable

class Exam(val idExam : Int,
           val title : String,
           val created : String,
           val mark : String) : Serializable {

}
