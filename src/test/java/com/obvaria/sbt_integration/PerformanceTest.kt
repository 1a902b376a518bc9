/*
 * Robolectric tests of the performance module, built on SatTest's helpers for opening modules,
 * reading stub rows and laying out views. A parent's PerformanceActivity shows exams and homework
 * per child, and a chart dialog per subject; unsigned homework opens a signature dialog that sign
 * feeds with synthetic touches. A teacher's PerformanceTeacherActivity lists exams, homework and
 * achievements per class and opens CreateExamActivity and CreateAchievementActivity. Results are
 * checked both on screen and in the perf tables. The aliased synthetic imports keep the two create
 * screens' same-named views apart.
 */
package com.obvaria.sbt_integration

import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.github.gcacace.signaturepad.views.SignaturePad
import com.obvaria.sbt_integration.ui.performance.CreateAchievementActivity
import com.obvaria.sbt_integration.ui.performance.CreateExamActivity
import com.obvaria.sbt_integration.ui.performance.PerformanceActivity
import com.obvaria.sbt_integration.ui.performance.PerformanceTeacherActivity
import kotlinx.android.synthetic.main.activity_create_achievement.btnSave
import kotlinx.android.synthetic.main.activity_create_achievement.imgAdd
import kotlinx.android.synthetic.main.activity_create_achievement.imgPhoto
import kotlinx.android.synthetic.main.activity_create_achievement.txtDetails as achievementDetails
import kotlinx.android.synthetic.main.activity_create_achievement.txtTitle as achievementTitle
import kotlinx.android.synthetic.main.activity_create_exam.btnSend
import kotlinx.android.synthetic.main.activity_create_exam.lblTitle
import kotlinx.android.synthetic.main.activity_create_exam.recyStudents
import kotlinx.android.synthetic.main.activity_create_exam.spnClassChoose as subjectChooser
import kotlinx.android.synthetic.main.activity_create_exam.txtDetails
import kotlinx.android.synthetic.main.activity_create_exam.txtTitle
import kotlinx.android.synthetic.main.activity_performance.imgChartsPerformance
import kotlinx.android.synthetic.main.activity_performance.lblChildPerformance
import kotlinx.android.synthetic.main.activity_performance.lblSon
import kotlinx.android.synthetic.main.activity_performance.recyPerformance
import kotlinx.android.synthetic.main.activity_performance_teacher.recyExamHome
import kotlinx.android.synthetic.main.activity_performance_teacher.spnClassChoose
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class PerformanceTest : SatTest() {

    /**
     * Returns the parent's screen once the first child's exam list shows its two rows.
     */
    private fun parent(): PerformanceActivity {
        val performance = module("parent@oakfield.example", 5, PerformanceActivity::class.java)
        waitFor("Emma's exams") { performance.recyPerformance.count() == 2 }
        return performance
    }

    /**
     * Waits for both of the teacher's classes, lays the screen out, then waits for the first
     * class's single exam. Tests below rely on that exam being row 0.
     */
    private fun teacher(): PerformanceTeacherActivity {
        val performance = module("teacher@oakfield.example", 9, PerformanceTeacherActivity::class.java)
        waitFor("the teacher's classes") { performance.spnClassChoose.adapter?.count == 2 }
        performance.laidOut()
        waitFor("Year 5 A's exams") { performance.recyExamHome.count() == 1 }
        return performance
    }

    /**
     * Mark of one student in one exam, or null when no mark row exists; an unmarked student is
     * stored as an empty string, not left out.
     */
    private fun mark(idExam: Int, idStudent: Int) = rows("perfExamMarks")
        .firstOrNull { it["idExam"].asInt == idExam && it["idStudent"].asInt == idStudent }?.get("mark")?.asString

    /**
     * True when the join table links that student to that achievement.
     */
    private fun has(idStudent: Int, idAchievement: Int) = rows("perfStudentAchievements")
        .any { it["idStudent"].asInt == idStudent && it["idAchievement"].asInt == idAchievement }

    /** A stroke across the pad, as a finger draws it. */
    private fun sign(pad: SignaturePad) = listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 60f,
        MotionEvent.ACTION_MOVE to 120f, MotionEvent.ACTION_UP to 180f).forEachIndexed { i, (action, x) ->
        pad.dispatchTouchEvent(MotionEvent.obtain(0, i * 20L, action, x, x / 2, 0))
    }

    @Test
    fun parentSeesExamsAndSignsHomework() {
        val performance = parent()
        assertEquals("Emma Martin", performance.lblChildPerformance.text.toString())
        assertEquals("B", text(performance.recyPerformance.rowAt(0), R.id.lblMark))
        // rl2 switches the list to homework; its first row is already signed and shows the signed
        // mark.
        performance.findViewById<View>(R.id.rl2).performClick()
        assertEquals(View.VISIBLE, performance.recyPerformance.rowAt(0).findViewById<View>(R.id.imgSign).visibility)

        // The second homework row is unsigned, so clicking it opens the signature dialog, where
        // the drawn stroke lets send go through.
        performance.recyPerformance.rowAt(1).performClick()
        latestDialog().apply {
            sign(findViewById(R.id.signaturePad))
            findViewById<Button>(R.id.btnSend).performClick()
        }
        waitFor("the homework signed") {
            // The wait ends only once homework 502 for student 600 has a non-empty sign value.
            rows("perfHomeworkMarks").any { it["idHomework"].asInt == 502 && it["idStudent"].asInt == 600 && it["sign"].asString.isNotEmpty() }
        }
        waitFor("the list to reload") { performance.recyPerformance.rowAt(1).findViewById<View>(R.id.imgSign).visibility == View.VISIBLE }

        // The screen is laid out before the child label is tapped to open the child picker dialog.
        performance.laidOut()
        performance.lblSon.performClick()
        latestDialog().findViewById<RecyclerView>(R.id.lvchildsDialogAttendance).rowAt(1).performClick()
        assertEquals("LM", performance.lblSon.text.toString())
        // rl1 returns to exams, now for the second child, whose first mark is A.
        performance.findViewById<View>(R.id.rl1).performClick()
        assertEquals("A", text(performance.recyPerformance.rowAt(0), R.id.lblMark))
    }

    @Test
    fun homeworkIsSignedOnlyOnceAndWithASignature() {
        val performance = parent()
        performance.findViewById<View>(R.id.rl2).performClick()
        performance.recyPerformance.rowAt(1).performClick()
        // Send without a stroke is refused with a toast, and the dialog stays the latest one.
        latestDialog().findViewById<Button>(R.id.btnSend).performClick()
        assertEquals(performance.getString(R.string.must_sign_homework), ShadowToast.getTextOfLatestToast())
        val signDialog = latestDialog()
        signDialog.dismiss()
        // signed homework opens no signature
        performance.recyPerformance.rowAt(0).performClick()
        // Clicking the signed first row opens nothing, so the latest dialog is still the dismissed
        // one.
        assertTrue(latestDialog() === signDialog)
    }

    @Test
    fun parentSeesASubjectsHomeworkChart() {
        val performance = parent()
        performance.imgChartsPerformance.performClick()
        waitFor("the chart dialog") { ShadowDialog.getLatestDialog()?.findViewById<Spinner>(R.id.spnSubjectChart) != null }
        val chart = latestDialog().findViewById<LinearLayout>(R.id.llChart)
        // The chart rows arrive after the dialog; two children are expected for the first subject,
        // a count row then a mark row.
        waitFor("the Maths chart") { latestDialog(); chart.childCount == 2 }
        // value_of_total is formatted with 1 of 2, the count the first chart row shows.
        assertEquals(String.format(performance.getString(R.string.value_of_total), 1, 2), text(chart.getChildAt(0), R.id.lblCountsChart))
        assertEquals("A", text(chart.getChildAt(1), R.id.lblTitleChart))
    }

    @Test
    fun teacherSeesAClassExamsHomeworkAndAchievements() {
        val performance = teacher()
        assertEquals("Fractions test", text(performance.recyExamHome.rowAt(0), R.id.lblTitle))
        // rl2 and rl3 switch to homework and achievements, two rows each; an achievement row shows
        // its count through number_ach.
        performance.findViewById<View>(R.id.rl2).performClick()
        assertEquals(2, performance.recyExamHome.count())
        performance.findViewById<View>(R.id.rl3).performClick()
        assertEquals(2, performance.recyExamHome.count())
        assertEquals(String.format(performance.getString(R.string.number_ach), 1), text(performance.recyExamHome.rowAt(0), R.id.lblMark))
    }

    @Test
    fun teacherCreatesAnExamWithMarks() {
        val performance = teacher()
        shadowOf(performance).clickMenuItem(R.id.app_add_exam)
        val exam = started(performance, CreateExamActivity::class.java)
        // The class's two students and its one subject must both be loaded before a mark is
        // chosen.
        waitFor("the students and marks") { exam.recyStudents.count() == 2 && exam.subjectChooser.adapter?.count == 1 }
        // Position 1 of the first student's mark spinner is saved as A; the second student, left
        // untouched, gets an empty mark.
        exam.recyStudents.rowAt(0).findViewById<Spinner>(R.id.spnMarkChoose).setSelection(1)
        exam.laidOut()
        exam.txtTitle.setText("Quiz")
        exam.btnSend.performClick()
        waitFor("the exam saved") { exam.isFinishing }
        val created = rows("perfExams").single { it["title"].asString == "Quiz" }
        assertEquals(501, created["idSubject"].asInt)
        assertEquals("A", mark(created["idExam"].asInt, 600))
        assertEquals("", mark(created["idExam"].asInt, 601))
        // returnResult hands the create screen's result to the list, which then shows the new exam
        // beside the old one.
        returnResult(performance, exam)
        waitFor("the new exam listed") { performance.recyExamHome.count() == 2 }
    }

    @Test
    fun anEditedExamKeepsItsMarksAndAnEmptyTitleIsRefused() {
        val performance = teacher()
        // Opening the listed exam 501 puts CreateExamActivity in edit mode with its two marks
        // loaded.
        performance.recyExamHome.rowAt(0).performClick()
        val exam = started(performance, CreateExamActivity::class.java)
        waitFor("the marks") { exam.recyStudents.count() == 2 }
        exam.laidOut()
        exam.txtTitle.setText("")
        exam.btnSend.performClick()
        assertEquals(exam.getString(R.string.title_empty), ShadowToast.getTextOfLatestToast())
        // A refused empty title keeps the screen open.
        assertFalse(exam.isFinishing)
        exam.txtTitle.setText("Fractions retake")
        exam.btnSend.performClick()
        waitFor("the exam saved") { exam.isFinishing }
        assertEquals("Fractions retake", rows("perfExams").single { it["idExam"].asInt == 501 }["title"].asString)
        // Saving the edit rewrites only the title; both existing marks stay as they were.
        assertEquals(listOf("B", "A"), listOf(mark(501, 600), mark(501, 601)))
    }

    @Test
    fun teacherUpdatesHomework() {
        val performance = teacher()
        performance.findViewById<View>(R.id.rl2).performClick()
        performance.recyExamHome.rowAt(1).performClick()
        val homework = started(performance, CreateExamActivity::class.java)
        // Homework opens the same screen with create_homework as its heading, filled from homework
        // 502.
        assertEquals(homework.getString(R.string.create_homework), homework.lblTitle.text.toString())
        assertEquals("Times tables", homework.txtTitle.text.toString())
        homework.txtDetails.setText("Learn the 9 times table")
        homework.btnSend.performClick()
        waitFor("the homework saved") { homework.isFinishing }
        assertEquals("Learn the 9 times table", rows("perfHomework").single { it["idHomework"].asInt == 502 }["description"].asString)
    }

    /**
     * Opens the achievements tab, starts CreateAchievementActivity from its menu and lays it out;
     * the list screen is returned too, for returnResult.
     */
    private fun newAchievement(): Pair<PerformanceTeacherActivity, CreateAchievementActivity> {
        val performance = teacher()
        performance.findViewById<View>(R.id.rl3).performClick()
        shadowOf(performance).clickMenuItem(R.id.app_add_achievement)
        val create = started(performance, CreateAchievementActivity::class.java)
        create.laidOut()
        return performance to create
    }

    /**
     * Opens the logo picker through the photo view and takes its second logo.
     */
    private fun chooseLogo(create: CreateAchievementActivity) {
        create.imgPhoto.performClick()
        latestDialog().findViewById<RecyclerView>(R.id.recyAch).rowAt(1).performClick()
    }

    @Test
    fun teacherCreatesAnAchievementWithALogo() {
        val (performance, create) = newAchievement()
        chooseLogo(create)
        // Once a logo is chosen the add hint is hidden.
        assertEquals(View.GONE, create.imgAdd.visibility)
        create.achievementTitle.setText("Good friend")
        create.achievementDetails.setText("Helped a classmate")
        create.btnSave.performClick()
        waitFor("the achievement saved") { create.isFinishing }
        // The second logo in the picker is stored as idImage 502.
        assertEquals(502, rows("perfAchievements").single { it["title"].asString == "Good friend" }["idImage"].asInt)
        returnResult(performance, create)
    }

    @Test
    fun anAchievementNeedsALogoATitleAndDetails() {
        val (_, create) = newAchievement()
        // Checks run logo, then title, then details, each refusal with its own toast.
        create.btnSave.performClick()
        assertEquals(create.getString(R.string.must_select_image), ShadowToast.getTextOfLatestToast())
        chooseLogo(create)
        create.btnSave.performClick()
        assertEquals(create.getString(R.string.title_empty), ShadowToast.getTextOfLatestToast())
        create.achievementTitle.setText("Good friend")
        create.btnSave.performClick()
        assertEquals(create.getString(R.string.details_not_empty), ShadowToast.getTextOfLatestToast())
        // The table still holds its two starting achievements, so no refused save wrote a row.
        assertEquals(2, rows("perfAchievements").size)
    }

    @Test
    fun teacherAssignsAndRemovesAStudentsAchievement() {
        val performance = teacher()
        performance.findViewById<View>(R.id.rl3).performClick()
        // The first achievement row opens student 600's dialog; lblAssign opens a picker over it,
        // whose second entry is achievement 502.
        performance.recyExamHome.rowAt(0).performClick()
        val student = latestDialog()
        student.findViewById<TextView>(R.id.lblAssign).performClick()
        latestDialog().findViewById<RecyclerView>(R.id.recyAch).rowAt(1).performClick()
        waitFor("the achievement assigned") { has(600, 502) }
        val owned = student.findViewById<RecyclerView>(R.id.recyAch)
        // The student dialog's own list grows from one achievement to two.
        waitFor("the student's list to grow") { owned.count() == 2 }

        // The dialog's window is laid out so its list rows exist; row 0 is achievement 501, the
        // one removed next.
        student.window!!.decorView.laidOut()
        owned.rowAt(0).findViewById<View>(R.id.imgRemove).performClick()
        waitFor("the achievement removed") { !has(600, 501) }
        assertTrue(has(600, 502))
    }
}
