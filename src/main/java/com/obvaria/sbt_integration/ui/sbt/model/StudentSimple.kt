/*
 * Holds a student's id, name, year, optional house and current and next travel types.
 */
package com.obvaria.sbt_integration.ui.sbt.model

import java.io.Serializable

class StudentSimple(val idStudent: Int,
                    val name: String,
                    val currentTravelType: String,
                    val year: String,
                    val nextTravelType: String,
                    val house: String?
): Serializable
