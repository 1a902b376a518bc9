/*
 * Runs a survey one question at a time in a horizontal list that the user moves through with back
 * and next buttons, then posts the answers. onCreate reads the question list from the intent,
 * finds the views and calls createSurvey, which seeds userAnswers with one zeroed entry per
 * question and attaches QuestionAdapter. position is the shared cursor: the buttons move it,
 * scroll the list to it, and changeQuestion relabels the header from it. On the last question,
 * next checks every entry in userAnswers against its question's type and either calls sendAnswer
 * or shows an alert.
 */
package com.obvaria.sbt_integration.ui

import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.adapter.QuestionAdapter
import com.obvaria.sbt_integration.model.Answer
import com.obvaria.sbt_integration.model.Survey
import com.obvaria.sbt_integration.model.UserAnswer
import com.obvaria.sbt_integration.utils.buildApiClient
import com.muddzdev.styleabletoastlibrary.StyleableToast
import java.io.File
import java.io.FileOutputStream
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class FeedbackChannelActivity : AppCompatActivity() {

    private var lblQuestion: TextView? = null
    private var lblNumQuestion: TextView? = null
    private var recySurvey: RecyclerView? = null
    private var btnBack: Button? = null
    private var btnBackQuestion: Button? = null
    private var btnNextQuestion: Button? = null
    private var adapter: QuestionAdapter? = null

    private var survey: Survey? = null

    private var questions = ArrayList<Survey>()
    /**
     * Index of the question on screen, from 0 to questions.size - 1; lblQuestion and
     * lblNumQuestion follow it through changeQuestion.
     */
    internal var position: Int = 0
    /**
     * Held at class level; createSurvey starts them afresh for each survey.
     */
    companion object {
        var answers = ArrayList<Answer>()
        /**
         * userAnswers is index-aligned with questions: entry i answers question i, and both the
         * validation on next and sendAnswer rely on that. Because it lives in the companion
         * object, it is shared by every instance of this activity.
         */
        var userAnswers = ArrayList<UserAnswer>()
    }

    internal var idUserSurvey = 0
    internal var idEvent = 0
    /**
     * Starts true and is rewritten by the validation loop each time next is pressed on the last
     * question.
     */
    internal var correct = true

    lateinit var image1: File

    private val PICK_IMAGE_ID = 234

    private val PETICION_PERMISO_CAMARA = 101
    private val PETICION_PERMISO_GALERIA = 102

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedback_channel)

        if (intent != null) {
            questions = intent.getSerializableExtra("survey") as ArrayList<Survey>
        }

        lblNumQuestion = findViewById(R.id.lblNumQuestion) as TextView
        lblQuestion = findViewById(com.obvaria.sbt_integration.brighton.R.id.lblQuestion) as TextView
        btnBack = findViewById(R.id.btnBack) as Button
        recySurvey = findViewById(R.id.recySurvey) as RecyclerView
        btnBackQuestion = findViewById(R.id.btnBackQuestion) as Button
        btnNextQuestion = findViewById(R.id.btnNextQuestion) as Button

        btnBack!!.setOnClickListener {
            finish()
        }

        // Must run after recySurvey is found, because createSurvey attaches the adapter through a
        // non-null assertion. It must also run after questions is read from the intent, because it
        // sizes userAnswers from that list.
        createSurvey()

        //configuración del RecyclerView
        val lManager = object : LinearLayoutManager(this, RecyclerView.HORIZONTAL, false) {
            // Questions change only through the navigation buttons
            override fun canScrollHorizontally(): Boolean = false
        }

        recySurvey!!.setLayoutManager(lManager)

        recySurvey!!.setItemAnimator(DefaultItemAnimator())
        // A maximum of 0 for view type 0 keeps no holders of that type in the pool, so views of
        // type 0 are created afresh instead of being taken from it.
        recySurvey!!.recycledViewPool.setMaxRecycledViews(0, 0)

        btnNextQuestion!!.setOnClickListener {

            // Only on the last question does next validate and submit; before that it just
            // advances. Example: with 4 questions, positions 0 to 2 advance and position 3
            // validates.
            if (position >= questions.size - 1) {

                // Stops at the first entry still at its createSurvey default for its type: empty
                // text for "text", 0 for "numeric", or all five answer fields 0 for "simple" or
                // "multiple". Any other type passes. Example: if question 1 is numeric and
                // userAnswers[1].num is 0, correct becomes false at i = 1 and the alert is shown.
                // If userAnswers is empty, correct keeps its earlier value.
                for (i in 0..(userAnswers.size - 1)) {

                    if (questions[i].type.equals("text") && userAnswers[i].text.toString().length == 0) {
                        correct = false
                        break
                    } else if (questions[i].type.equals("numeric") && userAnswers[i].num == 0) {
                        correct = false
                        break
                    } else if ((questions[i].type.equals("simple") || questions[i].type.equals("multiple")) && (userAnswers[i].answer1 == 0 && userAnswers[i].answer2 == 0 && userAnswers[i].answer3 == 0 && userAnswers[i].answer4 == 0 && userAnswers[i].answer5 == 0)) {
                        correct = false
                        break
                    } else {
                        correct = true
                    }
                }

                if (correct)
                    sendAnswer()
                else
                    AlertDialog.Builder(this).setTitle(getString(R.string.alert)).setMessage(getString(R.string.all_questions))
                            .setNeutralButton(getString(R.string.Vale)) { dialogInterface, i -> }.setIcon(android.R.drawable.stat_sys_warning).show()

            } else {
                // Moves forward one question, scrolls the list there, updates the header labels
                // and rebinds the adapter.
                position++
                recySurvey!!.scrollToPosition(position)
                changeQuestion()
                adapter!!.notifyDataSetChanged()


            }

            // Shown after every press of next, including presses on the last question.
            btnBackQuestion!!.visibility = View.VISIBLE

        }

        btnBackQuestion!!.setOnClickListener {

            // The guard keeps position from dropping below 0. On reaching 0 the back button is
            // hidden, and the next press of next shows it again.
            if (position > 0) {
                position--
                recySurvey!!.scrollToPosition(position)
                changeQuestion()
                adapter!!.notifyDataSetChanged()
            }
            if (position == 0)
                btnBackQuestion!!.visibility = View.GONE
        }
    }

    private fun changeQuestion() {

        lblQuestion!!.text = questions[position].question

        // The header number is 1-based: position 2 of 5 questions formats the question_number
        // string with 3 and 5.
        lblNumQuestion!!.text = String.format(getString(R.string.question_number), position + 1, questions.size)

    }

    fun createSurvey() {
        // Clearing first drops entries left by an earlier survey, since the list is held in the
        // companion object. Each new entry has every numeric field at 0 and empty text, which is
        // the unanswered state that the validation on next looks for.
        userAnswers.clear()
        for (i in 0..(questions.size - 1)) {
            userAnswers.add(UserAnswer(questions[i].idAnswer, 0, 0, 0, 0, 0, 0, ""))
        }
        adapter = QuestionAdapter(questions)

        recySurvey!!.setAdapter(adapter)
        // Labels the header for the current position, which is 0 when the activity starts.
        changeQuestion()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun sendSurvey() {
    }

    fun sendAnswer() {
        // Builds bracketed form keys per answer index; for the first answer this gives
        // answers[0][answer1] through answers[0][idAnswer]. LinkedHashMap keeps insertion order.
        // The survey id is taken from the first question, so questions must hold at least one
        // entry here.
        val options = LinkedHashMap<String, String>()
        options.put("idSurvey", questions[0].idSurvey.toString())

        for (i in 0..(userAnswers.size - 1)) {

            options.put("answers[$i][answer1]", userAnswers[i].answer1.toString())
            options.put("answers[$i][answer2]", userAnswers[i].answer2.toString())
            options.put("answers[$i][answer3]", userAnswers[i].answer3.toString())
            options.put("answers[$i][answer4]", userAnswers[i].answer4.toString())
            options.put("answers[$i][answer5]", userAnswers[i].answer5.toString())
            options.put("answers[$i][num]", userAnswers[i].num.toString())
            options.put("answers[$i][text]", userAnswers[i].text.toString())
            options.put("answers[$i][idAnswer]", userAnswers[i].idAnswer.toString())

        }
        
        var tmpCall = buildApiClient(this)!!.postAnswerSurvey(options)
        tmpCall.enqueue(object : retrofit2.Callback<ResponseBody> {
            // Only a successful response closes the activity. A non-success status or a network
            // failure shows a toast and leaves the activity open with the answers in place.
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                if (response.isSuccessful) {
                    StyleableToast.Builder(this@FeedbackChannelActivity).text(getString(R.string.feedback_complete)).textColor(Color.WHITE).backgroundColor(this@FeedbackChannelActivity.resources.getColor(
                        R.color.green)).show()
                    finish()
                } else {
                    Toast.makeText(this@FeedbackChannelActivity, getString(R.string.not_saved), Toast.LENGTH_LONG).show()
                }
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                Toast.makeText(this@FeedbackChannelActivity, getString(R.string.connect_error), Toast.LENGTH_LONG).show()
            }
        })
    }

    fun onPickImage(view: View?, code: Int) {
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Both request codes are handled the same way: exactly one granted result goes on to
        // onPickImage with PICK_IMAGE_ID, and anything else shows the should_allow toast.
        if (requestCode == PETICION_PERMISO_CAMARA) {
            if (grantResults.size == 1
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permiso concedido
                onPickImage(null, PICK_IMAGE_ID)
            } else {
                // Permiso denegado
                Toast.makeText(this, getString(R.string.should_allow), Toast.LENGTH_SHORT).show()
            }
        } else if (requestCode == PETICION_PERMISO_GALERIA) {
            if (grantResults.size == 1
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permiso concedido
                onPickImage(null, PICK_IMAGE_ID)
            } else {
                // Permiso denegado
                Toast.makeText(this, getString(R.string.should_allow), Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun savebitmap(bmp: Bitmap): File {
        val extStorageDirectory = Environment.getExternalStorageDirectory().toString()

        var file = File(extStorageDirectory, "bmp.jpg")
        if (file.exists()) {
            file.delete()
            file = File(extStorageDirectory, "bmp.jpg")
            Log.e("file exist", "$file,Bitmap= $bmp")
        }
        try {
            val outStream = FileOutputStream(file)
            bmp.compress(Bitmap.CompressFormat.JPEG, 50, outStream)
            outStream.flush()
            outStream.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        Log.e("file", "" + file)
        return file
    }
}
