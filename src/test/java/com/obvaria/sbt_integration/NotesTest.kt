package com.obvaria.sbt_integration

import android.app.Activity
import android.content.Intent
import android.os.Parcel
import android.view.View
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.obvaria.sbt_integration.ui.HomeActivity
import com.obvaria.sbt_integration.ui.notes.CreateNoteTeacherActivity
import com.obvaria.sbt_integration.ui.notes.DetailsNoteActivity
import com.obvaria.sbt_integration.ui.notes.NotesActivity
import com.obvaria.sbt_integration.utils.userLogged
import kotlinx.android.synthetic.main.activity_create_note_teacher.*
import kotlinx.android.synthetic.main.activity_details_note.*
import kotlinx.android.synthetic.main.activity_notes.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Opens a module of the logged-in home as a tap on its tile does, and builds the screen that it starts. */
internal fun <T : Activity> AppTest.openModule(home: HomeActivity, moduleId: Int, cls: Class<T>): T {
    home.onModuleClick(View(home), 0, userLogged!!.modules.first { it.moduleId == moduleId })
    return started(home, cls)
}

/** Builds the activity that [from] started last, its extras passed through a parcel as the system does. */
internal fun <T : Activity> started(from: Activity, cls: Class<T>): T {
    val intent = shadowOf(from).nextStartedActivity
    val parcel = Parcel.obtain()
    intent.writeToParcel(parcel, 0)
    parcel.setDataPosition(0)
    return Robolectric.buildActivity(cls, Intent.CREATOR.createFromParcel(parcel)).setup().get()
}

/** A row of a list, laid out first: a list that the screen has only just filled has no rows yet. */
internal fun RecyclerView.row(position: Int): View {
    measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
    layout(0, 0, 1080, 1920)
    return findViewHolderForAdapterPosition(position)!!.itemView
}

internal fun RecyclerView.clickRow(position: Int) = row(position).performClick()

class NotesTest : AppTest() {

    private fun answer(idNote: Int): JsonObject? = server.table("noteAnswers").map { it.asJsonObject }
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
        assertEquals(1, notes.rcArchievedNotes.adapter!!.itemCount)
        val details = openPending(notes, 2)
        assertEquals("Sports day", details.lblNoteDetailsTittle.text.toString())
        waitFor("the note marked read") { answer(602)?.get("read")?.asBoolean == true }
        assertNull(answer(600))
    }

    @Test
    fun parentAnswersAndSignsANote() {
        val details = openPending(parentNotes(), 0)
        details.rcNoteOptions.clickRow(0)
        details.lblSign.performClick()
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btnSend).performClick()
        details.btnSendNoteResponse.performClick()
        waitFor("the answer") { answer(600)?.has("answers") == true }
        assertEquals("[true,false]", answer(600)!!["answers"].asJsonObject["options"].toString())
        assertTrue(answer(600)!!.has("sign"))
        assertTrue(details.isFinishing)
    }

    @Test
    fun anAnswerNeedsAnOptionAndTheSignatureThatTheNoteAsksFor() {
        val notes = parentNotes()
        val trip = openPending(notes, 0)
        trip.btnSendNoteResponse.performClick()
        assertEquals(trip.getString(R.string.least_one_option), ShadowToast.getTextOfLatestToast())
        trip.rcNoteOptions.clickRow(1)
        trip.btnSendNoteResponse.performClick()
        assertEquals(trip.getString(R.string.must_sign_note), ShadowToast.getTextOfLatestToast())
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertNull(answer(600)?.get("answers"))
    }

    @Test
    fun anAnsweredNoteIsReadOnly() {
        val notes = parentNotes()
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
        details.btnSendNoteResponse.performClick()
        waitFor("the note hidden") { server.table("notes")[0].asJsonObject["hidden"].asBoolean }
        assertTrue(details.isFinishing)
    }

    @Test
    fun teacherCreatesANoteWithATitleAndABody() {
        val notes = openModule(loginAs("teacher@oakfield.example"), 8, NotesActivity::class.java)
        shadowOf(notes).clickMenuItem(R.id.app_add_excuse)
        val create = started(notes, CreateNoteTeacherActivity::class.java)
        waitFor("the classes") { create.spnClass.adapter?.count == 2 }
        create.btnSave.performClick()
        assertEquals(create.getString(R.string.title_empty), ShadowToast.getTextOfLatestToast())
        create.txtTitleCreateNote.setText("Swimming")
        create.btnSave.performClick()
        assertEquals(create.getString(R.string.details_not_empty), ShadowToast.getTextOfLatestToast())
        create.txtNoteBodyCreateNote.setText("Bring a towel on Monday.")
        create.spnType.setSelection(1)
        listOf("Yes", "No").forEach { create.txtOption.setText(it); create.btnAddOption.performClick() }
        create.chkNeedsSign.isChecked = true
        create.btnSave.performClick()
        waitFor("the note") { create.isFinishing }
        val note = server.table("notes").last().asJsonObject
        assertEquals(listOf("Swimming", "single", "[\"Yes\",\"No\"]", "1"),
            listOf(note["title"].asString, note["type"].asString, note["options"].toString(), note["needsSign"].asString))
        assertEquals(Activity.RESULT_OK, shadowOf(create).resultCode)
    }
}
