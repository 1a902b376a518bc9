/*
 * Immutable serializable summary of one survey: its id, name, owning school, answered flag and
 * creation string.
 */
package com.obvaria.sbt_integration.model

import java.io.Serializable

data class SurveyFC(
    val idSurvey: Int,
    val name: String,
    val idSchool: Int,
    val idSurveyAnswered: Boolean,
    val created: String
):Serializable
