/*
 * Bundles timetable subjects, excuses, classes and symbols into one serializable object.
 */
package com.obvaria.sbt_integration.ui.sat.model

import java.io.Serializable

class Schedule (
    val subjects : List<SubjectTeacher>,
    val excuses : List<Excuse>,
    val classes : List<Classes>,
    val symbols : List<Symbol>
) : Serializable
