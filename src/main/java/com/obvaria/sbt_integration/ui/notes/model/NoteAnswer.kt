/*
 * Serializable value holding a reason text and a list of boolean option flags.
 */
package com.obvaria.sbt_integration.ui.notes.model

import java.io.Serializable

class NoteAnswer (val reason: String, val options: MutableList<Boolean>): Serializable {
}
