/*
 * Timetable slot with its class, time and student list; only started can be reassigned.
 */
package com.obvaria.sbt_integration.ui.sat.model

import java.io.Serializable

class SubjectTeacher(
    val idSubjectTimetable: Int,
    val subject: String,
    val idClass: Int,
    val className: String,
    val time: String,
    var started: Boolean,
    val students: List<Student>
):Serializable
