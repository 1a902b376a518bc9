/*
 * Timetable slot id and subject name with a reassignable check flag.
 */
package com.obvaria.sbt_integration.ui.sat.model

import java.io.Serializable

class SubjectExcuse(
    val idSubjectTimetable: Int,
    val subject: String,
    var check: Boolean
):Serializable
