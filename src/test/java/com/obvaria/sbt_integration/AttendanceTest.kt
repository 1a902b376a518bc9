/*
 * Tests the attendance module against the stub server. A parent can view the day's lessons, send
 * excuses in advance or answer pending ones, and see the analytics charts. A teacher can accept or
 * reject excuses, open other classes and take a lesson's attendance. SatTest supplies the helpers.
 * started() pops the next started intent, checks its target, remembers it and builds that screen
 * from a parcelled copy. returnResult() hands a finished screen's result back under that
 * remembered intent, so it belongs right after the started() call for the screen it answers. Rows
 * are read through rowAt, which lays the window out at 320 x 470 and scrolls first. Assertions
 * read the satExcuses and satAttendance tables directly.
 */
package com.obvaria.sbt_integration

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import android.os.Parcel
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.karumi.dexter.DexterActivity
import com.obvaria.sbt_integration.ui.sat.AnalyticsActivity
import com.obvaria.sbt_integration.ui.sat.AttendanceActivity
import com.obvaria.sbt_integration.ui.sat.OtherClassActivity
import com.obvaria.sbt_integration.ui.sat.SendExcuseActivity
import com.obvaria.sbt_integration.ui.sat.SetupClassActivity
import com.obvaria.sbt_integration.ui.sat.ValidateExcuseActivity
import com.obvaria.sbt_integration.utils.userLogged
import kotlinx.android.synthetic.main.activity_analytics.*
import kotlinx.android.synthetic.main.activity_attendance.*
import kotlinx.android.synthetic.main.activity_other_class.*
import kotlinx.android.synthetic.main.activity_send_excuse.*
import kotlinx.android.synthetic.main.activity_setup_class.*
import kotlinx.android.synthetic.main.activity_validate_excuse.*
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubserver.Reply
import java.io.File
import java.time.LocalDate
import java.util.Calendar

/** What the attendance and performance tests share: building started screens, lists, dialogs. */
abstract class SatTest : AppTest() {

    /**
     * Holds only the intent of the last started() call. Building another started screen replaces
     * it.
     */
    private var lastStarted: Intent? = null


    /** Builds the activity that [from] started last, its extras passed through a parcel as the system does. */
    protected fun <T : Activity> started(from: Activity, cls: Class<T>): T {
        // Consumes the intent from the queue, so each started screen can be built once from it.
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(cls.name, intent.component?.className)
        lastStarted = intent
        // Writing the intent to a parcel and reading it back gives the new screen copies of its
        // extras. Extras that cannot be parcelled fail here as they would on a device.
        val parcel = Parcel.obtain()
        intent.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        return Robolectric.buildActivity(cls, Intent.CREATOR.createFromParcel(parcel)).setup().get()
    }

    /** Hands the result of a finished screen back to the screen (or fragment) that started it last. */
    protected fun returnResult(to: Activity, from: Activity) =
        shadowOf(to).receiveResult(lastStarted, shadowOf(from).resultCode, shadowOf(from).resultIntent)

    /** Opens a module of the logged-in home as a tap on its tile does. */
    protected fun <T : Activity> module(user: String, moduleId: Int, cls: Class<T>): T {
        val home = loginAs(user)
        // The tile position is given as 0, because the module is looked up by moduleId. first
        // throws if the logged user lacks that module.
        home.onModuleClick(View(home), 0, userLogged!!.modules.first { it.moduleId == moduleId })
        return started(home, cls)
    }

