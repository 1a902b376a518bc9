/*
 * Holds one student's identity together with their subject entries and excuse records, all
 * serializable.
 */
package com.obvaria.sbt_integration.ui.sat.model

import java.io.Serializable

class Child(
    val idStudent: Int,
    val name: String,
    val surname1: String,
    val surname2: String,
    val subjects: List<Subject>,
    val excuses: List<Excuse>
) : Serializable
