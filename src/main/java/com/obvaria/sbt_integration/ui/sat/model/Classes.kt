/*
 * Pairs a class id with its class name, serializable.
 */
package com.obvaria.sbt_integration.ui.sat.model

import java.io.Serializable

class Classes (
    val idClass : Int,
    val className : String
) : Serializable