    /**
     * Lays a view tree out on the test screen (320 x 470 px) and runs what that posts, as a frame
     * would; no larger, so that a view's drawing cache (which the blur draws) fits.
     */
    protected fun View.laidOut() {
        // EXACTLY specs force the tree to 320 x 470 whatever the views ask for.
        measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY))
        layout(0, 0, 320, 470)
        // Idling the main looper runs what the layout posted, as a drawn frame would.
        shadowOf(Looper.getMainLooper()).idle()
    }

    protected fun Activity.laidOut() = window.decorView.laidOut()

    /** A row of a list as the screen shows it. */
    protected fun RecyclerView.rowAt(position: Int): View {
        // The first layout gives the list its size and rows. After scrollToPosition, the second
        // layout binds the holder for that position. The !! throws if it is still unbound.
        rootView.laidOut()
        scrollToPosition(position)
        rootView.laidOut()
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * Gives -1 while no adapter is set, so a wait for a count of 0 cannot end before the list
     * exists.
     */
    protected fun RecyclerView.count() = adapter?.itemCount ?: -1

    /**
     * Null while the fragment holding the list is not attached, so the waits use ?. on it.
     */
    protected fun list(activity: Activity, id: Int): RecyclerView? = activity.findViewById(id)

    protected fun text(row: View, id: Int) = row.findViewById<TextView>(id).text.toString()

    /** The dialog shown last, laid out. */
    protected fun latestDialog(): Dialog = ShadowDialog.getLatestDialog().also { it.window!!.decorView.laidOut() }

    /**
     * Each row of the named server table as a JSON object, read at call time.
     */
    protected fun rows(table: String) = server.table(table).map { it.asJsonObject }
}

class AttendanceTest : SatTest() {

    private fun attendance(user: String) =
        module(user, if (user.startsWith("teacher")) 7 else 2, AttendanceActivity::class.java)


    /**
     * first throws if no excuse has that id.
     */
    private fun excuse(id: Int): JsonObject = rows("satExcuses").first { it["idExcuse"].asInt == id }

    private fun parentCheckList(): AttendanceActivity {
        val attendance = attendance("parent@oakfield.example")
        // The first child is shown first, and their lessons of the day make two rows.
        waitFor("Emma's lessons of today") { list(attendance, R.id.rcCheckFragment)?.count() == 2 }
        return attendance
    }

    private fun parentExcuses(): AttendanceActivity {
        val attendance = parentCheckList()
        // rl2 switches to the excuses tab. The wait only needs its pending list to exist.
        attendance.rl2.performClick()
        waitFor("the excuses tab") { list(attendance, R.id.rcPendingExcuseFragment) != null }
        return attendance
    }

    private fun teacherAttendance(): AttendanceActivity {
        val attendance = attendance("teacher@oakfield.example")
        waitFor("the teacher's lessons of today") { list(attendance, R.id.rcCheckFragment)?.count() == 2 }
        return attendance
    }

    private fun teacherExcuses(): AttendanceActivity {
        val attendance = teacherAttendance()
        attendance.rl2.performClick()
        // The teacher's excuses tab is ready once exactly one pending excuse is listed.
        waitFor("the excuses tab") { list(attendance, R.id.rcPendingExcuseFragment)?.count() == 1 }
        return attendance
    }

    @Test
    fun parentSeesTodaysLessonsOfAChildAndSwitchesChild() {
        val attendance = parentCheckList()
        // The child selector shows the selected child's initials.
        assertEquals("EM", attendance.lblSon.text.toString())
        val maths = list(attendance, R.id.rcCheckFragment)!!.rowAt(0)
        assertEquals("Maths", text(maths, R.id.lblSubjectCheck))
        assertEquals("Peter Hall", text(maths, R.id.lblDetailCheck))
        assertEquals(attendance.getString(R.string.not_started), text(maths, R.id.lblStatusCheck))

        // The screen is laid out before opening the child selector, so its dialog list can be laid
        // out and clicked.
        attendance.laidOut()
        attendance.rlSon.performClick()
        list(attendance, R.id.lvchildsDialogAttendance)!!.rowAt(1).performClick()
        // Choosing the second row changes the initials and reloads that child's lessons.
        assertEquals("LM", attendance.lblSon.text.toString())
        waitFor("Leo's lessons") { list(attendance, R.id.rcCheckFragment)?.count() == 2 }
    }

    private fun excuseInAdvance(attendance: AttendanceActivity): SendExcuseActivity {
        // The "add excuse" menu item starts SendExcuseActivity, which is built from the started
        // intent.
        shadowOf(attendance).clickMenuItem(R.id.app_add_excuse)
        return started(attendance, SendExcuseActivity::class.java)
    }

