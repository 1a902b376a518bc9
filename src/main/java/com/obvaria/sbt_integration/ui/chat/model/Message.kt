/*
 * Serializable chat message holding its sender, text, type, attached file and creation time.
 */
package com.obvaria.sbt_integration.ui.chat.model

import java.io.Serializable

data class Message(
    var from: String, var text: String,
    var type: Int, var idFile: Int,
    var created: String, var nameFile: String, var idUserapp: Int
) : Serializable
