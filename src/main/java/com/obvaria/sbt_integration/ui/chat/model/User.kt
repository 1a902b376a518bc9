/*
 * Serializable data class holding idUser, name, photoProfile, token and keyRooms; every field is
 * mutable.
 */
package com.obvaria.sbt_integration.ui.chat.model

import java.io.Serializable

data class User(
    var idUser: Int,
    var name: String,
    var photoProfile: String,
    var token: String,
    var keyRooms: String
): Serializable
