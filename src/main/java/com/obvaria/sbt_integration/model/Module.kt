/*
 * Describes one module by id, name, color and icon as a Serializable data class.
 */
package com.obvaria.sbt_integration.model

import java.io.Serializable

data class Module(val moduleId: Int, val name: String, val color: String, val icon: String) : Serializable {

}
