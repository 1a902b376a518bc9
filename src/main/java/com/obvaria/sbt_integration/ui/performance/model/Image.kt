package com.obvaria.sbt_integration.ui.performance.model

import java.io.Serializable

/**
 * A logo that an achievement can take.
 */
class Image(val idImage: Int, val image: String) : Serializable
