/*
 * Serializable student entry where only year and house may be null; every other field is non-null.
 */
package com.obvaria.sbt_integration.ui.sbt.model

import java.io.Serializable

class ChildSbt(
    val name: String,
    val surnames: String,
    val idStudent: Int,
    val status: String,
    val favourite: Boolean,
    val year: Int?,
    val house: String?
): Serializable
