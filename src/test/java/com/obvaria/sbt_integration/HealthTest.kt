/*
 * Drives HealthActivity against the stub server that AppTest provides, as a parent and as a
 * teacher, and checks both the views and the server's healthCards rows. Each parent test opens the
 * module through parentHealth and waits for the first child's card before acting. child and
 * notesOf then read the server's rows on every call, so a check on saved data waits for the
 * request rather than trusting the view. Note and consent dialogs are taken as the latest dialog,
 * filled or signed by the Dialog extensions below, and submitted by clicking their buttons.
 */
package com.obvaria.sbt_integration

import android.app.Dialog
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import com.github.gcacace.signaturepad.views.SignaturePad
import com.google.gson.JsonObject
import com.obvaria.sbt_integration.ui.health.HealthActivity
import kotlinx.android.synthetic.main.activity_health.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class HealthTest : AppTest() {

    /**
     * Reads the server's row afresh on each call, so a waitFor built on it sees later saves; first
     * throws if no card has that idStudent.
     */
    private fun child(id: Int): JsonObject = server.rows("healthCards").first { it["idStudent"].asInt == id }

    /**
     * Indexes follow the server's array order; the edit test relies on index 1 being the note just
     * added to a child that had one.
     */
    private fun notesOf(id: Int) = child(id).getAsJsonArray("healthNotes").map { it.asJsonObject }

    private fun parentHealth(): HealthActivity {
        // Module 10 is the parent's health module; waiting for the first child's name means the
        // child list has loaded and that child's card (id 600 in the tests below) is on screen.
        val health = openModule(loginAs("parent@oakfield.example"), 10, HealthActivity::class.java)
        waitFor("the first child's card") { health.lblName.text.startsWith("Emma Martin") }
        return health
    }

    /** A stroke across the pad of a dialog laid out on the test screen, as a finger draws it. */
    private fun Dialog.sign(pad: SignaturePad) {
        // The dialog gets no real screen size in the test, so it is measured and laid out at 320
        // by 470 here to give the pad an area for the stroke to land in.
        window!!.decorView.apply {
            measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY))
            layout(0, 0, 320, 470)
        }
        idle()
        // Four events 20 ms apart make one stroke: down at (10,5), moves to (60,30) and (120,60),
        // up at (180,90); y is x/2, so every point stays inside the 320 by 470 layout.
        listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 60f, MotionEvent.ACTION_MOVE to 120f, MotionEvent.ACTION_UP to 180f)
            .forEachIndexed { i, (action, x) -> pad.dispatchTouchEvent(MotionEvent.obtain(0, i * 20L, action, x, x / 2, 0)) }
    }

    private fun Dialog.fill(title: String, note: String, phone: String) {
        // Lets the dialog finish showing before its fields are set; the save click is what runs
        // the app's field check.
        idle()
        findViewById<EditText>(R.id.txtTitleCreateNote).setText(title)
        findViewById<EditText>(R.id.txtNoteBodyCreateNote).setText(note)
        findViewById<EditText>(R.id.txtPhone).setText(phone)
        findViewById<Button>(R.id.btnSave).performClick()
    }

    @Test
    fun parentSeesAChildsHealthCard() {
        val health = parentHealth()
        assertEquals("07/03/2019", health.lblBirthDay.text.toString())
        assertEquals("+44 7700 900111", health.txtEmergency.text.toString())
        assertEquals(1, health.recyNotes.adapter!!.itemCount)
        // The second child has no notes, so switching rows must empty the note list as well as
        // change the date.
        health.recyChild.clickRow(1)
        assertEquals("20/09/2021", health.lblBirthDay.text.toString())
        assertEquals(0, health.recyNotes.adapter!!.itemCount)
    }

    @Test
    fun parentEditsTheDateOfBirthAndTheEmergencyNumber() {
        val health = parentHealth()
        health.txtEmergency.setText("+44 7700 900222")
        // setText alone sends nothing; the focus listener is called directly with hasFocus false,
        // as leaving the field would.
        health.txtEmergency.onFocusChangeListener.onFocusChange(health.txtEmergency, false)
        waitFor("the number") { child(600)["emergencyNumber"].asString == "+44 7700 900222" }
        // The label shows dd/MM/yyyy while the server stores yyyy-MM-dd, so 08/03/2019 must arrive
        // as 2019-03-08; setting the text is enough to start the save.
        health.lblBirthDay.text = "08/03/2019"
        waitFor("the date") { child(600)["dateOfBirth"].asString == "2019-03-08" }
    }

    @Test
    fun parentAddsEditsAndDeletesAHealthNote() {
        val health = parentHealth()
        // The child starts with one note, so after the add the server holds two and the new one is
        // row 1, the row clicked next.
        shadowOf(health).clickMenuItem(R.id.app_add_excuse)
        ShadowDialog.getLatestDialog().fill("Asthma", "Inhaler in the bag", "+44 7700 900333")
        waitFor("the new note") { notesOf(600).size == 2 }
        waitFor("the list") { health.recyNotes.adapter!!.itemCount == 2 }
        // Clicking a row opens the dialog for that note, so the next save edits it in place and
        // btnDelete removes it.
        health.recyNotes.clickRow(1)
        ShadowDialog.getLatestDialog().fill("Asthma (mild)", "Inhaler in the bag", "+44 7700 900333")
        waitFor("the edit") { notesOf(600)[1]["title"].asString == "Asthma (mild)" }
        health.recyNotes.clickRow(1)
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btnDelete).performClick()
        waitFor("the deletion") { notesOf(600).size == 1 }
    }

    @Test
    fun aHealthNoteNeedsATitleANoteAndAPhone() {
        val health = parentHealth()
        shadowOf(health).clickMenuItem(R.id.app_add_excuse)
        // An empty note, then an empty title: each save must stop with the all_fields toast and
        // leave the server's single note as it was.
        ShadowDialog.getLatestDialog().fill("Asthma", "", "+44 7700 900333")
        assertEquals(health.getString(R.string.all_fields), ShadowToast.getTextOfLatestToast())
        ShadowDialog.getLatestDialog().fill("", "Inhaler", "+44 7700 900333")
        assertEquals(health.getString(R.string.all_fields), ShadowToast.getTextOfLatestToast())
        assertEquals(1, notesOf(600).size)
    }

    @Test
    fun parentGivesAndRemovesHealthConsent() {
        val health = parentHealth()
        // Send is clicked only after a stroke is drawn; once stored, the same button reads
        // remove_consent and a second click clears the flag.
        health.btnGiveConsent.performClick()
        ShadowDialog.getLatestDialog().apply {
            sign(findViewById(R.id.signaturePad))
            findViewById<Button>(R.id.btnSend).performClick()
        }
        waitFor("the consent") { child(600)["healthConsent"].asBoolean }
        waitFor("the remove button") { health.btnGiveConsent.text == health.getString(R.string.remove_consent) }
        health.btnGiveConsent.performClick()
        waitFor("the consent removed") { !child(600)["healthConsent"].asBoolean }
    }

    @Test
    fun teacherSeesTheHealthOfAClassesChildren() {
        val health = openModule(loginAs("teacher@oakfield.example"), 11, HealthActivity::class.java)
        waitFor("the first child of the first class") { health.lblName.text.startsWith("Emma Martin") }
        assertEquals(1, health.recyNotes.adapter!!.itemCount)
        // The teacher's module 11 lists children by class; choosing spinner entry 1 loads the
        // other class, whose first child has no notes.
        health.spnClassChoose.choose(1)
        waitFor("the other class") { health.lblName.text.startsWith("Ava Young") }
        assertEquals(0, health.recyNotes.adapter!!.itemCount)
    }

    @Test
    fun healthConsentNeedsASignature() {
        val health = parentHealth()
        health.btnGiveConsent.performClick()
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btnSend).performClick()
        assertEquals(health.getString(R.string.must_sign_consent), ShadowToast.getTextOfLatestToast())
        // No request is expected here, so there is nothing to wait on; the sleep and idle give any
        // stray save time to land before the flag is checked.
        Thread.sleep(500)
        idle()
        assertFalse(child(600)["healthConsent"].asBoolean)
    }

    @Test
    fun aChildWithoutABirthdayKeepsNoneWhenItsEmergencyNumberIsSaved() {
        // Blanks child 601's stored date before the screen loads it, so its card shows an empty
        // birthday.
        server.table("healthCards").map { it.asJsonObject }.first { it["idStudent"].asInt == 601 }.addProperty("dateOfBirth", "")
        val health = parentHealth()
        health.recyChild.clickRow(1)
        assertEquals("", health.lblBirthDay.text.toString())
        health.txtEmergency.setText("+44 7700 900444")
        health.txtEmergency.onFocusChangeListener.onFocusChange(health.txtEmergency, false)
        waitFor("the number") { child(601)["emergencyNumber"].asString == "+44 7700 900444" }
        // Saving the number must send the blank date back as blank and must not borrow child 600's
        // date, which stays 2019-03-07.
        assertEquals("", child(601)["dateOfBirth"].asString)
        assertEquals("2019-03-07", child(600)["dateOfBirth"].asString)
    }
}
