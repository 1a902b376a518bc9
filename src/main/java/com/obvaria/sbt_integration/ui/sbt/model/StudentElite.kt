/*
 * Mutable serializable data class of student id, name, surname and school name.
 */
package com.obvaria.sbt_integration.ui.sbt.model

import java.io.Serializable

data class StudentElite(
    var idStudent: Int,
    var name: String,
    var surname: String,
    var school: String
): Serializable
