/*
 * Teacher-side performance data: one student's id and names, plus lists of achievements, images,
 * exams, homework and AchievementChild entries. Each exam and homework entry carries its own list
 * of ChildMark students.
 */
package com.obvaria.sbt_integration.ui.performance.model

import java.io.Serializable

class PerformanceTeacher(val idStudent : Int,
                         val name : String,
                         val surname1 : String,
                         val achievements : ArrayList<Achievement>,
                         val images: ArrayList<Image>,
                         val exams : ArrayList<StudentExam>,
                         val homework : ArrayList<StudentHomework>,
                         val students : ArrayList<AchievementChild>) : Serializable
