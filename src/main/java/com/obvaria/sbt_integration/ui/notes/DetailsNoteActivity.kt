/*
 * Shows one note passed in the launching intent, adapts its buttons to the logged-in user's
 * permission and the note type, and sends either an answer or a hide request. onCreate calls
 * loadNoteData, which reads the note, prepares a blank answer in the shared noteToSend for unread
 * notes, configures the views and binds the option list; clicks then wires the listeners. For
 * notes that need a signature, a signature dialog blurs the screen and, on send, fills signBitmap
 * and shows imgSign. The send handler reads that bitmap and the answer list that loadNoteData
 * prepared.
 */
package com.obvaria.sbt_integration.ui.notes

import android.app.Activity
import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.notes.adapter.OptionsNoteAdapter
import com.obvaria.sbt_integration.ui.notes.model.NoteAnswer
import com.obvaria.sbt_integration.ui.notes.model.NoteModel
import com.obvaria.sbt_integration.utils.NoteType
import com.obvaria.sbt_integration.utils.UserTypes
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.changeParamsView
import com.obvaria.sbt_integration.utils.noteToSend
import com.obvaria.sbt_integration.utils.savebitmap
import com.obvaria.sbt_integration.utils.userLogged
import com.muddzdev.styleabletoastlibrary.StyleableToast

import java.text.SimpleDateFormat
import java.util.Locale

import jp.wasabeef.blurry.Blurry

import kotlinx.android.synthetic.main.activity_details_note.*
import kotlinx.android.synthetic.main.dialog_sign_note.*

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

class DetailsNoteActivity : AppCompatActivity() {
    /**
     * Intent extra key under which the caller stores the serialized NoteModel.
     */
    private val EXTRA_NOTE = "EXTRA_NOTE"


    /**
     * Assigned in loadNoteData before any other method reads it.
     */
    private lateinit var note: NoteModel

    /**
     * Assigned only by the signature dialog's send button, together with making imgSign visible.
     * The send handler reads it only after checking that imgSign is visible.
     */
    private lateinit var signBitmap: Bitmap

    /**
     * Multipart "sign" part; it stays null when the note needs no signature, and postAnswerNote
     * then receives null.
     */
    var fileToUpload1: MultipartBody.Part? = null


