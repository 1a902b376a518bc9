/*
 * Builds a teacher's note from a form and posts it. onCreate fills the note-type spinner from a
 * string array and binds the option list to the options field, then loadClasses fills the class
 * spinner and clicks wires the buttons. Save is refused until the classes have arrived and the
 * title and body are filled. send then turns the form into one postCreateNote call. The type
 * spinner's position indexes NoteType.values() and the class spinner's position indexes classes,
 * so both spinners must keep the same order as those lists.
 */
package com.obvaria.sbt_integration.ui.notes

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.notes.adapter.AddOptionsNoteAdapter
import com.obvaria.sbt_integration.ui.sat.model.SubjectTeacher
import com.obvaria.sbt_integration.utils.NoteType
import com.obvaria.sbt_integration.utils.askForDate
import com.obvaria.sbt_integration.utils.askForHour
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.showFailToast
import kotlinx.android.synthetic.main.activity_create_note_teacher.*
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * A teacher writes a note for one of their classes. Opened by NotesActivity for result: RESULT_OK
 * once the server has the note, so the list reloads.
 */
class CreateNoteTeacherActivity : AppCompatActivity() {

    /**
     * Replaced by loadClasses; while it is still empty, a tap on save does nothing.
     */
    private var classes = listOf<SubjectTeacher>()
    /**
     * Handed to AddOptionsNoteAdapter in onCreate; btnAddOption appends to it and then tells the
     * adapter to redraw.
     */
    private val options = arrayListOf<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_note_teacher)

        // The string array's order must match NoteType.values(), since send maps the selected
        // position into it.
        val types = ArrayAdapter(this, R.layout.item_spinner, R.id.lblTextSpinner, resources.getStringArray(R.array.note_types))
        types.setDropDownViewResource(R.layout.item_spinner)
        spnType.adapter = types

        rcOptions.layoutManager = LinearLayoutManager(this)
        rcOptions.adapter = AddOptionsNoteAdapter(options)

        loadClasses()
        clicks()
    }

    private fun loadClasses() {
        buildApiClient(this)?.getClasses()?.enqueue(object : Callback<List<SubjectTeacher>> {
            override fun onResponse(call: Call<List<SubjectTeacher>>, response: Response<List<SubjectTeacher>>) {
                if (response.isSuccessful) {
                    classes = response.body()!!
                    // Spinner positions follow classes, which send indexes with
                    // selectedItemPosition.
                    val names = ArrayAdapter(this@CreateNoteTeacherActivity, R.layout.item_spinner, R.id.lblTextSpinner,
                        classes.map { it.className })
                    names.setDropDownViewResource(R.layout.item_spinner)
                    spnClass.adapter = names
                }
            }

            override fun onFailure(call: Call<List<SubjectTeacher>>, t: Throwable) {
                showFailToast(this@CreateNoteTeacherActivity, getString(R.string.connect_error))
            }
        })
    }

    private fun clicks() {
        imgClose.setOnClickListener { finish() }
        lblDate.setOnClickListener { askForDate(this, lblDate, R.style.AppThemeDatePickerNote) }
        lblHour.setOnClickListener { askForHour(this, lblHour, R.style.AppThemeDatePickerNote) }

        btnAddOption.setOnClickListener {
            // Blank input adds nothing, and a repeated text is kept as a separate option.
            if (txtOption.text.isNotEmpty()) {
                options.add(txtOption.text.toString())
                txtOption.setText("")
                rcOptions.adapter!!.notifyDataSetChanged()
            }
        }

        btnSave.setOnClickListener {
            when {
                // Before the classes have loaded, or when the teacher has none, the tap is ignored
                // without a message.
                classes.isEmpty() -> return@setOnClickListener
                txtTitleCreateNote.text.isEmpty() -> showFailToast(this, getString(R.string.title_empty))
                txtNoteBodyCreateNote.text.isEmpty() -> showFailToast(this, getString(R.string.details_not_empty))
                else -> send()
            }
        }
    }

    /**
     * Collects the form into one request; the progress bar stays visible and save stays disabled
     * until either callback runs.
     */
    private fun send() {
        // The picked day and hour (dd/MM/yyyy HH:mm) go as the notes' stored form; no day, no date.
        val date = if (lblDate.text.isEmpty()) "" else SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(
            SimpleDateFormat("dd/MM/yyyy HH:mm").parse(lblDate.text.toString() + " " + lblHour.text.ifEmpty { "00:00" })!!
        )
        // Options go as form fields keyed by index: ["Yes","No"] becomes options[0]=Yes and
        // options[1]=No, and with no options the map is empty.
        val fields = options.mapIndexed { index, option -> "options[$index]" to option }.toMap()
        progressBar.visibility = View.VISIBLE
        btnSave.isEnabled = false
        // The class id comes from the selected position of spnClass, and the needs-sign flag is
        // sent as 1 or 0.
        buildApiClient(this)?.postCreateNote(
            classes[spnClass.selectedItemPosition].idClass,
            txtTitleCreateNote.text.toString(),
            txtSubtitleCreateNote.text.toString(),
            txtNoteBodyCreateNote.text.toString(),
            date,
            NoteType.values()[spnType.selectedItemPosition].type,
            fields,
            if (chkNeedsSign.isChecked) 1 else 0
        )?.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                // Both callbacks enable save again, so a failed send can be retried from the same
                // form.
                progressBar.visibility = View.GONE
                btnSave.isEnabled = true
                if (response.isSuccessful) {
                    // Set before finish so the caller receives it.
                    setResult(Activity.RESULT_OK)
                    finish()
                } else showFailToast(this@CreateNoteTeacherActivity, getString(R.string.connect_error))
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                progressBar.visibility = View.GONE
                btnSave.isEnabled = true
                showFailToast(this@CreateNoteTeacherActivity, getString(R.string.connect_error))
            }
        })
    }
}
