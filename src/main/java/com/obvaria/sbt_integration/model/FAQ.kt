/*
 * Serializable entry pairing one question with its answer under an integer id.
 */
package com.obvaria.sbt_integration.model

import java.io.Serializable

data class FAQ(
        var idFaq: Int,
        var question: String,
        var answer: String
): Serializable
