/*
 * Holds one note tied to a student by idStudent; severity and type are integer ids, and the text
 * fields are mutable.
 */
package com.obvaria.sbt_integration.ui.health.model

data class HealthNote(
   val idHealthNote: Int,
   val idStudent: Int,
   val idHealthNoteSeverity:Int,
   val idHealthNoteType: Int,
   var title: String,
   var content: String,
   var phone: String
)
