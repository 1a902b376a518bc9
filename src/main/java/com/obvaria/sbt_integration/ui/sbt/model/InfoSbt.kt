/*
 * Serializable bundle of students, buses and free-point logs; buses is typed as a read-only List.
 */
package com.obvaria.sbt_integration.ui.sbt.model

import java.io.Serializable

class InfoSbt (

    val students: ArrayList<ChildSbt>,
    val buses: List<Bus>,
    val logFreePoint: ArrayList<FreePoint>

): Serializable
