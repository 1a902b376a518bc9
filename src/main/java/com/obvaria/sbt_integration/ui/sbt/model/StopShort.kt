/*
 * Minimal serializable stop of id, name and expected time; compared by reference only.
 */
package com.obvaria.sbt_integration.ui.sbt.model

import java.io.Serializable

class StopShort(
    val idStop: Int,
    val stop: String,
    val expectedTime: String
) : Serializable
