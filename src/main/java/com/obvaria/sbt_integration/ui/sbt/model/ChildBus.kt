/*
 * Immutable record of a student and two stop ids; unlike most neighbouring models it is not
 * Serializable.
 */
package com.obvaria.sbt_integration.ui.sbt.model

class ChildBus (

    val idStudent: Int,
    val idstopup: Int,
    val idstopdown: Int,
    val status: String,
    val name: String,
    val surname1: String,
)
