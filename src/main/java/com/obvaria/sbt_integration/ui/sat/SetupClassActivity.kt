/*
 * Lets a teacher review a lesson's student list, start the lesson and record attendance, either by
 * hand in the list or by tapping student NFC tags. The lesson and its attendance symbols come from
 * the launching intent. The lesson's started flag then decides which buttons are enabled, whether
 * the list is editable and whether NFC foreground dispatch runs. Tag reads arrive through
 * onNewIntent, where processIntent turns them into a text id, lessThanOneMinute drops repeat reads
 * and changeStatusChild marks matching students present. Saving posts every student's status as
 * indexed form fields, to the start endpoint right after the lesson was started here and to the
 * update endpoint otherwise, and closes with RESULT_OK on success.
 */
package com.obvaria.sbt_integration.ui.sat

import android.app.Activity
import android.app.Dialog
import android.app.PendingIntent
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.media.MediaPlayer
import android.nfc.NdefMessage
import android.nfc.NfcAdapter
import android.os.Bundle
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.sat.adapter.StudentAdapter
import com.obvaria.sbt_integration.ui.sat.model.SubjectTeacher
import com.obvaria.sbt_integration.ui.sat.model.Symbol
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.userLogged
import com.muddzdev.styleabletoastlibrary.StyleableToast
import kotlinx.android.synthetic.main.activity_setup_class.*
import kotlinx.android.synthetic.main.dialog_start_class.*
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.nio.charset.Charset
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.Date

