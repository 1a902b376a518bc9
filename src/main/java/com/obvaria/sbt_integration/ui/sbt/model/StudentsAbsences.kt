/*
 * Data class pairing a student's id and name with a mutable list of absences.
 */
package com.obvaria.sbt_integration.ui.sbt.model

import java.io.Serializable

data class StudentsAbsences(var idStudent: Int,
                            var name: String,
                            var absents: ArrayList<Absent>) : Serializable
