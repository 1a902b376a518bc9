/*
 * Bundles one student's id and names with lists of their achievements, exams and homework. The
 * list references are fixed, but the ArrayLists themselves can still be changed.
 */
package com.obvaria.sbt_integration.ui.performance.model

import java.io.Serializable

class PerformanceChild(val idStudent : Int,
                       val name : String,
                       val surname1 : String,
                       val achievements: ArrayList<Achievement>,
                       val exams : ArrayList<Exam>,
                       val homework : ArrayList<Homework>) : Serializable