class SetupClassActivity : AppCompatActivity(), StudentAdapter.ChangeChildStateClickListener {
    lateinit var lesson: SubjectTeacher
    /**
     * Attendance symbols from the intent. changeStatusChild copies the first one as the present
     * symbol, so the list must hold at least one entry before a tag matches.
     */
    var symbols = arrayListOf<Symbol>()
    private var isNfcSupported: Boolean = true
    /**
     * Never changed in the shown code, so only isNfcSupported and lesson.started gate NFC here.
     */
    private var isNfc: Boolean = true
    private var nfcAdapter: NfcAdapter? = null
    /**
     * Created only once the lesson is started, in onCreate or startNFC, and passed to
     * enableForegroundDispatch.
     */
    private var nfcPendingIntent: PendingIntent? = null
    /**
     * True only after the lesson is started in the dialog here, and picks startLessonFirstTime
     * over updateLesson on save.
     */
    var firstTime: Boolean = false
    /**
     * Set in the same dialog step that sets firstTime, so it is initialized whenever
     * startLessonFirstTime reads it.
     */
    lateinit var hourStarted: String
    /**
     * Locale.US keeps the start time's digits and layout the same whatever the device locale.
     */
    var simpleDB = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
    /**
     * Seconds since the epoch of the read that opened the current repeat window; 0 means no tag
     * has been read yet.
     */
    private var lastSyncTime: Long = 0
    /**
     * Text id of the last accepted tag, compared by lessThanOneMinute.
     */
    private var lastSyncStudent: String = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setup_class)

        // Null on devices without NFC hardware, which turns all NFC handling off.
        nfcAdapter =  NfcAdapter.getDefaultAdapter(this)

        isNfcSupported = nfcAdapter != null

        // Both extras are required; the casts throw if either is missing or of another type.
        lesson = intent?.getSerializableExtra("CLASS") as SubjectTeacher
        symbols = intent?.getSerializableExtra("symbols") as ArrayList<Symbol>
        if (isNfc && isNfcSupported) {
            if(lesson.started){
                // FLAG_MUTABLE lets the system add the tag extras to this intent, and SINGLE_TOP
                // sends reads to onNewIntent of this instance instead of a new activity. Dispatch
                // itself is enabled in onResume, which runs after onCreate.
                nfcPendingIntent = PendingIntent.getActivity(this, 0, Intent(this, javaClass).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_MUTABLE)
                // Does nothing unless this activity was launched with an NDEF_DISCOVERED action.
                processIntent(intent)
            }
        }
        // These read lesson and symbols, so they run after the extras are loaded.
        setupStudentList()
        setupView()
        setupLessonData()
        clicks()
    }

    private fun setupLessonData() {

        // For example, time "09:15" gives "09:15 AM - <subject>", and an hour of 12 or above gives PM.
        // The hour is shown as it stands, not converted to a 12-hour clock.
        lblDateNameSetupClass.text = String.format("%s:%s %S - %s", lesson.time.split(":")[0],lesson.time.split(":")[1],if(lesson.time.split(":")[0].toInt() >= 12) "PM" else "AM" ,lesson.subject)
        lblTeacherNameSetupClass.text = lesson.className
    }

    private fun startNFC() {
        if (isNfc && isNfcSupported) {
            if(lesson.started){
                nfcPendingIntent = PendingIntent.getActivity(this, 0, Intent(this, javaClass).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_MUTABLE)
                // onResume already ran while the lesson was not started, so dispatch is enabled
                // here directly.
                nfcAdapter?.enableForegroundDispatch(this, nfcPendingIntent, null, null)
                processIntent(intent)
            }
        }
    }

    private fun setupView() {
        // A started lesson locks the start button and unlocks discard and save; a lesson not
        // started does the reverse.
        if (lesson.started) {
            setupBottom(btnStateSetupClass,getString(R.string.started),resources.getColor(R.color.GreenDark),false)
            // A color of 0 is fully transparent, so the discard button's tint clears its
            // background and its text color carries the state instead.
            setupBottom(btnDiscardSetupClass,getString(R.string.discard),0,true)
            setupBottom(btnSaveNotifySetupClass,getString(R.string.save_notify),resources.getColor(R.color.attendance),true)
            btnDiscardSetupClass.setTextColor(resources.getColor(R.color.attendance))
        } else {
            setupBottom(btnStateSetupClass,getString(R.string.not_started),resources.getColor(R.color.Grey),true)
            setupBottom(btnDiscardSetupClass,getString(R.string.discard),0,false)
            setupBottom(btnSaveNotifySetupClass,getString(R.string.save_notify),resources.getColor(R.color.Grey),false)
            btnDiscardSetupClass.setTextColor(resources.getColor(R.color.Grey))
        }
    }

    private fun setupStudentList() {
        rcChildsSetupClass.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        // The adapter gets the started flag, so the list is rebuilt whenever that flag changes.
        val adapter = StudentAdapter(lesson.students,lesson.started,symbols)
        adapter.setChangeChildStateClickListener(this)
        rcChildsSetupClass.adapter = adapter
    }

    private fun clicks() {
        imgCloseSetupClass.setOnClickListener { finish() }
        btnSaveNotifySetupClass.setOnClickListener {
            // firstTime is set only by the start dialog, so a lesson that arrived already started
            // is always sent as an update.
            if (firstTime){
                startLessonFirstTime()
            }else{
                updateLesson()
            }

        }
        btnStateSetupClass.setOnClickListener {
            // Taps on a started lesson do nothing; setupView also disables the button then.
            if (!lesson.started) {
                val dialog = Dialog(this)
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                dialog.setContentView(R.layout.dialog_start_class)

                dialog.lblDateNameDialogClass.text = String.format("%s:%s %S - %s", lesson.time.split(":")[0], lesson.time.split(":")[1], if (lesson.time.split(":")[0].toInt() >= 12) "PM" else "AM", lesson.subject)
                dialog.lblTeacherNameSurnameDialogClass.text = String.format("%s %s %s", userLogged?.name, userLogged?.surname1, userLogged?.surname2)
                dialog.findViewById<TextView>(R.id.btnStartClassDialogClass).setOnClickListener {
                    lesson.started = true
                    firstTime = true
                    // The start time is taken when the dialog is confirmed, not when save is
                    // pressed.
                    hourStarted = simpleDB.format(Date())
                    setupBottom(btnStateSetupClass,getString(R.string.started),resources.getColor(R.color.GreenDark),false)
                    // Rebuilt so the adapter receives started = true.
                    setupStudentList()
                    setupView()
                    dialog.dismiss()
                    // Enables NFC now, since onResume will not run again while the activity stays
                    // in front.
                    startNFC()
                }
                dialog.findViewById<TextView>(R.id.btnDiscardClassDialogClass).setOnClickListener {
                    dialog.dismiss()
                }
                dialog.show()
                // The window size is changed after show(), and the attributes are assigned back so
                // the window applies them.
                dialog.window!!.attributes.width = WindowManager.LayoutParams.MATCH_PARENT
                dialog.window!!.attributes.height = WindowManager.LayoutParams.WRAP_CONTENT
                dialog.window!!.attributes = dialog.window!!.attributes
                // A transparent window background lets the dialog layout's own background show.
                dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            }
        }
        btnDiscardSetupClass.setOnClickListener { finish() }
    }

    private fun startLessonFirstTime() {
        val data = mutableMapOf<String, String>()

        // Keys use each student's indexOf position, so the fields are numbered students[0],
        // students[1] and so on in list order.
        lesson.students.forEach {
            data["students[${lesson.students.indexOf(it)}][idStudent]"] = it.idStudent.toString()
            // "other" is sent as "late" and keeps its reason. Every other status has its reason
            // cleared. Only the sent values change; lesson.students is left as it is.
            val isOther = it.status == "other"
            data["students[${lesson.students.indexOf(it)}][status]"] = if (isOther) "late" else it.status
            data["students[${lesson.students.indexOf(it)}][reason]"] = if (isOther) it.reason else ""
            data["students[${lesson.students.indexOf(it)}][idAttendanceSymbol]"] = it.attendanceStatusSymbol.idAttendanceSymbol.toString()
        }
        // Example: a second student with status other and reason bus adds students[1][status] =
        // late and students[1][reason] = bus beside the two ids. hourStarted is sent as the
        // lesson's start time.
        buildApiClient(this)!!.postStartLesson(lesson.idSubjectTimetable,hourStarted, data)
            .enqueue(object : Callback<ResponseBody> {
                override fun onResponse(
                    call: Call<ResponseBody>,
                    response: Response<ResponseBody>
                ) {
                    // A response that is not successful shows nothing and leaves the activity
                    // open, so saving can be pressed again.
                    if (response.isSuccessful) {
                        StyleableToast.Builder(this@SetupClassActivity)
                            .text(this@SetupClassActivity.getString(R.string.attendance_updated))
                            .textColor(Color.WHITE)
                            .backgroundColor(this@SetupClassActivity.resources.getColor(R.color.green))
                            .show()
                        setResult(Activity.RESULT_OK)
                        finish()
                    }
                }

                // On a network failure the activity stays open with the statuses still in lesson,
                // so saving can be retried.
                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    StyleableToast.Builder(this@SetupClassActivity)
                        .text(this@SetupClassActivity.getString(R.string.dont_leave))
                        .textColor(Color.WHITE)
                        .backgroundColor(this@SetupClassActivity.resources.getColor(R.color.Pink))
                        .length(Toast.LENGTH_LONG)
                        .show()
                }

            })
    }

    private fun updateLesson() {
        val data = mutableMapOf<String, String>()

        // Same fields as startLessonFirstTime, with other sent as late plus its reason; no start
        // time goes to the update endpoint.
        lesson.students.forEach {
            data["students[${lesson.students.indexOf(it)}][idStudent]"] = it.idStudent.toString()
            val isOther = it.status == "other"
            data["students[${lesson.students.indexOf(it)}][status]"] = if (isOther) "late" else it.status
            data["students[${lesson.students.indexOf(it)}][reason]"] = if (isOther) it.reason else ""
            data["students[${lesson.students.indexOf(it)}][idAttendanceSymbol]"] = it.attendanceStatusSymbol.idAttendanceSymbol.toString()
        }
        buildApiClient(this)!!.postUpdateLesson(lesson.idSubjectTimetable, data)
            .enqueue(object : Callback<ResponseBody> {
                override fun onResponse(
                    call: Call<ResponseBody>,
                    response: Response<ResponseBody>
                ) {
                    if (response.isSuccessful) {
                        StyleableToast.Builder(this@SetupClassActivity)
                            .text(this@SetupClassActivity.getString(R.string.attendance_updated))
                            .textColor(Color.WHITE)
                            .backgroundColor(this@SetupClassActivity.resources.getColor(R.color.green))
                            .show()
                        setResult(Activity.RESULT_OK)
                        finish()
                    }
                }

                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    StyleableToast.Builder(this@SetupClassActivity)
                        .text(this@SetupClassActivity.getString(R.string.dont_leave))
                        .textColor(Color.WHITE)
                        .backgroundColor(this@SetupClassActivity.resources.getColor(R.color.Pink))
                        .length(Toast.LENGTH_LONG)
                        .show()
                }

            })
    }
    /**
     * Text and tint set the look, and the four flags together make the button fully active or
     * inactive.
     */
    private fun setupBottom(button:TextView,text:String,color:Int,activation:Boolean){
        button.text = text
        button.background.setTint(color)
        button.isFocusable = activation
        button.isEnabled = activation
        button.isClickable = activation
        button.isActivated = activation
    }

    private fun processIntent(checkIntent: Intent) {
        // Only NDEF_DISCOVERED intents are read; any other intent is ignored.
        if (isNfc && checkIntent.action == NfcAdapter.ACTION_NDEF_DISCOVERED) {
            val rawMessages = checkIntent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES)
            if (rawMessages != null && rawMessages.isNotEmpty()) {
                // Only the first record of the first message is used.
                val msg = rawMessages[0] as NdefMessage
                if (msg.records != null && msg.records.isNotEmpty()) {
                    val payload = msg.records[0].payload
                    val textEncoding: Charset = Charsets.UTF_8
                    // The whole payload is decoded, status byte included, so that byte becomes the
                    // first character.
                    var text = String(payload, textEncoding)
                    // Skip the text record's status byte and language code
                    if (text[0].code == 2){
                        // Example: a status byte of 2 followed by a two-letter language code and
                        // then the id drops three characters and leaves only the id; any other
                        // first byte drops two.
                        text = text.substring(3,text.length)
                    }else{
                        text = text.substring(2,text.length)
                    }
                    changeStatusChild(text)
                }
            }
        }
    }

    private fun changeStatusChild(nfc: String) {
        // Repeat reads of the same tag inside the window are dropped without sound or message.
        if(lessThanOneMinute(nfc)){
            var flagState = false
            // Every student whose nfc equals the tag text is marked, each with its own sound and
            // message.
            lesson.students.forEach {
                if (it.nfc == nfc) {
                    playSoundCorrect()
                    flagState = true
                    it.status = "present"
                    // The first symbol's fields are copied into a new Symbol, so symbols[0] must
                    // exist and stands for present.
                    it.attendanceStatusSymbol = Symbol(symbols[0].idAttendanceSymbol,symbols[0].idAttendanceSymbolGroup,symbols[0].symbol,symbols[0].status)
                    StyleableToast.Builder(this)
                        .text(it.name + " " + getString(R.string.is_present))
                        .textColor(Color.WHITE)
                        .backgroundColor(resources.getColor(R.color.Green))
                        .length(Toast.LENGTH_SHORT)
                        .show()
                }
            }
            if(!flagState){
                playSoundWrong()
                StyleableToast.Builder(this)
                    .text(getString(R.string.not_belong_class))
                    .textColor(Color.WHITE)
                    .backgroundColor(resources.getColor(R.color.Pink))
                    .length(Toast.LENGTH_SHORT)
                    .show()
            }
            // A new adapter replaces the old one so the list shows the changed statuses.
            val adapter = StudentAdapter(lesson.students,lesson.started,symbols)
            adapter.setChangeChildStateClickListener(this)
            rcChildsSetupClass.adapter = adapter
        }
    }

    /**
     * Left empty, so list taps reported through this listener change nothing in the activity.
     */
    override fun onStateChildListener(position: Int, childState: String) {
    }




    override fun onResume() {
        super.onResume()
        // Dispatch is enabled only for a started lesson, which is also when nfcPendingIntent has
        // been created.
        if (isNfc && isNfcSupported) {
            if(lesson.started) {
                nfcAdapter?.enableForegroundDispatch(
                    this,
                    nfcPendingIntent,
                    null,
                    null
                )
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Called whenever NFC is supported, whether or not the lesson is started.
        if (isNfc && isNfcSupported) {
            nfcAdapter?.disableForegroundDispatch(
                this
            )
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // With SINGLE_TOP, each tag read while this activity is in front arrives here.
        if (intent != null) {
            processIntent(intent)
        }
    }
    private fun playSoundCorrect() {
        val mp: MediaPlayer = MediaPlayer.create(this, R.raw.sound_success)
        // Each sound gets its own player, released when playback ends.
        mp.setOnCompletionListener { it.release() }
        mp.start()
    }
    private fun playSoundWrong() {
        val mp: MediaPlayer = MediaPlayer.create(this, R.raw.sound_error)
        mp.setOnCompletionListener { it.release() }
        mp.start()
    }
    // Returns false when the same tag is read again
    private fun lessThanOneMinute(student:String):Boolean {
        var state = true
        // Times are compared in whole seconds.
        val currentTime = System.currentTimeMillis() / 1000
        // The first read after the activity starts is always accepted and opens the window.
        if(lastSyncTime == 0L){
            lastSyncTime = currentTime
            lastSyncStudent = student
        }else{
            // Example: tag A at 100 is accepted; A at 130 is rejected; B at 140 is accepted but
            // the time stays 100; B at 150 is rejected; B at 170 is accepted, since 70 > 60, and
            // the time becomes 170. A tag different from the last one is always accepted.
            if( !(currentTime - lastSyncTime > 60 && lastSyncStudent == student)){
                if(lastSyncStudent == student){
                    state = false
                }else{
                    lastSyncStudent = student
                }
            }else{
                lastSyncStudent = student
                lastSyncTime = currentTime
                state = true
            }
        }
        return state
    }
}
