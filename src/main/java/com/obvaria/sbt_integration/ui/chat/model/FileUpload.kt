/*
 * Serializable record tying an uploaded file's id to its name and URL.
 */
package com.obvaria.sbt_integration.ui.chat.model

import java.io.Serializable

data class FileUpload(
    var idFile: Int,
    var name: String,
    var url: String
) : Serializable
