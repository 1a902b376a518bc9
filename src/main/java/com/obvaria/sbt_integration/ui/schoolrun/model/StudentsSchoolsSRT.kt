package com.obvaria.sbt_integration.ui.schoolrun.model

import java.io.Serializable

/**
 * The user's students with their schools, and the schools that a student can change to.
 */
data class StudentsSchoolsSRT(
    val studentSchoolSRT: ArrayList<StudentSchoolSRT>,
    val schoolsSRT: ArrayList<SchoolsSRT>
): Serializable
