/*
 * Holds a child's id and name, with a status that can be reassigned later.
 */
package com.obvaria.sbt_integration.ui.schoolrun.model

import java.io.Serializable

data class ChildRun (
    val idChild: Int,
    val name: String,
    var status: String,
): Serializable
