/*
 * Drives the Feedback module as a parent would, under Robolectric. Each test logs in, opens module
 * 6, waits for its survey list, and for the last two tests opens the first survey and steps
 * through it with the next and back buttons. The tests then check both the screen and what the
 * stub server stored. Lists are laid out by hand before their rows are read, because a list the
 * screen has only just filled has no child views yet.
 */
package com.obvaria.sbt_integration

import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioButton
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obvaria.sbt_integration.ui.FeedbackChannelActivity
import com.obvaria.sbt_integration.ui.feedback.FeedbackModuleActivity
import com.obvaria.sbt_integration.utils.userLogged
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class SurveyTest : AppTest() {

    /** Home, the Feedback module, and its list once loaded. */
    private fun surveys(): FeedbackModuleActivity {
        val home = loginAs("parent@oakfield.example")
        // If no module has id 6, indexOfFirst gives -1 and the next line throws. Here the module's
        // index is passed as the tapped position.
        val module = userLogged!!.modules.indexOfFirst { it.moduleId == 6 }
        home.onModuleClick(View(home), module, userLogged!!.modules[module])
        // The started intent is handed straight to the new activity and is not passed through a
        // parcel.
        val feedback = Robolectric.buildActivity(FeedbackModuleActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        val list = feedback.findViewById<RecyclerView>(R.id.rcSurveys)
        waitFor("the surveys") { list.adapter?.itemCount == 2 }
        // A measure spec of 0 is UNSPECIFIED with size 0. The layout to 1000 by 2000 is what
        // creates the row views that getChildAt reads.
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        return feedback
    }

    /**
     * i is a child index, not an adapter position. The two match only while the list is unscrolled
     * and every row fits.
     */
    private fun row(feedback: FeedbackModuleActivity, i: Int) = feedback.findViewById<RecyclerView>(R.id.rcSurveys).getChildAt(i)

    /** Opens the first survey (four questions: simple, multiple, numeric, text). */
    private fun firstSurvey(): FeedbackChannelActivity {
        val feedback = surveys()
        row(feedback, 0).performClick()
        var started: android.content.Intent? = null
        // nextStartedActivity removes the intent it returns from the queue, so the one found while
        // polling is kept in started rather than read a second time.
        waitFor("the questions") { shadowOf(feedback).nextStartedActivity?.also { started = it } != null }
        return Robolectric.buildActivity(FeedbackChannelActivity::class.java, started).setup().get()
    }

    /**
     * The list is laid out again on every call, because next() or back has just changed which
     * question sits in child 0.
     */
    private fun FeedbackChannelActivity.page(): View {
        val list = findViewById<RecyclerView>(R.id.recySurvey)
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        return list.getChildAt(0)
    }

    private fun FeedbackChannelActivity.next() {
        findViewById<Button>(R.id.btnNextQuestion).performClick()
        // Runs the click's posted work, such as the page change or a dialog, before the test reads
        // the screen.
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    private fun question(survey: FeedbackChannelActivity) = survey.findViewById<TextView>(R.id.lblQuestion).text.toString()

    @Test
    fun theSchoolsSurveysAreListedAndAnsweredOnesSaySo() {
        val feedback = surveys()
        assertEquals("School transport", row(feedback, 0).findViewById<TextView>(R.id.lblNoteTittle).text.toString())
        assertEquals(
            RuntimeEnvironment.getApplication().getString(R.string.survey_answered),
            row(feedback, 1).findViewById<TextView>(R.id.lblNoteDate).text.toString()
        )
    }

    @Test
    fun aSurveyIsAnsweredQuestionByQuestion() {
        val survey = firstSurvey()
        assertEquals("Is the bus on time?", question(survey))
        survey.page().findViewById<RadioButton>(R.id.rbAnswer2).performClick()
        survey.next()
        survey.page().findViewById<CheckBox>(R.id.chkAnswer1).performClick()
        survey.page().findViewById<CheckBox>(R.id.chkAnswer3).performClick()
        survey.next()
        // Progress 6 is stored by the server as "7" (see the assertion on answers[2] below).
        survey.page().findViewById<SeekBar>(R.id.sbNumeric).progress = 6
        survey.next()
        assertEquals("Anything else?", question(survey))
        // The back button is not followed by idle(), yet the question text already shows the third
        // question again.
        survey.findViewById<Button>(R.id.btnBackQuestion).performClick()
        assertEquals("Rate the drivers", question(survey))
        survey.next()
        survey.page().findViewById<EditText>(R.id.txtAnswer).setText("Thanks")
        survey.next()

        // The table holds one row before the survey is sent (the last test asserts this), so a
        // size of 2 means this survey's answers arrived, and they are read from index 1.
        waitFor("the answers") { server.table("survey_answers").size() == 2 }
        val answers = server.table("survey_answers")[1].asJsonObject["answers"].asJsonArray.map { it.asJsonObject }
        assertEquals("1", answers[0]["answer2"].asString)
        // Checkboxes 1 and 3 were ticked, which gives "1", "0", "1".
        assertEquals(listOf("1", "0", "1"), (1..3).map { answers[1]["answer$it"].asString })
        assertEquals("7", answers[2]["num"].asString)
        assertEquals("Thanks", answers[3]["text"].asString)
        waitFor("the survey to close") { survey.isFinishing }
    }

    @Test
    fun aSurveyIsSentOnlyWithEveryQuestionAnswered() {
        val survey = firstSurvey()
        survey.page().findViewById<RadioButton>(R.id.rbAnswer1).performClick()
        // Only the first question has an answer. Four taps of next reach the end, where the app
        // shows the all_questions message instead of sending.
        repeat(4) { survey.next() }
        assertEquals(
            RuntimeEnvironment.getApplication().getString(R.string.all_questions),
            ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()
        )
        // Still the single row the server started with, so nothing was sent.
        assertEquals(1, server.table("survey_answers").size())
        assertFalse(survey.isFinishing)
    }
}
