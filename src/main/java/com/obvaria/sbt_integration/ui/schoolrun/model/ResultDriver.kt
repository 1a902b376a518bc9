/*
 * Holds one driver result; isNewMessage is stored as an Int, not a Boolean.
 */
package com.obvaria.sbt_integration.ui.schoolrun.model

import java.io.Serializable

data class ResultDriver(
    val idUser: Int,
    val name: String,
    val distance: Double,
    val isNewMessage: Int
): Serializable
