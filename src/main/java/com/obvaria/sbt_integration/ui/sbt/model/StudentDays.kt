/*
 * Serializable student record whose days are kept as a list of plain strings.
 */
package com.obvaria.sbt_integration.ui.sbt.model

import java.io.Serializable
import java.util.ArrayList

class StudentDays (
    val idStudent: Int,
    val name: String,
    val days: ArrayList<String>
): Serializable
