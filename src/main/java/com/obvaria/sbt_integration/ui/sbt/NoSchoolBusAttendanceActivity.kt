/*
 * Lets a user report that a child will not use the school bus over a date range, for the morning
 * and/or afternoon, with a written reason and sometimes an autonomous exit time. onCreate runs
 * setupView first (listeners, child and time spinners), then applies the accessibility preferences
 * and wires the buttons and date fields. The date pickers write into two Calendar fields, and
 * updateLabel renders them as dd/MM/yyyy text. On send, that text is parsed back and reformatted
 * as yyyy-MM-dd for postNoBusAttendance. The autonomous-time section is shown or hidden by
 * showHiddenAutonomousView, and indexAutonomousTime tracks the time spinner for validation.
 */
package com.obvaria.sbt_integration.ui.sbt

import android.app.DatePickerDialog
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import androidx.appcompat.app.AppCompatActivity
import com.obvaria.sbt_integration.BuildConfig
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.sbt.model.ChildSbt
import com.obvaria.sbt_integration.utils.UserTypes
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.showFailToast
import com.obvaria.sbt_integration.utils.showSuccessToast
import com.obvaria.sbt_integration.utils.textToVoice
import com.obvaria.sbt_integration.utils.userLogged
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale
import kotlinx.android.synthetic.main.activity_no_school_bus_attendance.*
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class NoSchoolBusAttendanceActivity : AppCompatActivity() {
    var startDayCalendar = Calendar.getInstance()
    var endDayCalendar = Calendar.getInstance()
    /**
     * Captured once, when the activity is created, so the start picker's minimum stays at that
     * moment even after startDayCalendar is changed.
     */
    private val firstStartMillis = startDayCalendar.timeInMillis
    lateinit var startDate: DatePickerDialog.OnDateSetListener
    lateinit var endDate: DatePickerDialog.OnDateSetListener
    /**
     * Filled by setupSpn from the "childs" intent extra; the send handler picks the entry at the
     * child spinner's selected position.
     */
    lateinit var childs: ArrayList<ChildSbt>
    /**
     * simpleDB formats dates for the API, while simpleNormal parses the label text, which uses the
     * same dd/MM/yyyy pattern as updateLabel so the round trip matches.
     */
    val simpleDB = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    val simpleNormal = SimpleDateFormat("dd/MM/yyyy")
    val simpleWeekDay = SimpleDateFormat("EEEE", Locale.getDefault())
    val PREFS_FILENAME = "SHARED_PREFERENCES"
    var prefs: SharedPreferences? = null
    var houseChildSelected: String = ""
    /**
     * Index 0 is the "Select Time" placeholder; indexes 1 to 30 are quarter-hour times from 9:00
     * to 16:15.
     */
    var allAutonomousTime = arrayOf(
        "Select Time",
        "9:00",
        "9:15",
        "9:30",
        "9:45",
        "10:00",
        "10:15",
        "10:30",
        "10:45",
        "11:00",
        "11:15",
        "11:30",
        "11:45",
        "12:00",
        "12:15",
        "12:30",
        "12:45",
        "13:00",
        "13:15",
        "13:30",
        "13:45",
        "14:00",
        "14:15",
        "14:30",
        "14:45",
        "15:00",
        "15:15",
        "15:30",
        "15:45",
        "16:00",
        "16:15"
    )
    lateinit var spnTimes: ArrayAdapter<String>
    /**
     * Stays -1 until the time spinner reports a selection, and becomes 0 when the placeholder is
     * selected; the send handler treats these two values differently.
     */
    var indexAutonomousTime: Int = -1

    /**
     * onCreate method to initiate the requirement to display the content.
     * */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_no_school_bus_attendance)
        // Keeps the soft keyboard closed when the screen opens, even though a reason field is
        // present.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)

        // Runs before the contrast check because setupView sets the default status bar color,
        // which the contrast branch below must be able to override.
        setupView()
        prefs = getSharedPreferences(PREFS_FILENAME, 0)
        // With the contrast option on, the header, the send button, the discard button's text and
        // the status bar all switch to the contrast color.
        if (prefs!!.getBoolean("ACCESSIBILITY_CHANGE_CONTRAST", false)) {
            headerNoBus.setBackgroundColor(
                getColor(
                    R.color.sbtContrast
                )
            )
            btnSendExcuseBus.setBackgroundColor(
                getColor(
                    R.color.sbtContrast
                )
            )
            btnDiscardExcuseBus.setTextColor(
                getColor(
                    R.color.sbtContrast
                )
            )
            window.statusBarColor = getColor(R.color.sbtContrast)
        }
        // Speaks the screen title aloud when the title-voice accessibility option is on.
        if (prefs!!.getBoolean("ACCESSIBILITY_SCREEN_TITTLE_VOICE", false)) {
            textToVoice(this, getString(R.string.no_school_bus_attendance))
        }

        val user = userLogged
        // Students do not choose a child, so the selector is hidden; the send handler still reads
        // the spinner's selected position.
        if (user?.permission == UserTypes.STUDENT.type) {
            lblSelectChildChangeRouteSbt.visibility = View.GONE
            imgSelectChildChangeRouteSbt.visibility = View.GONE
            spnSelectChildChangeRouteSbt.visibility = View.GONE
        }
        clicks()
        clicksSpinner()
    }

    /**
     * Method to display calendar view.
     * */
    private fun clicksSpinner() {
        // Both calendars start at the current time, so this first call shows today's date in both
        // fields.
        updateLabel()
        spnStartDateSbtAttendance.setOnClickListener {
            // The local startDate shadows the listener field of the same name, so the field has to
            // be passed as this.startDate.
            val startDate =
                DatePickerDialog(
                    this,
                    R.style.AppThemeDatePicker,
                    this.startDate,
                    startDayCalendar.get(Calendar.YEAR),
                    startDayCalendar.get(Calendar.MONTH),
                    startDayCalendar.get(Calendar.DAY_OF_MONTH)
                )
            /**
             * Days before today can't be picked.
             * */
            startDate.datePicker.minDate = firstStartMillis
            startDate.show()
        }
        spnEndDateSbtAttendance.setOnClickListener {
            val endDate =
                DatePickerDialog(
                    this,
                    R.style.AppThemeDatePicker,
                    this.endDate,
                    endDayCalendar.get(Calendar.YEAR),
                    endDayCalendar.get(Calendar.MONTH),
                    endDayCalendar.get(Calendar.DAY_OF_MONTH)
                )
            // The end picker's minimum follows the current start selection, which keeps the chosen
            // end from falling before the start.
            endDate.datePicker.minDate = startDayCalendar.timeInMillis
            endDate.show()
        }
    }

    /**
     * A function to show autonomous section if we have a specific school id.
     * */
    fun showHiddenAutonomousView() {
        // The section is visible only when the build's idSchool equals 15, chkFmSbtAttendance is
        // checked and houseChildSelected is one of the five listed strings; every other case hides
        // it.
        val idSchool = BuildConfig.idSchool
        if (idSchool != null) {
            if (idSchool == 15) {
                if (chkFmSbtAttendance.isChecked && (houseChildSelected == "PYP 1" || houseChildSelected == "PYP 2" || houseChildSelected == "PYP 3" || houseChildSelected == "PYP 4" || houseChildSelected == "PYP 5")) {
                    viewAutonomous.visibility = View.VISIBLE
                } else {
                    viewAutonomous.visibility = View.GONE
                }
            } else {
                viewAutonomous.visibility = View.GONE

            }
        } else {
            viewAutonomous.visibility = View.GONE
        }
    }

    /**
     * Actions when clicking the buttons in the display screen.
     * */
    private fun clicks() {
        btnCloseSbtAttendance.setOnClickListener {
            finish()
        }
        btnDiscardExcuseBus.setOnClickListener { finish() }
        // The section depends on this checkbox, so its visibility is re-evaluated on every toggle.
        chkFmSbtAttendance.setOnCheckedChangeListener { compoundButton, b ->
            showHiddenAutonomousView()
        }
        btnSendExcuseBus.setOnClickListener {
            // Checks run in order: autonomous time (only when its section is visible), then at
            // least one time frame, then a non-empty reason. Only the last check passing sends the
            // request.
            if (viewAutonomous.visibility == View.VISIBLE && indexAutonomousTime == 0) {
                showFailToast(this, "You must select Autonomous exit time")
            } else {
                /***
                 * Pick up the text title for the autonomous down, empty when none is selected.
                 * */
                val autonomousDown =
                    if (viewAutonomous.visibility == View.VISIBLE && indexAutonomousTime != -1 && indexAutonomousTime != 0) {
                        // For example, index 5 gives "10:00"; when the section is hidden, or the
                        // index is -1 or 0, an empty string is sent.
                        allAutonomousTime[indexAutonomousTime]
                    } else {
                        ""
                    }
                // if @chkAmSbtAttendance and @chkFmSbtAttendance are false do return an error message
                if (chkAmSbtAttendance.isChecked || chkFmSbtAttendance.isChecked) {
                    if (!txtReasonSbtAttendance.text.isNullOrEmpty()) {
                        // The button stays disabled while the request is in flight to prevent
                        // duplicate submissions; both callbacks turn it back on.
                        pbRequest.visibility = View.VISIBLE
                        btnSendExcuseBus.isEnabled = false
                        val api = buildApiClient(this)!!
                        // The flags are sent as 1 or 0 per checkbox, and both dates are converted
                        // from the dd/MM/yyyy label text to yyyy-MM-dd.
                        api.postNoBusAttendance(
                            childs[spnSelectChildChangeRouteSbt.selectedItemPosition].idStudent,
                            simpleDB.format(simpleNormal.parse(spnStartDateSbtAttendance.text.toString())),
                            simpleDB.format(simpleNormal.parse(spnEndDateSbtAttendance.text.toString())),
                            if (chkAmSbtAttendance.isChecked) 1 else 0,
                            if (chkFmSbtAttendance.isChecked) 1 else 0,
                            txtReasonSbtAttendance.text.toString(), autonomousDown
                        ).enqueue(object : Callback<ResponseBody> {
                            override fun onResponse(
                                call: Call<ResponseBody>,
                                response: Response<ResponseBody>
                            ) {
                                pbRequest.visibility = View.GONE
                                btnSendExcuseBus.isEnabled = true
                                // A non-success HTTP response clears the progress state and shows
                                // a failure toast. The screen stays open.
                                if (response.isSuccessful) {
                                    showSuccessToast(
                                        this@NoSchoolBusAttendanceActivity,
                                        getString(R.string.resquest_success)
                                    )
                                    // The screen is closed only after a successful response.
                                    finish()
                                } else {
                                    showFailToast(
                                        this@NoSchoolBusAttendanceActivity,
                                        getString(R.string.connect_error)
                                    )
                                }
                            }

                            // Reached on transport errors such as no connection, as opposed to a
                            // non-2xx response; the screen stays open for a retry.
                            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                                showFailToast(
                                    this@NoSchoolBusAttendanceActivity,
                                    getString(R.string.connect_error)
                                )
                                pbRequest.visibility = View.GONE
                                btnSendExcuseBus.isEnabled = true
                            }
                        })
                    } else {
                        showFailToast(this, getString(R.string.message_empty))
                    }
                } else {
                    showFailToast(this, getString(R.string.select_time_frame))
                }
            }
        }
    }

    private fun setupView() {
        // Default status bar color, which the contrast preference in onCreate may replace.
        window.statusBarColor = this.resources.getColor(R.color.Bluelight)
        val idSchool = BuildConfig.idSchool
        if (idSchool != null) {
            // A build whose idSchool equals 28 uses a different header image.
            if (idSchool == 28) {
                imageView2.setImageDrawable(resources.getDrawable(R.drawable.icon_top_route_cancellation))
            }
        }

        /**
         * Function to update start date.
         */
        startDate = DatePickerDialog.OnDateSetListener { view, year, month, dayOfMonth ->
            startDayCalendar.set(Calendar.YEAR, year)
            startDayCalendar.set(Calendar.MONTH, month)
            startDayCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
            // If a new start date passes the current end date, the end is moved to the start
            // instant. For example, start moved to the 10th with the end on the 8th leaves both on
            // the 10th, so the range never inverts.
            if (endDayCalendar.before(startDayCalendar)) {
                endDayCalendar.timeInMillis = startDayCalendar.timeInMillis
            }

            updateLabel()
        }

        /**
         * Function to update end date.
         */
        endDate = DatePickerDialog.OnDateSetListener { view, year, month, dayOfMonth ->
            endDayCalendar.set(Calendar.YEAR, year)
            endDayCalendar.set(Calendar.MONTH, month)
            endDayCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)

            updateLabel()
        }
        // The child spinner is only populated when the intent carries the "childs" extra.
        if (intent.getSerializableExtra("childs") != null) {
            setupSpn()
        }
        setupSpnTimes()
    }

    /**
     * Function to update calendar date from picking.
     */
    private fun updateLabel() {
        // Same pattern as simpleNormal, so the send handler can parse this text back.
        val simpleDateFormat = SimpleDateFormat("dd/MM/yyyy")

        spnStartDateSbtAttendance.text =
            simpleDateFormat.format(startDayCalendar.time)
        // The weekday name uses the default locale and is inserted into the day_of_week string
        // resource.
        dayOfWeekStart.text =
            String.format(getString(R.string.day_of_week), simpleWeekDay.format(startDayCalendar.time))

        spnEndDateSbtAttendance.text =
            simpleDateFormat.format(endDayCalendar.time)
        dayOfWeekEnd.text =
            String.format(getString(R.string.day_of_week), simpleWeekDay.format(endDayCalendar.time))
    }

    private fun setupSpn() {
        var tempArray = ArrayList<String>()
        // Unchecked cast; the extra must hold an ArrayList of ChildSbt objects.
        childs = intent.getSerializableExtra("childs") as ArrayList<ChildSbt>
        for (child in childs) {
            tempArray.add(child.name)
        }
        var adaptador = ArrayAdapter(
            this,
            R.layout.item_spinner,
            R.id.lblTextSpinner,
            tempArray
        )
        spnSelectChildChangeRouteSbt.onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onNothingSelected(parent: AdapterView<*>?) {

                }

                override fun onItemSelected(
                    parent: AdapterView<*>,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    // Stores the chosen child's house and recomputes the autonomous section,
                    // because its visibility depends on the house as well as the checkbox.
                    houseChildSelected= childs[position].house!!
                    showHiddenAutonomousView()
                }

            }
        adaptador.setDropDownViewResource(R.layout.item_spinner)
        spnSelectChildChangeRouteSbt.adapter = adaptador
    }

    private fun setupSpnTimes(){
        spnTimes = ArrayAdapter(
            this,
            R.layout.item_spinner,
            R.id.lblTextSpinner,
            allAutonomousTime
        )
        spnTimes.setDropDownViewResource(R.layout.item_spinner)
        // This spinner sets indexAutonomousTime, which the send handler uses to check and look up
        // the chosen time.
        txtAutonomous.onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener{
                override fun onItemSelected(
                    parent: AdapterView<*>,
                    view: View?,
                    position: Int,
                    id: Long
                ) {

                    // The position maps directly into allAutonomousTime; 0 means the placeholder
                    // is selected.
                    indexAutonomousTime = position
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                }
            }
        // The adapter is attached after the listener, so the initial selection event also updates
        // indexAutonomousTime.
        txtAutonomous.setAdapter(spnTimes)
    }
}
