/*
 * Serializable chat room with its display details, a summary of the last message, and its member
 * list.
 */
package com.obvaria.sbt_integration.ui.chat.model

import java.io.Serializable
import java.util.ArrayList

/**
 * isGroup is a numeric flag, and members is a mutable list of User objects.
 */
data class Room(
    var idRoom: String,
    var name: String,
    var isGroup: Int,
    var photo: String,
    var color: String,
    var idRoomUser: Int,
    var textLastMessage: String,
    var fromLastMessage: String,
    var typeLastMessage: Int,
    var members: ArrayList<User>
) : Serializable
