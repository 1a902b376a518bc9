/*
 * Pairs a school's numeric id with its name as a serializable value.
 */
package com.obvaria.sbt_integration.ui.schoolrun.model

import java.io.Serializable

data class SchoolsSRT(
    val idSchool: Int,
    val name: String
): Serializable
