/*
 * Serializable wrapper holding a single card id string, nothing else.
 */
package com.obvaria.sbt_integration.model

import java.io.Serializable

data class CardAux(
    var idCard: String
):Serializable
