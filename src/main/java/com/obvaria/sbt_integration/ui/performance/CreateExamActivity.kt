/*
 * Creates or edits an exam or a homework for a class, together with a mark for each student, and
 * posts it to the server. onCreate reads the intent. When an "object" extra is present it is in
 * edit mode: it fills the form from the passed StudentExam or StudentHomework, locks the spinner
 * to that one subject and takes ChildMark rows from "students". Otherwise it loads the subjects
 * for idClass and takes AchievementChild rows. The "exam" flag picks exam or homework at every
 * branch. The same student lists are given to ChildMarkAdapter and later read back to build the
 * form fields that are sent.
 */
package com.obvaria.sbt_integration.ui.performance

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.performance.adapter.ChildMarkAdapter
import com.obvaria.sbt_integration.ui.performance.model.AchievementChild
import com.obvaria.sbt_integration.ui.performance.model.ChildMark
import com.obvaria.sbt_integration.ui.performance.model.StudentExam
import com.obvaria.sbt_integration.ui.performance.model.StudentHomework
import com.obvaria.sbt_integration.ui.sat.model.Subject
import com.obvaria.sbt_integration.utils.Api
import com.obvaria.sbt_integration.utils.buildApiClient
import com.muddzdev.styleabletoastlibrary.StyleableToast
import kotlinx.android.synthetic.main.activity_create_exam.*

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CreateExamActivity : AppCompatActivity() {
    /**
     * idExam and idHomework stay 0 in create mode and are sent as 0. idSubject is set only by the
     * spinner listener in create mode, so in edit mode it is sent as 0.
     */
    var idHomework = 0
    var idExam = 0
    var idSubject = 0
    var idClass = 0
    lateinit var homework: StudentHomework
    lateinit var exam: StudentExam
    var childMarks = arrayListOf<ChildMark>()
    var studentsWithMarks = arrayListOf<ChildMark>()
    var students = arrayListOf<AchievementChild>()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_exam)
        // The layout manager is attached before any adapter, because the adapter is assigned later
        // from the asynchronous marks callback.
        setupRecycler()
        idClass = intent.getIntExtra("idClass", 0)
        // The presence of a serialized "object" is the edit-mode test. The same test is repeated
        // in setupStudentList and in both send methods, so all of them agree on which student list
        // is in use.
        if(intent.getSerializableExtra("object") != null) {
            if(intent.getBooleanExtra("exam", false)) {
                txtDetails.visibility = View.GONE
                exam = intent.getSerializableExtra("object") as StudentExam
                setupExam()
                val subjects = listOf<String>(exam.subject)
                idExam = exam.idExam
                // Only the existing item's subject name is shown and the spinner is disabled, so
                // no selection listener ever sets idSubject in this mode.
                spnClassChoose.isEnabled = false
                val arrayAdapter =
                    ArrayAdapter(this, R.layout.item_spinner, R.id.lblTextSpinner, subjects)
                arrayAdapter.setDropDownViewResource(R.layout.item_spinner)
                spnClassChoose.adapter = arrayAdapter
            }
            else {
                lblTitle.text = getString(R.string.create_homework)
                homework = intent.getSerializableExtra("object") as StudentHomework
                setupHomework()
                val subjects = listOf<String>(homework.subject)
                idHomework = homework.idHomework
                spnClassChoose.isEnabled = false
                val arrayAdapter =
                    ArrayAdapter(this, R.layout.item_spinner, R.id.lblTextSpinner, subjects)
                arrayAdapter.setDropDownViewResource(R.layout.item_spinner)
                spnClassChoose.adapter = arrayAdapter
            }
            // This is an unchecked cast. The caller must put an ArrayList of ChildMark under
            // "students" in edit mode, or a ClassCastException is thrown here.
            studentsWithMarks = intent.getSerializableExtra("students") as ArrayList<ChildMark>
        }
        else {
            setupSpinner()
            // In create mode the "students" extra must instead hold an ArrayList of
            // AchievementChild.
            students = intent.getSerializableExtra("students") as ArrayList<AchievementChild>
        }
        // The exam or homework presentation is applied again here so that create mode, which skips
        // the branches above, also hides the details field or sets the homework title.
        if(intent.getBooleanExtra("exam", false)) {
            txtDetails.visibility = View.GONE
        }
        else {
            lblTitle.text = getString(R.string.create_homework)
        }
        clicks()
        setupStudentList()
    }

    private fun setupStudentList() {
        // The list of strings returned by getMarks is passed to the adapter together with the
        // rows, and the recycler stays empty until it arrives.
        buildApiClient(this)!!.getMarks().enqueue(object : Callback<List<String>> {
            override fun onResponse(call: Call<List<String>>, response: Response<List<String>>) {
                if(response.isSuccessful) {
                    if(intent.getSerializableExtra("object") != null) {
                        // Edit mode passes the ChildMark list and an empty child list with the
                        // flag true. Create mode, below, swaps the two lists and passes false.
                        recyStudents.adapter =
                            ChildMarkAdapter(
                                studentsWithMarks,
                                arrayListOf(),
                                response.body()!!,
                                true,
                                this@CreateExamActivity
                            )
                    }
                    else {
                        recyStudents.adapter =
                            ChildMarkAdapter(
                                arrayListOf(),
                                students,
                                response.body()!!,
                                false,
                                this@CreateExamActivity
                            )
                    }
                }
            }

            // On failure nothing is shown and the recycler keeps no adapter.
            override fun onFailure(call: Call<List<String>>, t: Throwable) {

            }
        })
    }

    private fun setupSpinner() {
        val api: Api = buildApiClient(this)!!
        api.getSubjects(idClass).enqueue(object : Callback<List<Subject>> {
            override fun onResponse(call: Call<List<Subject>>, response: Response<List<Subject>>) {
                if (response.isSuccessful) {
                    // The names keep the order of the response body, so a spinner position indexes
                    // the body directly in onItemSelected.
                    val subjects = response.body()!!.map { it.subject }
                    val arrayAdapter =
                        ArrayAdapter(
                            this@CreateExamActivity,
                            R.layout.item_student_bus,
                            R.id.lblTextSpinner,
                            subjects
                        )
                    arrayAdapter.setDropDownViewResource(R.layout.item_student_bus)
                    // The listener is attached before the adapter. When the adapter is set, the
                    // spinner reports its initial selection at position 0, which sets idSubject to
                    // the first subject's id without the user touching it.
                    spnClassChoose.onItemSelectedListener =
                        object : AdapterView.OnItemSelectedListener {
                            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                                // Remember the subject chosen in the spinner
                                idSubject = response.body()!![position].idSubject
                            }

                            override fun onNothingSelected(parent: AdapterView<*>?) {

                            }
                        }
                    spnClassChoose.adapter = arrayAdapter
                }
            }

            override fun onFailure(call: Call<List<Subject>>, t: Throwable) {

            }
        })
    }

    private fun setupHomework() {
        // The homework title and description fill the form. For exams only the title is filled,
        // because the details field is hidden.
        txtTitle.setText(homework.title)
        txtDetails.setText(homework.description)
    }

    private fun setupExam() {
        txtTitle.setText(exam.title)
    }

    private fun clicks() {
        btnDiscard.setOnClickListener {
            finish()
        }
        // Both branches require a non-empty title. length counts characters, so a title of only
        // spaces still passes.
        btnSend.setOnClickListener {
            if (intent.getBooleanExtra("exam", false)) {
                if(txtTitle.length() > 0) {
                    createUpdateExam()
                }
                else {
                    StyleableToast.Builder(this).text(getString(R.string.title_empty))
                        .textColor(Color.WHITE)
                        .backgroundColor(resources.getColor(R.color.Pink)).show()
                }
            } else {
                if(txtTitle.length() > 0) {
                    createUpdateHomework()
                }
                else {
                    StyleableToast.Builder(this).text(getString(R.string.title_empty))
                        .textColor(Color.WHITE)
                        .backgroundColor(resources.getColor(R.color.Pink)).show()
                }
            }
        }
    }

    /**
     * The list is vertical with a divider drawn between rows, using the same orientation as the
     * layout manager.
     */
    private fun setupRecycler() {
        val layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        recyStudents.layoutManager = layoutManager
        val itemDecor = DividerItemDecoration(this, layoutManager.orientation)
        recyStudents.addItemDecoration(itemDecor)
    }

    private fun createUpdateExam() {
        // The map becomes indexed form fields. With two students it holds four entries:
        // students[0][idStudent], students[0][mark], students[1][idStudent] and students[1][mark].
        val students = mutableMapOf<String, String>()
        if(intent.getSerializableExtra("object") != null) {
            for ((index,student) in studentsWithMarks.withIndex()) {
                students.put("students[$index][idStudent]", student.idStudent.toString())
                // In edit mode each mark is sent exactly as stored in the ChildMark.
                students.put("students[$index][mark]", student.mark)
            }
        }
        else {
            for ((index,student) in this.students.withIndex()) {
                students.put("students[$index][idStudent]", student.idStudent.toString())
                // In create mode a mark equal to "..." is sent as an empty string. Any other value
                // is sent unchanged.
                if (student.mark == "...") {
                    students.put("students[$index][mark]", "")
                } else {
                    students.put("students[$index][mark]", student.mark)
                }
            }
        }
        // The id, title, subject and student fields go in one call. idExam is 0 unless an existing
        // exam was passed in.
        buildApiClient(this)!!.postCreateUpdateExam(idSubject, txtTitle.text.toString(), idExam, students).enqueue(object :
            Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                if (response.isSuccessful) {
                    // The result is set before finish so the calling screen receives RESULT_OK. A
                    // non-successful response or a failure leaves the screen open with no message.
                    setResult(RESULT_OK)
                    finish()
                }
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {

            }
        })
    }

    /**
     * This follows createUpdateExam field for field, but sends the homework id and also the
     * details text.
     */
    private fun createUpdateHomework() {
        val students = mutableMapOf<String, String>()
        if(intent.getSerializableExtra("object") != null) {
            for ((index,student) in studentsWithMarks.withIndex()) {
                students.put("students[$index][idStudent]", student.idStudent.toString())
                students.put("students[$index][mark]", student.mark)
            }
        }
        else {
            for ((index,student) in this.students.withIndex()) {
                students.put("students[$index][idStudent]", student.idStudent.toString())
                if (student.mark == "...") {
                    students.put("students[$index][mark]", "")
                } else {
                    students.put("students[$index][mark]", student.mark)
                }
            }
        }
        buildApiClient(this)!!.postCreateUpdateHomework(idSubject, txtDetails.text.toString(), txtTitle.text.toString(), idHomework, students).enqueue(object :
            Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                if (response.isSuccessful) {
                    setResult(RESULT_OK)
                    finish()
                }
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {

            }
        })
    }
}
