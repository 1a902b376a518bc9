/*
 * Bundles a student's identity, consent flag, emergency number and birth-date string with a
 * mutable HealthNote list.
 */
package com.obvaria.sbt_integration.ui.health.model

data class ChildHealth (
   val idStudent: Int,
   val name: String,
   val surname1: String,
   val surname2: String,
   var healthConsent: Boolean,
   var emergencyNumber: String,
   var dateOfBirth: String,
   var healthNotes: ArrayList<HealthNote>
)
