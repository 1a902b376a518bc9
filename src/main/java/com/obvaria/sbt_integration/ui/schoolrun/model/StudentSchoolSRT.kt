/*
 * A student with the school id, which can be reassigned.
 */
package com.obvaria.sbt_integration.ui.schoolrun.model

import java.io.Serializable

data class StudentSchoolSRT(
    val idStudent: Int,
    val name: String,
    var idSchool: Int
): Serializable