    private fun pickToday(send: SendExcuseActivity) {
        send.txtDateExcuse2.performClick()
        val today = Calendar.getInstance()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
            // Calendar months are zero-based, as updateDate expects, so today's fields can be
            // passed straight through.
            updateDate(today[Calendar.YEAR], today[Calendar.MONTH], today[Calendar.DAY_OF_MONTH])
            getButton(DatePickerDialog.BUTTON_POSITIVE).performClick()
        }
        // Once a date is chosen, its subjects load. The three rows include the "all day" row at
        // position 0.
        waitFor("the subjects of today") { send.recySubjects.count() == 3 }
    }

    /**
     * Clicks the checkbox in the row, not the row itself.
     */
    private fun check(send: SendExcuseActivity, position: Int) =
        send.recySubjects.rowAt(position).findViewById<CheckBox>(R.id.chkOptionNote).performClick()

    /** Gives the permission; Dexter checks it in a screen of its own until it has seen it granted. */
    private fun attach(send: SendExcuseActivity, slot: View) {
        // The permission is granted before the click. If Dexter started its own screen to check
        // the permission, that screen is built so its check runs to the end.
        shadowOf(send.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        slot.performClick()
        if (shadowOf(send).peekNextStartedActivity()?.component?.className == DexterActivity::class.java.name)
            started(send, DexterActivity::class.java)
        // Idling delivers Dexter's granted result, which lets the attach go on to its chooser or
        // picker.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun parentSendsAnExcuseInAdvanceWithAPhotoAndAPdf() {
        val send = excuseInAdvance(parentCheckList())
        pickToday(send)
        check(send, 2)
        send.txtMessageExcuse.setText("Swimming gala")

        attach(send, send.imgPicExcuse)
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1)
        val camera = shadowOf(send).nextStartedActivityForResult
        // The camera result carries an 8 x 8 bitmap in the "data" extra.
        shadowOf(send).receiveResult(camera.intent, Activity.RESULT_OK, Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)))

        attach(send, send.imgFileExcuse1)
        // The file slot starts a picker directly, which is answered with a temporary PDF file's
        // URI.
        val picker = shadowOf(send).nextStartedActivityForResult
        val pdf = File.createTempFile("note", ".pdf").apply { writeText("%PDF-1.4") }
        shadowOf(send).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(android.net.Uri.fromFile(pdf)))

        // A successful send finishes the screen and shows excuse_sent.
        send.btnSendExcuse.performClick()
        waitFor("the excuse to be sent") { send.isFinishing }
        assertEquals(send.getString(R.string.excuse_sent), ShadowToast.getTextOfLatestToast())
        // single throws unless exactly one excuse is dated today. The checked row 2 is sent as
        // idSubjectTimetable 502.
        val sent = rows("satExcuses").single { it["date"].asString == LocalDate.now().toString() }
        assertEquals(listOf(502, "sent", "Swimming gala"), listOf(sent["idSubjectTimetable"].asInt, sent["type"].asString, sent["message"].asString))
        assertTrue(sent["image1"].asString.isNotEmpty() && sent["file1"].asString.isNotEmpty())
        // Only one photo was attached, so the second image slot stays empty.
        assertEquals("", sent["image2"].asString)
    }

    @Test
    fun anExcuseInAdvanceNeedsADateASubjectAndAMessage() {
        val send = excuseInAdvance(parentCheckList())
        // The checks come in this order: date, then subject, then message. Each click reports only
        // the first check that fails.
        send.btnSendExcuse.performClick()
        assertEquals(send.getString(R.string.you_select_date), ShadowToast.getTextOfLatestToast())
        pickToday(send)
        send.btnSendExcuse.performClick()
        assertEquals(send.getString(R.string.you_select_subject), ShadowToast.getTextOfLatestToast())
        // "all day" checks every subject of the date
        check(send, 0)
        send.btnSendExcuse.performClick()
        assertEquals(send.getString(R.string.message_empty), ShadowToast.getTextOfLatestToast())
        assertFalse(send.isFinishing)
        // None of the refused sends added a row, so the table still holds the 3 seeded excuses.
        assertEquals(3, server.table("satExcuses").size())
    }

    @Test
    fun parentAnswersAPendingExcuse() {
        val attendance = parentExcuses()
        val pending = list(attendance, R.id.rcPendingExcuseFragment)!!
        assertEquals(1, pending.count())
        pending.rowAt(0).performClick()
        // Tapping a pending excuse opens the send screen for that lesson.
        val send = started(attendance, SendExcuseActivity::class.java)
        assertEquals("English", send.lblSubjectExcuse1.text.toString())
        // Opening the excuse marks it read: the server's readBy list comes to hold 1.
        waitFor("the excuse marked read") { excuse(501)["readBy"].asJsonArray.any { it.asInt == 1 } }

        send.txtMessageExcuse.setText("She was ill")
        send.btnSendExcuse.performClick()
        waitFor("the excuse to be sent") { send.isFinishing }
        assertEquals(listOf("sent", "She was ill"), listOf(excuse(501)["type"].asString, excuse(501)["message"].asString))
        // Handing the result back makes the screen reload its lists, and the answered excuse
        // leaves the pending list.
        returnResult(attendance, send)
        waitFor("the lists to reload") { list(attendance, R.id.rcPendingExcuseFragment)!!.count() == 0 }
    }

    @Test
    fun aSentExcuseIsReadOnlyAndAnEmptyAnswerIsRefused() {
        val attendance = parentExcuses()
        // Shows the archived list, whose first row is an excuse already sent.
        attendance.findViewById<View>(R.id.lblShowAndHideExcuse).performClick()
        list(attendance, R.id.rcArchievedExcuseFragment)!!.rowAt(0).performClick()
        val sent = started(attendance, SendExcuseActivity::class.java)
        // A sent excuse opens read-only, with no send button and a disabled message field that
        // shows the saved text.
        assertEquals(View.GONE, sent.btnSendExcuse.visibility)
        assertFalse(sent.txtMessageExcuse.isEnabled)
        assertEquals("Dentist appointment in the morning", sent.txtMessageExcuse.text.toString())

        list(attendance, R.id.rcPendingExcuseFragment)!!.rowAt(0).performClick()
        val pending = started(attendance, SendExcuseActivity::class.java)
        pending.btnSendExcuse.performClick()
        assertEquals(pending.getString(R.string.message_empty), ShadowToast.getTextOfLatestToast())
        // The refused empty answer leaves the excuse pending on the server.
        assertEquals("pending", excuse(501)["type"].asString)
    }

    @Test
    fun teacherAcceptsAnExcuse() {
        val attendance = teacherExcuses()
        list(attendance, R.id.rcPendingExcuseFragment)!!.rowAt(0).performClick()
        // A teacher's tap opens the validation screen, not the send screen.
        val validate = started(attendance, ValidateExcuseActivity::class.java)
        assertEquals("Emma Martin", validate.lblStudentValidate.text.toString())
        validate.btnAcceptValidate.performClick()
        waitFor("the decision") { validate.isFinishing }
        // Accepting sets the excuse's type to accepted before the screen finishes.
        assertEquals("accepted", excuse(502)["type"].asString)
        returnResult(attendance, validate)
        waitFor("the pending list to empty") { list(attendance, R.id.rcPendingExcuseFragment)!!.count() == 0 }
    }

    @Test
    fun aRejectionNeedsAReason() {
        val attendance = teacherExcuses()
        list(attendance, R.id.rcPendingExcuseFragment)!!.rowAt(0).performClick()
        val validate = started(attendance, ValidateExcuseActivity::class.java)
        validate.btnRejectValidate.performClick()
        // Rejecting with no reason is refused locally, and the excuse stays sent.
        assertEquals(validate.getString(R.string.reject_reason_empty), ShadowToast.getTextOfLatestToast())
        assertEquals("sent", excuse(502)["type"].asString)
        validate.txtReasonValidate.setText("No appointment card")
        validate.btnRejectValidate.performClick()
        // With a reason filled in, the rejection saves both the type and the reason text.
        waitFor("the rejection") { excuse(502)["type"].asString == "rejected" }
        assertEquals("No appointment card", excuse(502)["reason"].asString)
    }

    @Test
    fun teacherOpensALessonOfAnotherClass() {
        val attendance = teacherAttendance()
        // The teacher's second lesson today is with another class.
        assertEquals("Year 6 B", text(list(attendance, R.id.rcCheckFragment)!!.rowAt(1), R.id.lblDetailCheck))
        attendance.imgOtherClass.performClick()
        val other = started(attendance, OtherClassActivity::class.java)
        // The other-class screen is laid out so its list and spinner can load and show.
        other.laidOut()
        waitFor("Year 7 A's lessons") { other.rcOtherClass.count() == 2 }
        // Selecting spinner position 2 loads that class, which has one lesson.
        other.spnOtherClass.setSelection(2)
        other.laidOut()
        waitFor("Year 8 A's lessons") { other.rcOtherClass.count() == 1 }
        other.rcOtherClass.rowAt(0).performClick()
        val lesson = started(other, SetupClassActivity::class.java)
        assertEquals("Year 8 A", lesson.lblTeacherNameSetupClass.text.toString())
        // The lesson screen lists the two students of that class.
        assertEquals(2, lesson.rcChildsSetupClass.count())
    }

    @Test
    fun teacherTakesTheAttendanceOfALesson() {
        val attendance = teacherAttendance()
        list(attendance, R.id.rcCheckFragment)!!.rowAt(0).performClick()
        val lesson = started(attendance, SetupClassActivity::class.java)
        // The state button opens the dialog that starts the lesson.
        lesson.btnStateSetupClass.performClick()
        latestDialog().findViewById<View>(R.id.btnStartClassDialogClass).performClick()
        // Emma: present → absent; Leo: a reason of his own
        lesson.rcChildsSetupClass.rowAt(0).findViewById<View>(R.id.btnAttendanceChild).performClick()
        // A long click opens a dialog for a status with a reason of the student's own.
        lesson.rcChildsSetupClass.rowAt(1).findViewById<View>(R.id.btnAttendanceChild).performLongClick()
        latestDialog().apply {
            findViewById<EditText>(R.id.txtNewStateDialog).setText("Music lesson")
            findViewById<Button>(R.id.btnSendStateDialog).performClick()
        }
        // Saving a lesson that is not yet started finishes the screen once the server has stored
        // the marks.
        lesson.btnSaveNotifySetupClass.performClick()
        waitFor("the attendance to be saved") { lesson.isFinishing }

        val today = LocalDate.now().toString()
        // Maps each student id to their status and reason for today.
        val marks = rows("satAttendance").filter { it["date"].asString == today }
            .associate { it["idStudent"].asInt to listOf(it["status"].asString, it["reason"].asString) }
        // The reason typed as "Music lesson" is stored as "music lesson" with status late.
        assertEquals(mapOf(600 to listOf("absent", ""), 601 to listOf("late", "music lesson")), marks)
        // An absence makes the server create a pending excuse for that student today.
        assertTrue("an excuse is asked of Emma's parent", rows("satExcuses")
            .any { it["idStudent"].asInt == 600 && it["date"].asString == today && it["type"].asString == "pending" })
        // After the result is returned, the list shows the lesson as started.
        returnResult(attendance, lesson)
        waitFor("the lesson shown as started") {
            text(list(attendance, R.id.rcCheckFragment)!!.rowAt(0), R.id.lblStatusCheck) == attendance.getString(R.string.started)
        }
    }

    @Test
    fun aCorrectedAbsenceWithdrawsTheExcuseRequest() {
        val attendance = teacherAttendance()
        list(attendance, R.id.rcCheckFragment)!!.rowAt(0).performClick()
        val first = started(attendance, SetupClassActivity::class.java)
        // The first save marks the first student absent and starts the lesson.
        first.btnStateSetupClass.performClick()
        latestDialog().findViewById<View>(R.id.btnStartClassDialogClass).performClick()
        first.rcChildsSetupClass.rowAt(0).findViewById<View>(R.id.btnAttendanceChild).performClick()
        first.btnSaveNotifySetupClass.performClick()
        waitFor("the lesson to start") { first.isFinishing }
        returnResult(attendance, first)
        waitFor("the lesson shown as started") {
            text(list(attendance, R.id.rcCheckFragment)!!.rowAt(0), R.id.lblStatusCheck) == attendance.getString(R.string.started)
        }

        // Reopened, the started lesson saves through the update: absent → late
        list(attendance, R.id.rcCheckFragment)!!.rowAt(0).performClick()
        val again = started(attendance, SetupClassActivity::class.java)
        // A lesson that has started cannot be started again, so its state button is disabled.
        assertFalse(again.btnStateSetupClass.isEnabled)
        // One more click moves the status from absent to late, and saving sends it as an update.
        again.rcChildsSetupClass.rowAt(0).findViewById<View>(R.id.btnAttendanceChild).performClick()
        again.btnSaveNotifySetupClass.performClick()
        waitFor("the update") { again.isFinishing }
        val today = LocalDate.now().toString()
        assertEquals("late", rows("satAttendance")
            .single { it["date"].asString == today && it["idStudent"].asInt == 600 }["status"].asString)
        // The correction withdraws the excuse request that the absence had created.
        assertTrue(rows("satExcuses").none { it["date"].asString == today })
    }

    @Test
    fun parentSeesAttendanceAnalytics() {
        val attendance = parentCheckList()
        attendance.imgAnalytics.performClick()
        val analytics = started(attendance, AnalyticsActivity::class.java)
        analytics.laidOut()
        // The subject charts are ready once two subject views are shown.
        waitFor("the charts") { analytics.llSubjectsAnalytics.childCount == 2 }
        // The two-week chart holds one view per day.
        assertEquals(14, analytics.llTwoWeeksAnalytics.childCount)
        // The global chart's counts label is the chart_counts format filled with the counts the
        // seeded data gives.
        assertEquals(String.format(analytics.getString(R.string.chart_counts), 2, 0, 2, 0),
            analytics.chartGlobalAnalytics.findViewById<TextView>(R.id.lblCountsChart).text.toString())
        assertNotEquals(0, analytics.spnChildAnalytics.count)
    }

    @Test
    fun theChildSelectorWaitsForTheChildren() {
        var asked = false
        // Fails the children request with a 500 and records that it was asked for.
        server.get("getChildrenSat") { asked = true; throw Reply(500) }
        val attendance = attendance("parent@oakfield.example")
        waitFor("the children asked for") { asked }
        attendance.laidOut()
        // Without the children loaded, neither the analytics button nor the child selector may
        // start a screen.
        attendance.imgAnalytics.performClick()
        attendance.rlSon.performClick()
        assertEquals(null, shadowOf(attendance).nextStartedActivity)
    }

    @Test
    fun anotherDateClearsTheAllDayChoice() {
        val send = excuseInAdvance(parentCheckList())
        pickToday(send)
        // Row 0 is "all day", which checks every subject of the chosen date.
        check(send, 0)
        pickToday(send)
        // Picking a date again reloads its subjects unchecked, so the earlier "all day" choice no
        // longer holds.
        waitFor("the subjects of the date again") { !send.subjectsAll[1].check }
        send.txtMessageExcuse.setText("Swimming gala")
        send.btnSendExcuse.performClick()
        // With no subject checked, the send is refused even though a message is filled in.
        assertEquals(send.getString(R.string.you_select_subject), ShadowToast.getTextOfLatestToast())
        assertFalse(send.isFinishing)
    }

    @Test
    fun aSecondSaveKeepsTheReason() {
        val attendance = teacherAttendance()
        list(attendance, R.id.rcCheckFragment)!!.rowAt(0).performClick()
        val lesson = started(attendance, SetupClassActivity::class.java)
        lesson.btnStateSetupClass.performClick()
        latestDialog().findViewById<View>(R.id.btnStartClassDialogClass).performClick()
        lesson.rcChildsSetupClass.rowAt(1).findViewById<View>(R.id.btnAttendanceChild).performLongClick()
        latestDialog().apply {
            findViewById<EditText>(R.id.txtNewStateDialog).setText("Music lesson")
            findViewById<Button>(R.id.btnSendStateDialog).performClick()
        }
        var tries = 0
        var sent = listOf<Map<String, String>>()
        // The first startLesson request fails with 500. A later one has its indexed students list
        // recorded. The trailing Unit makes the handler return nothing.
        server.post("startLesson") { req -> if (++tries == 1) throw Reply(500); sent = req.indexed("students"); Unit }
        lesson.btnSaveNotifySetupClass.performClick()
        waitFor("the first save to fail") { tries == 1 }
        // The second save must still carry the reason entered before the failed attempt.
        lesson.btnSaveNotifySetupClass.performClick()
        waitFor("the attendance to be saved") { lesson.isFinishing }
        // single throws unless the recorded students hold exactly one entry with id 601.
        val leo = sent.single { it["idStudent"] == "601" }
        assertEquals(listOf("late", "music lesson"), listOf(leo["status"], leo["reason"]))
    }
}