    /**
     * setContentView must come first because the synthetic view properties used by both helpers
     * resolve against this layout.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_details_note)
        loadNoteData()
        clicks()
    }

    private fun loadNoteData() {
        // The cast throws if the extra is missing or is not a NoteModel.
        note = intent.getSerializableExtra(EXTRA_NOTE) as NoteModel
        if (userLogged?.permission == UserTypes.USER.type) {
            if (note.needsSign == 1) lblSign.visibility = View.VISIBLE
            // Unread notes get a blank answer with an empty reason and one false per option, for
            // example [false, false, false] for three options. The send handler indexes this list
            // by option position.
            if (!noteToSend!!.read!!) {
                val options = arrayListOf<Boolean>()
                for (index in note.options.indices) {
                    options.add(false)
                }
                noteToSend!!.answers = NoteAnswer("", options)
            }
        } else if (userLogged?.permission == UserTypes.CORPORATE_PASSENGER.type) {
            if (note.needsSign == 1) lblSign.visibility = View.VISIBLE
            if (!noteToSend!!.read!!) {
                val options = arrayListOf<Boolean>()
                for (index in note.options.indices) {
                    options.add(false)
                }
                noteToSend!!.answers = NoteAnswer("", options)
            }
        } else if (userLogged?.permission == UserTypes.TEACHER.type) {
            // For these roles the send button acts as delete (hide), so discarding makes no sense.
            btnSendNoteResponse.text = getString(R.string.delete)
            btnDiscardNoteResponse.visibility = View.GONE
        } else if (userLogged?.permission == UserTypes.CORPORATE.type) {
            btnSendNoteResponse.text = getString(R.string.delete)
            btnDiscardNoteResponse.visibility = View.GONE
        }

        // The note type decides whether the option list and the reason field appear.
        when (note.type) {
            NoteType.MULTIPLE.type -> {
                txtNoteDetailsReason.visibility = View.GONE
                setupOptionList()
            }
            NoteType.SINGLE.type -> {
                txtNoteDetailsReason.visibility = View.GONE
                setupOptionList()
            }
            NoteType.MULTIPLE_REASON.type -> {
                setupOptionList()
                // Prefills the reason from an existing answer; the block below then disables the
                // field.
                if (note.answers != null) txtNoteDetailsReason.setText(note?.answers?.reason)
            }
            NoteType.SINGLE_REASON.type -> {
                setupOptionList()
                if (note.answers != null) txtNoteDetailsReason.setText(note?.answers?.reason)
            }
            // Info notes have nothing to answer, so the list, the reason field and the discard
            // button are hidden.
            NoteType.INFO.type -> {
                rcNoteOptions.visibility = View.GONE
                txtNoteDetailsReason.visibility = View.GONE
                if (userLogged!!.permission == "teacher") {
                    if (userLogged?.permission != UserTypes.CORPORATE.type) btnSendNoteResponse.visibility =
                        View.GONE
                } else {
                    btnSendNoteResponse.visibility = View.GONE
                }
                btnDiscardNoteResponse.visibility = View.GONE
            }
            NoteType.TRIP.type -> {
                txtNoteDetailsReason.visibility = View.GONE
                setupOptionList()
            }
        }
        // An already answered note is shown read-only
        if (note.answers != null) {
            // Runs after the type switch, so it overrides the button visibility set there for
            // every role.
            txtNoteDetailsReason.isEnabled = false
            btnSendNoteResponse.visibility = View.GONE
            btnDiscardNoteResponse.visibility = View.GONE
        }
        lblNoteDetailsTittle.text = note.title
        lblNoteDetailsSubtitle.text = note.subtitle
        lblNoteDetailsDescription.text = note.content


        val sdfDate = SimpleDateFormat("dd-MM-yyyy")
        val sdfHour = SimpleDateFormat("HH:mm")
        // The stored date is parsed with this pattern, and parse throws ParseException if
        // note.date has any other shape. The two display formats use the default locale.
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        if (!note.date.isNullOrEmpty()) {
            lblNoteDetailsDate.text = sdfDate.format(format.parse(note.date))
            lblNoteDetailsHour.text = sdfHour.format(format.parse(note.date))
        } else {
            // Without a date, textView12 and textView14 are hidden.
            textView12.visibility = View.GONE
            textView14.visibility = View.GONE
        }

    }

    private fun clicks() {
        btnCloseDetailsNote.setOnClickListener {
            finish()
        }

        btnDiscardNoteResponse.setOnClickListener {
            finish()
        }
        lblSign.setOnClickListener {

            // A new dialog is built on each tap, so any earlier signature is not kept on the pad.
            val dialog = Dialog(this@DetailsNoteActivity)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(R.layout.dialog_sign_note)

            // These ids come from a different R class than the layout inflated just above.
            val send = dialog.findViewById<Button>(com.obvaria.sbt_integration.brighton.R.id.btnSend)
            val sign = dialog.signaturePad
            val btnClear = dialog.lblClear
            val imgClose = dialog.findViewById<ImageView>(com.obvaria.sbt_integration.brighton.R.id.imgClose)

            imgClose.setOnClickListener {
                dialog.dismiss()
                Blurry.delete(clNotes)
            }

            btnClear.setOnClickListener() { sign.clear() }

            send.setOnClickListener {
                // imgSign becoming visible is the flag the send handler checks before it uses
                // signBitmap.
                signBitmap = sign.signatureBitmap
                lblSign.background.setTint(resources.getColor(R.color.green))
                imgSign.visibility = View.VISIBLE
                dialog.dismiss()
                Blurry.delete(clNotes)


            }

            dialog.show()
            // Size is set after show() and applied by reassigning the attributes object.
            dialog.window!!.attributes.width = LinearLayout.LayoutParams.MATCH_PARENT
            dialog.window!!.attributes.height = LinearLayout.LayoutParams.WRAP_CONTENT
            dialog.window!!.attributes = dialog.window!!.attributes
            dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

            // Cancelling also removes the blur, as the close and send buttons do, so no exit path
            // leaves clNotes blurred.
            dialog.setOnCancelListener {
                Blurry.delete(clNotes)
            }
            // Blurs clNotes behind the dialog; every dismissal path calls Blurry.delete.
            openDialog()

        }

        btnSendNoteResponse.setOnClickListener {
            if (userLogged?.permission == UserTypes.USER.type || userLogged?.permission == UserTypes.CORPORATE_PASSENGER.type) {

                // Builds one form field per option, for example selections [true, false] give
                // answers[0]=1 and answers[1]=0 and set flag to true. With no selection, the
                // request is replaced by a toast.
                val options = mutableMapOf<String, Int>()
                var flag = false
                for (index in noteToSend!!.options!!.indices) {
                    if (noteToSend!!.answers!!.options[index]) {
                        options["answers[$index]"] = 1
                        flag = true
                    } else {
                        options["answers[$index]"] = 0
                    }
                }

                if (flag) {
                    // The request proceeds when the note needs no signature (needsSign 0), or when
                    // it is 1 and imgSign is showing. Any other non-zero value, or 1 without a
                    // signature, shows the toast and stops.
                    if (!(imgSign.visibility == View.VISIBLE && note!!.needsSign == 1)) {
                        if (note!!.needsSign != 0) {
                            StyleableToast.Builder(this)
                                .text(getString(R.string.must_sign_note))
                                .textColor(Color.WHITE).backgroundColor(resources.getColor(R.color.Pink)).show()

                            return@setOnClickListener
                        }
                    }

                    if (note!!.needsSign == 1) {
                        // savebitmap writes the signature to a file, which is uploaded as an image
                        // part named "sign".
                        val f1 = savebitmap(signBitmap)
                        val requestBody1 = RequestBody.create(MediaType.parse("image/*"), f1)
                        fileToUpload1 = MultipartBody.Part.createFormData("sign", f1!!.name, requestBody1)
                    }



                    // The reason is always sent as text/plain, so types that hide the field send
                    // whatever text it holds. AnswerNoteCallback handles the response.
                    buildApiClient(this)!!.postAnswerNote(
                        note!!.idNote,
                        options,
                        RequestBody.create(MediaType.parse("text/plain"), txtNoteDetailsReason.text.toString()),
                        fileToUpload1
                    ).enqueue(AnswerNoteCallback(this))
                } else StyleableToast.Builder(this@DetailsNoteActivity)
                    .text(getString(R.string.least_one_option))
                    .textColor(Color.WHITE).backgroundColor(resources.getColor(R.color.Pink)).show()
            } else if (userLogged?.permission == UserTypes.TEACHER.type || userLogged?.permission == UserTypes.CORPORATE.type) {
                // Teachers and corporate users only hide the note, without sending any answer.
                buildApiClient(this)!!.postHideNote(note!!.idNote).enqueue(HideNoteCallback(this))
            }
        }
    }

    /**
     * Blurs clNotes with radius 25 at half sampling under a black tint, animated over 100 ms.
     */
    private fun openDialog() {
        Blurry.with(this)
            .radius(25)
            .sampling(2)
            .color(resources.getColor(R.color.black))
            .animate(100)
            .onto(clNotes)
    }

    /**
     * Every exit, including close and discard, reports RESULT_OK to the caller.
     */
    override fun finish() {
        setResult(Activity.RESULT_OK)
        super.finish()
    }

    /**
     * Answered notes show their saved selections; unanswered ones start with an empty list. The
     * list height is fixed to option count times item height, so if the dimension resolved to 48
     * px, four options would give 192 px.
     */
    private fun setupOptionList() {

        rcNoteOptions.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)

        rcNoteOptions.adapter = if (note.answers != null) OptionsNoteAdapter(
            note.answers!!.options,
            note.type!!,
            note.options
        )
        else
            OptionsNoteAdapter(arrayListOf(), note.type!!, note.options)

        changeParamsView(
            null,
            note.options.size * resources.getDimension(R.dimen.item_option_note_height).toInt(),
            rcNoteOptions
        )


    }

}
