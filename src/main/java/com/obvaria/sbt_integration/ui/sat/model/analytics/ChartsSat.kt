/*
 * Serializable bundle of attendance data for charts: a today entry, a global entry, and lists of
 * SubjectAn for subjects and two weeks.
 */
package com.obvaria.sbt_integration.ui.sat.model.analytics

import java.io.Serializable

class ChartsSat(val today: SubjectAn,
                val subjects: ArrayList<SubjectAn>,
                val twoWeeks: ArrayList<SubjectAn>,
                val global: SubjectAn) : Serializable{

}
