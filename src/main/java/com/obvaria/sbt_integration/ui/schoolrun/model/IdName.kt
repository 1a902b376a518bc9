/*
 * Holds an id and a name; data class equality compares both fields.
 */
package com.obvaria.sbt_integration.ui.schoolrun.model

import java.io.Serializable

data class IdName (
    val id: Int,
    val name: String,
): Serializable
