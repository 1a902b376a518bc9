/*
 * Robolectric tests of the notes module for parent and teacher accounts. A parent's NotesActivity
 * lists three pending notes and one viewed note. openPending opens a pending row in
 * DetailsNoteActivity, where options, a signature and the send button produce a row in the
 * noteAnswers table, read back through answer. Teacher tests use the same screens to hide a note
 * and CreateNoteTeacherActivity to add one, checking the validation toasts in the order the screen
 * raises them.
 */
package com.obvaria.sbt_integration

import android.app.Activity
import android.view.View
import android.widget.Button
import com.google.gson.JsonObject
import com.obvaria.sbt_integration.ui.notes.CreateNoteTeacherActivity
import com.obvaria.sbt_integration.ui.notes.DetailsNoteActivity
import com.obvaria.sbt_integration.ui.notes.NotesActivity
import kotlinx.android.synthetic.main.activity_create_note_teacher.*
import kotlinx.android.synthetic.main.activity_details_note.*
import kotlinx.android.synthetic.main.activity_notes.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class NotesTest : AppTest() {

    /**
     * Only answers by user 1 count; null means that user has no answer row for the note, not even
     * a read mark.
     */
    private fun answer(idNote: Int): JsonObject? = server.rows("noteAnswers")
        .firstOrNull { it["idNote"].asInt == idNote && it["idUserapp"].asInt == 1 }

    private fun parentNotes(): NotesActivity {
        val notes = openModule(loginAs("parent@oakfield.example"), 4, NotesActivity::class.java)
        waitFor("the notes") { notes.rcPendingNotes.adapter?.itemCount == 3 }
        return notes
    }

    /** Opens a pending note (newest first: 600 trip with signature, 601 multiple with a reason, 602 info). */
    private fun openPending(notes: NotesActivity, position: Int): DetailsNoteActivity {
        notes.rcPendingNotes.clickRow(position)
        return started(notes, DetailsNoteActivity::class.java)
    }

    @Test
    fun parentSeesPendingAndViewedNotesAndAnInfoNoteIsMarkedReadOnOpen() {
        val notes = parentNotes()
        // The viewed list already holds one note before anything is opened.
        assertEquals(1, notes.rcArchievedNotes.adapter!!.itemCount)
        val details = openPending(notes, 2)
        assertEquals("Sports day", details.lblNoteDetailsTittle.text.toString())
        // Opening an info note is enough to write its read mark; the user sends nothing.
        waitFor("the note marked read") { answer(602)?.get("read")?.asBoolean == true }
        // Only the opened note gets a row: the trip note, never opened here, has none.
        assertNull(answer(600))
    }

    @Test
    fun parentAnswersAndSignsANote() {
        val details = openPending(parentNotes(), 0)
        // Ticks the first option; the second stays unticked, which the answers value below records
        // as false.
        details.rcNoteOptions.clickRow(0)
        details.lblSign.performClick()
        idle()
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btnSend).performClick()
        details.btnSendNoteResponse.performClick()
        waitFor("the screen closed") { details.isFinishing }
        // Options are stored as one boolean per option in list order, so ticking only the first
        // gives [true,false].
        assertEquals("[true,false]", answer(600)!!["answers"].asJsonObject["options"].toString())
        assertTrue(answer(600)!!.has("sign"))
    }

    @Test
    fun anAnswerNeedsAnOptionAndTheSignatureThatTheNoteAsksFor() {
        val notes = parentNotes()
        val trip = openPending(notes, 0)
        // Sending with no option ticked is refused first, before the signature is checked.
        trip.btnSendNoteResponse.performClick()
        assertEquals(trip.getString(R.string.least_one_option), ShadowToast.getTextOfLatestToast())
        trip.rcNoteOptions.clickRow(1)
        trip.btnSendNoteResponse.performClick()
        assertEquals(trip.getString(R.string.must_sign_note), ShadowToast.getTextOfLatestToast())
        idle()
        // idle runs pending work first, so the null answers value shows that neither refused send
        // reached the server.
        assertNull(answer(600)?.get("answers"))
    }

    @Test
    fun anAnsweredNoteIsReadOnly() {
        val notes = parentNotes()
        // The archived list is revealed before its row is clicked.
        notes.lblShowAndHideNotes.performClick()
        notes.rcArchievedNotes.clickRow(0)
        val details = started(notes, DetailsNoteActivity::class.java)
        assertEquals(View.GONE, details.btnSendNoteResponse.visibility)
        assertFalse(details.txtNoteDetailsReason.isEnabled)
    }

    @Test
    fun teacherDeletesANote() {
        val notes = openModule(loginAs("teacher@oakfield.example"), 8, NotesActivity::class.java)
        waitFor("the notes") { notes.rcPendingNotes.adapter?.itemCount == 4 }
        notes.rcPendingNotes.clickRow(0)
        val details = started(notes, DetailsNoteActivity::class.java)
        // For a teacher the same button hides the note: the first note row is marked hidden rather
        // than removed.
        details.btnSendNoteResponse.performClick()
        waitFor("the screen closed") { details.isFinishing }
        assertTrue(server.rows("notes")[0]["hidden"].asBoolean)
    }

    @Test
    fun teacherCreatesANoteWithATitleAndABody() {
        val notes = openModule(loginAs("teacher@oakfield.example"), 8, NotesActivity::class.java)
        shadowOf(notes).clickMenuItem(R.id.app_add_excuse)
        val create = started(notes, CreateNoteTeacherActivity::class.java)
        waitFor("the classes") { create.spnClass.adapter?.count == 2 }
        create.btnSave.performClick()
        // The title is checked before the body, each refusal with its own toast.
        assertEquals(create.getString(R.string.title_empty), ShadowToast.getTextOfLatestToast())
        create.txtTitleCreateNote.setText("Swimming")
        create.btnSave.performClick()
        assertEquals(create.getString(R.string.details_not_empty), ShadowToast.getTextOfLatestToast())
        create.txtNoteBodyCreateNote.setText("Bring a towel on Monday.")
        // Type position 1 is saved as "single", and the options are added in typing order, giving
        // the JSON array checked below.
        create.spnType.setSelection(1)
        listOf("Yes", "No").forEach { create.txtOption.setText(it); create.btnAddOption.performClick() }
        create.chkNeedsSign.isChecked = true
        create.btnSave.performClick()
        waitFor("the note") { create.isFinishing }
        val note = server.rows("notes").last()
        // needsSign is stored as the string 1 once the box is ticked.
        assertEquals(listOf("Swimming", "single", "[\"Yes\",\"No\"]", "1"),
            listOf(note["title"].asString, note["type"].asString, note["options"].toString(), note["needsSign"].asString))
        // The create screen hands RESULT_OK back to NotesActivity when it saves.
        assertEquals(Activity.RESULT_OK, shadowOf(create).resultCode)
    }
}
