/*
 * Serializable subject entry; time, surname1 and status can be reassigned after construction.
 */
package com.obvaria.sbt_integration.ui.sat.model

import java.io.Serializable

class Subject(
    val idSubject: Int,
    val name: String,
    val subject: String,
    var time: String,
    var surname1: String,
    var status: String
):Serializable
