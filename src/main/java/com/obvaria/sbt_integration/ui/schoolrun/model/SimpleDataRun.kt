/*
 * Bundles four IdName lists; serializing an instance succeeds only if IdName is also Serializable.
 */
package com.obvaria.sbt_integration.ui.schoolrun.model

import java.io.Serializable

data class SimpleDataRun(
    val classes: ArrayList<IdName>,
    val children: ArrayList<IdName>,
    val stops: ArrayList<IdName>,
    val subSchoolRun: ArrayList<IdName>
): Serializable
