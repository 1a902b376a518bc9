/*
 * Serializable pair of lists; the references are fixed, but the list contents stay mutable.
 */
package com.obvaria.sbt_integration.ui.sbt.model

import java.io.Serializable

class InfoLate(val students: ArrayList<StudentLate>,
               val lateRoutes: ArrayList<Route>): Serializable
