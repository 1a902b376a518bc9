/*
 * Serializable record of one excuse tied to a student id.
 */
package com.obvaria.sbt_integration.ui.sat.model

import java.io.Serializable

/**
 * Only message, type, image2 and surname1 can be reassigned after construction.
 */
class Excuse(
    val idExcuse: Int,
    val idStudent: Int,
    val date: String,
    var message: String,
    var type: String,
    val file1: String,
    val file2: String,
    val image1: String,
    var image2: String,
    val subject: String,
    val time: String,
    val name: String,
    var surname1: String
) : Serializable
