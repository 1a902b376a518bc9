/*
 * Serializable note record: id, display texts, option labels, its NoteAnswer, read flag, class,
 * teacher and needsSign value.
 */
package com.obvaria.sbt_integration.ui.notes.model

import java.io.Serializable

/**
 * type, answers, read, className, teacher and needsSign can be reassigned after construction; the
 * other fields are fixed.
 */
class NoteModel (val idNote: Int, val title: String?, val subtitle: String?, val date: String?,
                 val hour: String?, var type: String?, val content: String?, val options: List<String>,
                 var answers: NoteAnswer, var read: Boolean?, var className: String?, var teacher: String?,
                 var needsSign: Int) : Serializable {
}
