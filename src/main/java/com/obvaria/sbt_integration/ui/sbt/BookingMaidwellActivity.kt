/*
 * Runs a transport booking screen. It loads the user's students and the inbound and outbound
 * routes with their stops from the API. The user picks a student, a route type (AM, PM or both),
 * weekdays, routes, stops and a duration, and the booking is then posted as form fields. State
 * lives in activity fields: spinner listeners write the selected indices, checkbox listeners
 * rebuild the comma-separated day strings, and the duration handlers set the start and end dates.
 * Loading is chained, so the route and stop spinners are prepared only after the student list
 * arrives, and Book reaches the request only when isCorrectData finds nothing missing.
 */
package com.obvaria.sbt_integration.ui.sbt

import android.annotation.SuppressLint
import android.app.DatePickerDialog
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.sbt.model.RoutePrice
import com.obvaria.sbt_integration.ui.sbt.model.StudentSimple
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.showFailToast
import com.obvaria.sbt_integration.utils.userLogged

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Holds every selection as a field that the listeners write and that isCorrectData and book read.
 * The spinner positions are stored as indices into the loaded lists.
 */
class BookingMaidwellActivity: AppCompatActivity(){

    // BELOW THIS LINE SBT VARIABLES VIEWS
    private var END_DAY_YEAR = "2024-07-05"
    /**
     * Formats dates as year-month-day for the request fields. Both the Term 1 start date and the
     * dates picked in the dialog pass through it.
     */
    var dateFormatterBD = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    /**
     * Parses the day/month/year label text of the dates dialog back into a Date, so its pattern
     * must match the one showChooseDates uses to fill those labels.
     */
    var dateFormatterPretty = SimpleDateFormat("dd/MM/yyyy")
    /**
     * Filled from the students response. indexChildSelected indexes into it, and book reads
     * idStudent from the chosen entry.
     */
    var allChildren = ArrayList<StudentSimple>()

    /**
     * Selections are stored as indices into the matching lists, with -1 meaning nothing chosen;
     * isCorrectData rejects the form while a required index is still -1.
     */
    var indexChildSelected = -1 // UNTIL -1 MANDATORY
    /**
     * Comma-separated lowercase weekday names, sent as the days field. processTextDaysAM rebuilds
     * it from the AM checkboxes after every change, and an empty string fails validation.
     */
    var textDaysAM = "monday,tuesday,wednesday,thursday,friday" // UNTIL "" MANDATORY
    var textDaysPM = "monday,tuesday,wednesday,thursday,friday" // UNTIL "" MANDATORY
    /**
     * Holds 1 for the Term 1 option, 4 for chosen dates and -1 when none is chosen; it is sent
     * unchanged as durationBooking.
     */
    var optionDurationSelected = -1 // UNTIL -1 MANDATORY
    /**
     * Both dates are year-month-day strings. They stay empty until a duration option sets them,
     * and resetOptionDuration clears them again.
     */
    var startDateBooking = ""
    var endDateBooking = ""

    /**
     * Spinner positions 0, 1 and 2 of this array are the values that compressUncompressViews,
     * isCorrectData, countDaysSelected and book test in indexRouteTypeSelected.
     */
    var allRouteType = arrayOf("Inbound (AM)", "Outbound (PM)", "Both (AM & PM)")
    var indexRouteTypeSelected = -1 // UNTIL -1 MANDATORY

    /**
     * Routes from the API are split by type: type 1 goes to the AM list and type 2 to the PM list.
     * Each route index points into its list, and each stop index points into the chosen route's
     * stops.
     */
    var allRouteAM = ArrayList<RoutePrice>()
    var indexRouteAMSelected = -1 // UNTIL -1 MANDATORY
    var indexStopAMSelected = -1 // UNTIL -1 MANDATORY
    var allRoutePM = ArrayList<RoutePrice>()
    var indexRoutePMSelected = -1 // UNTIL -1 MANDATORY
    var indexStopPMSelected = -1 // UNTIL -1 MANDATORY

    /**
     * Label lists handed to the spinner adapters. They are cleared and refilled rather than
     * replaced, so each adapter keeps showing the same list object after notifyDataSetChanged.
     */
    val namesRouteAM = ArrayList<String>()
    val namesStopAM = ArrayList<String>()
    val namesRoutePM = ArrayList<String>()
    val namesStopPM = ArrayList<String>()

    /**
     * Hold the dates picked in the dates dialog. Because they are fields, they keep their values
     * when the dialog is opened again, so each picker opens on the last chosen day.
     */
    var startDayCalendar = Calendar.getInstance()
    var endDayCalendar = Calendar.getInstance()

    /**
     * Assigned in showChooseDates before any of its pickers can be opened.
     */
    lateinit var endDate: DatePickerDialog.OnDateSetListener
    lateinit var startDate: DatePickerDialog.OnDateSetListener

    /**
     * Wires the listeners first and adapts the student field for student accounts. It then fills
     * the route type spinner with both directions preselected and starts loading students, which
     * in turn loads the routes.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_booking_maidwell)

        click()

        // A student account books for itself, so the student spinner is locked and its arrow
        // hidden; getChildren still fills that spinner.
        if(userLogged?.permission == "student"){
            findViewById<TextView>(R.id.lblSelectChild).text = "YOUR NAME"
            findViewById<ImageView>(R.id.imgSpinnerChild).visibility = View.INVISIBLE
            findViewById<Spinner>(R.id.spnChild).isEnabled = false
        }

        setupSpnRouteType()
        // Position 2 is both directions; the spinner listener stores it and shows both the AM and
        // PM sections.
        findViewById<Spinner>(R.id.spnRouteType).setSelection(2) // select by default Morning/Afternoon

        getChildren()
    }

    /**
     * Attaches the static click listeners. Any change to a weekday checkbox rebuilds the day
     * string of its period, and the two duration checkboxes pass their option codes, 1 or 4, to
     * processOptionDuration.
     */
    @SuppressLint("SetTextI18n")
    private fun click(){
        findViewById<ImageView>(R.id.imgClose).setOnClickListener {
            finish()
        }

        findViewById<Button>(R.id.btnBook).setOnClickListener {
            // book indexes the lists with the stored selections without checking them, so it runs
            // only after validation passes.
            if(isCorrectData()) book()
        }

        findViewById<CheckBox>(R.id.chkMondayAM).setOnCheckedChangeListener { _, _ -> processTextDaysAM() }
        findViewById<CheckBox>(R.id.chkTuesdayAM).setOnCheckedChangeListener { _, _ -> processTextDaysAM() }
        findViewById<CheckBox>(R.id.chkWednesdayAM).setOnCheckedChangeListener { _, _ -> processTextDaysAM() }
        findViewById<CheckBox>(R.id.chkThursdayAM).setOnCheckedChangeListener { _, _ -> processTextDaysAM() }
        findViewById<CheckBox>(R.id.chkFridayAM).setOnCheckedChangeListener { _, _ -> processTextDaysAM() }

        findViewById<CheckBox>(R.id.chkMondayPM).setOnCheckedChangeListener { _, _ -> processTextDaysPM() }
        findViewById<CheckBox>(R.id.chkTuesdayPM).setOnCheckedChangeListener { _, _ -> processTextDaysPM() }
        findViewById<CheckBox>(R.id.chkWednesdayPM).setOnCheckedChangeListener { _, _ -> processTextDaysPM() }
        findViewById<CheckBox>(R.id.chkThursdayPM).setOnCheckedChangeListener { _, _ -> processTextDaysPM() }
        findViewById<CheckBox>(R.id.chkFridayPM).setOnCheckedChangeListener { _, _ -> processTextDaysPM() }

        findViewById<CheckBox>(R.id.chTerm1).setOnClickListener { processOptionDuration(1) }
        findViewById<CheckBox>(R.id.chSelectDates).setOnClickListener { processOptionDuration(4) }
    }

    /**
     * Requests the students list. On success it stores the list, fills the student spinner and
     * only then prepares the route and stop spinners, so routes are never requested when this call
     * fails. Failures and error statuses show the connection error toast.
     */
    private fun getChildren(){
        buildApiClient(this)?.getStudentsSimple()?.enqueue(object : Callback<ArrayList<StudentSimple>>{
            override fun onResponse(
                call: Call<ArrayList<StudentSimple>>,
                response: Response<ArrayList<StudentSimple>>
            ) {
                if(response.isSuccessful){
                    // A successful response is expected to carry a body here.
                    allChildren = response.body()!!
                    setupSpnChilds()
                    prepareRouteStopPickers()
                }
                else{
                    showFailToast(this@BookingMaidwellActivity, getString(R.string.connect_error))
                }
            }

            override fun onFailure(call: Call<ArrayList<StudentSimple>>, t: Throwable) {
                showFailToast(this@BookingMaidwellActivity, getString(R.string.connect_error))
            }

        })
    }

    /**
     * Shows student names in list order, so a spinner position is also an index into allChildren.
     */
    private fun setupSpnChilds() {
        val namesChildren = ArrayList<String>()

        for (student in allChildren) {
            namesChildren.add(student.name)
        }

        val adap = ArrayAdapter(this, R.layout.item_spinner, R.id.lblTextSpinner, namesChildren)
        adap.setDropDownViewResource(R.layout.item_spinner)

        findViewById<Spinner>(R.id.spnChild).onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    indexChildSelected = position
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {

                }
            }

        findViewById<Spinner>(R.id.spnChild).adapter = adap
    }

    /**
     * Copies the three route type labels into the spinner. Each selection stores its position and
     * shows or hides the AM and PM sections to match.
     */
    private fun setupSpnRouteType() {
        val namesTypes = ArrayList<String>()

        for (type in allRouteType) {
            namesTypes.add(type)
        }

        val adap = ArrayAdapter(this, R.layout.item_spinner, R.id.lblTextSpinner, namesTypes)
        adap.setDropDownViewResource(R.layout.item_spinner)

        findViewById<Spinner>(R.id.spnRouteType).onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    indexRouteTypeSelected = position
                    compressUncompressViews()
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {

                }
            }

        findViewById<Spinner>(R.id.spnRouteType).adapter = adap
    }

    /**
     * Binds the four route and stop spinners to the shared label lists, then loads all routes. The
     * route listeners refill the matching stop list from the chosen route, so a stop position
     * always indexes the stops of the route currently selected. Binding happens before the
     * request, so the adapters already exist when the response refreshes them.
     */
    private fun prepareRouteStopPickers() {
        val adapStopAM = ArrayAdapter(this, R.layout.item_spinner, R.id.lblTextSpinner, namesStopAM)
        adapStopAM.setDropDownViewResource(R.layout.item_spinner)
        findViewById<Spinner>(R.id.spnStopAM).onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    indexStopAMSelected = position
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {

                }
            }
        findViewById<Spinner>(R.id.spnStopAM).adapter = adapStopAM

        val adapStopPM = ArrayAdapter(this, R.layout.item_spinner, R.id.lblTextSpinner, namesStopPM)
        adapStopPM.setDropDownViewResource(R.layout.item_spinner)
        findViewById<Spinner>(R.id.spnStopPM).onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    indexStopPMSelected = position
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {

                }
            }
        findViewById<Spinner>(R.id.spnStopPM).adapter = adapStopPM

        val adapRouteAM = ArrayAdapter(this, R.layout.item_spinner, R.id.lblTextSpinner, namesRouteAM)
        adapRouteAM.setDropDownViewResource(R.layout.item_spinner)
        findViewById<Spinner>(R.id.spnRouteAM).onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    indexRouteAMSelected = position
                    // Changing route replaces the stop list in place. The stop index is reset to 0,
                    // or -1 when the route has no stops, to match the setSelection below.
                    namesStopAM.clear()

                    // Example: a route with stops A and B fills the list with those two names,
                    // sets the index to 0 and selects A.
                    for (stop in allRouteAM[indexRouteAMSelected].stops) {
                        namesStopAM.add(stop.stop)
                    }

                    indexStopAMSelected = if (namesStopAM.isEmpty()) -1 else 0
                    adapStopAM.notifyDataSetChanged()
                    findViewById<Spinner>(R.id.spnStopAM).setSelection(indexStopAMSelected)
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {

                }
            }
        findViewById<Spinner>(R.id.spnRouteAM).adapter = adapRouteAM

        val adapRoutePM = ArrayAdapter(this, R.layout.item_spinner, R.id.lblTextSpinner, namesRoutePM)
        adapRoutePM.setDropDownViewResource(R.layout.item_spinner)
        findViewById<Spinner>(R.id.spnRoutePM).onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    // Same refill as the AM listener, applied to the PM routes and the PM stop
                    // spinner.
                    indexRoutePMSelected = position
                    namesStopPM.clear()

                    for (stop in allRoutePM[indexRoutePMSelected].stops) {
                        namesStopPM.add(stop.stop)
                    }

                    indexStopPMSelected = if (namesStopPM.isEmpty()) -1 else 0
                    adapStopPM.notifyDataSetChanged()
                    findViewById<Spinner>(R.id.spnStopPM).setSelection(indexStopPMSelected)
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {

                }
            }
        findViewById<Spinner>(R.id.spnRoutePM).adapter = adapRoutePM

        // The response mixes both directions. Each entry is sorted by its type field, and entries
        // with any other type or no type are dropped.
        buildApiClient(this)?.getAllRoutesAndStops(-1)?.enqueue(object : Callback<ArrayList<RoutePrice>>{
            override fun onResponse(
                call: Call<ArrayList<RoutePrice>>,
                response: Response<ArrayList<RoutePrice>>
            ) {
                // A failed or empty response leaves the lists untouched and shows nothing; only a
                // transport failure shows the toast.
                if(response.isSuccessful && response.body()!!.isNotEmpty()){
                    allRouteAM.clear()
                    allRoutePM.clear()

                    for (pri in response.body()!!) {
                        if (pri.type != null && pri.type == 1) { // Inbound
                            allRouteAM.add(pri)
                        } else if(pri.type != null && pri.type == 2) { // Outbound
                            allRoutePM.add(pri)
                        }
                    }

                    namesRouteAM.clear()
                    namesRoutePM.clear()
                    // Both route indices start at 0 to match the first spinner entry.
                    indexRouteAMSelected = 0
                    indexRoutePMSelected = 0

                    for (route in allRouteAM) {
                        namesRouteAM.add(route.route)
                    }
                    for (route in allRoutePM) {
                        namesRoutePM.add(route.route)
                    }

                    // Refreshing the adapters makes the route spinners show the new names. The
                    // stop lists are filled by the route listeners when a route is selected.
                    adapRouteAM.notifyDataSetChanged()
                    adapRoutePM.notifyDataSetChanged()
                }
            }

            override fun onFailure(call: Call<ArrayList<RoutePrice>>, t: Throwable) {
                showFailToast(this@BookingMaidwellActivity, getString(R.string.connect_error))
            }

        })
    }

    /**
     * Makes the two duration checkboxes act as one choice. resetOptionDuration unchecks both, and
     * toggling the clicked box then sets it back to checked, so the clicked option ends checked
     * even when it is clicked a second time. Term 1 books from today to END_DAY_YEAR. The
     * chosen-dates option opens the dialog, which either sets the dates on Assign or resets
     * everything on close.
     */
    @SuppressLint("SetTextI18n")
    private fun processOptionDuration(which: Int) {
        resetOptionDuration()

        optionDurationSelected = which

        if(which == 1) {
            findViewById<CheckBox>(R.id.chTerm1).isChecked = !findViewById<CheckBox>(R.id.chTerm1).isChecked
        }
        else{
            findViewById<CheckBox>(R.id.chSelectDates).isChecked = !findViewById<CheckBox>(R.id.chSelectDates).isChecked
        }

        if(optionDurationSelected == 1){
            startDateBooking = dateFormatterBD.format(Date())
            endDateBooking = END_DAY_YEAR
        }
        else{
            showChooseDates()
        }
    }

    /**
     * Clears both checkboxes, both booking dates, the shown date range and the option code,
     * leaving no duration chosen until one is picked again.
     */
    @SuppressLint("SetTextI18n")
    private fun resetOptionDuration(){
        findViewById<CheckBox>(R.id.chTerm1).isChecked = false
        findViewById<CheckBox>(R.id.chSelectDates).isChecked = false

        startDateBooking = ""
        endDateBooking = ""

        findViewById<TextView>(R.id.lblDurationInfo).visibility = View.INVISIBLE
        optionDurationSelected = -1
    }

    /**
     * Rebuilds the AM day string in Monday-to-Friday order, adding a comma only before a day that
     * follows another. Example: with Tuesday and Thursday checked it adds 'tuesday' and then
     * ',thursday', giving 'tuesday,thursday'. With nothing checked the string is empty.
     */
    private fun processTextDaysAM() {
        textDaysAM = ""

        if(findViewById<CheckBox>(R.id.chkMondayAM).isChecked) textDaysAM += "monday"
        if(findViewById<CheckBox>(R.id.chkTuesdayAM).isChecked) textDaysAM += if(textDaysAM == "") "tuesday" else ",tuesday"
        if(findViewById<CheckBox>(R.id.chkWednesdayAM).isChecked) textDaysAM += if(textDaysAM == "") "wednesday" else ",wednesday"
        if(findViewById<CheckBox>(R.id.chkThursdayAM).isChecked) textDaysAM += if(textDaysAM == "") "thursday" else ",thursday"
        if(findViewById<CheckBox>(R.id.chkFridayAM).isChecked) textDaysAM += if(textDaysAM == "") "friday" else ",friday"

    }

    /**
     * Same as processTextDaysAM, applied to the PM checkboxes.
     */
    private fun processTextDaysPM() {
        textDaysPM = ""

        if(findViewById<CheckBox>(R.id.chkMondayPM).isChecked) textDaysPM += "monday"
        if(findViewById<CheckBox>(R.id.chkTuesdayPM).isChecked) textDaysPM += if(textDaysPM == "") "tuesday" else ",tuesday"
        if(findViewById<CheckBox>(R.id.chkWednesdayPM).isChecked) textDaysPM += if(textDaysPM == "") "wednesday" else ",wednesday"
        if(findViewById<CheckBox>(R.id.chkThursdayPM).isChecked) textDaysPM += if(textDaysPM == "") "thursday" else ",thursday"
        if(findViewById<CheckBox>(R.id.chkFridayPM).isChecked) textDaysPM += if(textDaysPM == "") "friday" else ",friday"

    }

    /**
     * Adjusts the form to the route type. Type 2 shows the AM and PM weekdays and both route-stop
     * sections, type 0 keeps only the AM route-stop section, and type 1 keeps only the PM one.
     * With a single direction the AM weekday row is relabelled as plain week days and serves both
     * cases, which is why book sends textDaysAM for a PM-only booking.
     */
    private fun compressUncompressViews() {
        if(indexRouteTypeSelected == 2){
            findViewById<TextView>(R.id.lblWeekdaysAM).text = "WEEK DAYS AM"
            findViewById<TextView>(R.id.lblWeekdaysPM).visibility = View.VISIBLE
            findViewById<ConstraintLayout>(R.id.clWeekDaysPM).visibility = View.VISIBLE
            findViewById<ConstraintLayout>(R.id.clRouteStopAM).visibility = View.VISIBLE
            findViewById<ConstraintLayout>(R.id.clRouteStopPM).visibility = View.VISIBLE
        }
        else if(indexRouteTypeSelected == 0){
            findViewById<TextView>(R.id.lblWeekdaysAM).text = "WEEK DAYS"
            findViewById<TextView>(R.id.lblWeekdaysPM).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.clWeekDaysPM).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.clRouteStopAM).visibility = View.VISIBLE
            findViewById<ConstraintLayout>(R.id.clRouteStopPM).visibility = View.GONE
        }
        else if(indexRouteTypeSelected == 1){
            findViewById<TextView>(R.id.lblWeekdaysAM).text = "WEEK DAYS"
            findViewById<TextView>(R.id.lblWeekdaysPM).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.clWeekDaysPM).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.clRouteStopAM).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.clRouteStopPM).visibility = View.VISIBLE
        }
    }

    /**
     * Collects a line for each missing choice into one message and shows it as a toast; it returns
     * true only when nothing is missing. The AM day string is always required, the PM one only for
     * both directions. Example: with no student and no duration, the message starts as '- No
     * student selected' and then gets '\n- No duration option selected' appended.
     */
    private fun isCorrectData(): Boolean {
        var info = ""

        if(indexChildSelected == -1) info = if(info == "") "- No student selected" else "\n- No student selected"

        if(textDaysAM == "") info = if(info == "") "- No day selected" else "$info\n- No day selected"
        if(indexRouteTypeSelected == 2){
            if(textDaysPM == "") info = if(info == "") "- No day PM selected" else "$info\n- No day PM selected"
        }

        if(optionDurationSelected == -1) info = if(info == "") "- No duration option selected" else "$info\n- No duration option selected"

        // Only the indices of the directions used by the route type are checked. They are set
        // together when routes load.
        val needAM = indexRouteTypeSelected != 1
        // Example: type 0 checks only the AM indices, type 1 only the PM ones, and type 2 checks
        // both.
        val needPM = indexRouteTypeSelected != 0
        if((needAM && indexRouteAMSelected == -1) || (needPM && indexRoutePMSelected == -1)) info = if(info == "") "- No route selected" else "$info\n- No route selected"
        if((needAM && indexStopAMSelected == -1) || (needPM && indexStopPMSelected == -1)) info = if(info == "") "- No stop selected" else "$info\n- No stop selected"

        return if (info == "") true
        else{
            showFailToast(this, info)
            false
        }
    }

    /**
     * Counts the checked AM weekdays and, for both directions, the checked PM weekdays too; the
     * total is sent as journeysPerWeek. Example: both directions with all five AM days plus PM
     * Monday and Wednesday gives 5 + 2 = 7.
     */
    private fun countDaysSelected(): Int {
        var num = 0

        if(findViewById<CheckBox>(R.id.chkMondayAM).isChecked) num++
        if(findViewById<CheckBox>(R.id.chkTuesdayAM).isChecked) num++
        if(findViewById<CheckBox>(R.id.chkWednesdayAM).isChecked) num++
        if(findViewById<CheckBox>(R.id.chkThursdayAM).isChecked) num++
        if(findViewById<CheckBox>(R.id.chkFridayAM).isChecked) num++

        if(indexRouteTypeSelected == 2){
            if(findViewById<CheckBox>(R.id.chkMondayPM).isChecked) num++
            if(findViewById<CheckBox>(R.id.chkTuesdayPM).isChecked) num++
            if(findViewById<CheckBox>(R.id.chkWednesdayPM).isChecked) num++
            if(findViewById<CheckBox>(R.id.chkThursdayPM).isChecked) num++
            if(findViewById<CheckBox>(R.id.chkFridayPM).isChecked) num++
        }

        return num
    }

    /**
     * Builds the form fields for the booking request. Both directions produce two bookings: index
     * 0 uses the AM route, stop and days, and index 1 the PM ones. A single direction produces one
     * booking whose route and stop come from the AM or PM lists according to the route type. Every
     * booking shares the student, today's date and the duration dates, and campus, journeysPerWeek
     * and durationBooking are added once.
     */
    private fun book() {
        val data = HashMap<String, String>()

        if(indexRouteTypeSelected == 2){ // CASE 2 FILTERS (AM / PM)
            data["bookings[0][idStudent]"] = allChildren[indexChildSelected].idStudent.toString()
            data["bookings[0][period]"] = "day"
            data["bookings[0][date]"] = dateFormatterBD.format(Date())
            data["bookings[0][postcode]"] = ""
            data["bookings[0][idRoute]"] = allRouteAM[indexRouteAMSelected].idRoute.toString()
            // The stop index is relative to the selected route's stops list, which is why the
            // route listeners refill the stop spinner on every route change.
            data["bookings[0][idStop]"] = allRouteAM[indexRouteAMSelected].stops[indexStopAMSelected].idStop.toString()
            data["bookings[0][days]"] = textDaysAM
            data["bookings[0][dateStart]"] = startDateBooking
            data["bookings[0][dateEnd]"] = endDateBooking

            data["bookings[1][idStudent]"] = allChildren[indexChildSelected].idStudent.toString()
            data["bookings[1][period]"] = "day"
            data["bookings[1][date]"] = dateFormatterBD.format(Date())
            data["bookings[1][postcode]"] = ""
            data["bookings[1][idRoute]"] = allRoutePM[indexRoutePMSelected].idRoute.toString()
            data["bookings[1][idStop]"] = allRoutePM[indexRoutePMSelected].stops[indexStopPMSelected].idStop.toString()
            data["bookings[1][days]"] = textDaysPM
            data["bookings[1][dateStart]"] = startDateBooking
            data["bookings[1][dateEnd]"] = endDateBooking
        }
        else{
            // Type 0 reads the AM lists and type 1 the PM lists.
            val idRouteSelected = if(indexRouteTypeSelected == 0) allRouteAM[indexRouteAMSelected].idRoute else allRoutePM[indexRoutePMSelected].idRoute
            val idStopSelected = if(indexRouteTypeSelected == 0) allRouteAM[indexRouteAMSelected].stops[indexStopAMSelected].idStop else allRoutePM[indexRoutePMSelected].stops[indexStopPMSelected].idStop

            data["bookings[0][idStudent]"] = allChildren[indexChildSelected].idStudent.toString()
            data["bookings[0][period]"] = "day"
            data["bookings[0][date]"] = dateFormatterBD.format(Date())
            data["bookings[0][postcode]"] = ""
            data["bookings[0][idRoute]"] = idRouteSelected.toString()
            data["bookings[0][idStop]"] = idStopSelected.toString()
            // The single-direction form shows only the AM weekday row, so its day string is the
            // one sent here.
            data["bookings[0][days]"] = textDaysAM
            data["bookings[0][dateStart]"] = startDateBooking
            data["bookings[0][dateEnd]"] = endDateBooking
        }

        data["campus"] = ""
        data["journeysPerWeek"] = countDaysSelected().toString()
        data["durationBooking"] = optionDurationSelected.toString()

        // The button stays disabled while the request is in flight, and both callbacks enable it
        // again.
        findViewById<Button>(R.id.btnBook).isEnabled = false
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE

        buildApiClient(this)?.postInsertBookingHD(data)?.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(
                call: Call<ResponseBody>,
                response: Response<ResponseBody>
            ) {
                // The loading state is cleared first, whatever the status.
                findViewById<Button>(R.id.btnBook).isEnabled = true
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE

                // Success, 402 and 410 show their own popup. Any other status shows the connection
                // error toast.
                if (response.isSuccessful) {
                    // backToHome is false in every call here, so OK only closes the popup and the
                    // form stays open.
                    showPopupMessageConfirm(false, "Booking request confirmed", true)
                } else if (response.code() == 402) {
                    showPopupMessageConfirm(false, "Bus capacity is full for some of the days requested and no booking has been made. Please contact the transport department for assistance", false)
                } else if (response.code() == 410) {
                    showPopupMessageConfirm(false, "The booking could not be completed because your child has a scheduled absence within the date range you have selected in the booking. Please go to SchoolBustracker and enter 'Journey Cancellations' to manage your absences or contact the transport department for assistance", false)
                } else {
                    showFailToast(this@BookingMaidwellActivity, getString(R.string.connect_error))
                }
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                showFailToast(this@BookingMaidwellActivity, getString(R.string.connect_error))
                findViewById<Button>(R.id.btnBook).isEnabled = true
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
            }

        })

    }

    /**
     * Shows the dialog for choosing a custom range. Each label opens a date picker whose listener
     * writes into the shared calendar and reformats the label. Assign rejects an end earlier than
     * the start, converts both labels to year-month-day booking dates and shows the range on the
     * form. The close icon resets the duration option, so the dialog ends either with dates set or
     * with nothing chosen.
     */
    private fun showChooseDates(){
        val build = Dialog(this)
        build.requestWindowFeature(Window.FEATURE_NO_TITLE)
        build.setContentView(R.layout.dialog_choose_date)

        // Uses the same day/month/year pattern as dateFormatterPretty, which parses these labels
        // on Assign.
        val sdf = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())

        build.findViewById<TextView>(R.id.lblEndDateChangeRouteSbt).text = "End Date:"

        startDate = DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
            startDayCalendar.set(Calendar.YEAR, year)
            startDayCalendar.set(Calendar.MONTH, month)
            startDayCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)

            build.findViewById<TextView>(R.id.spnStartDateChooseDatesSbt).text = sdf.format(startDayCalendar.time)
        }

        endDate = DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
            endDayCalendar.set(Calendar.YEAR, year)
            endDayCalendar.set(Calendar.MONTH, month)
            endDayCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)

            build.findViewById<TextView>(R.id.spnEndDateChangeRouteSbt).text = sdf.format(endDayCalendar.time)
        }

        // Labels start from the calendars, so Assign without any picking books the stored start
        // and end days.
        build.findViewById<TextView>(R.id.spnStartDateChooseDatesSbt).text = sdf.format(startDayCalendar.time)
        build.findViewById<TextView>(R.id.spnStartDateChooseDatesSbt).setOnClickListener {
            val dialog = DatePickerDialog(this, R.style.AppThemeDatePicker, startDate,
                startDayCalendar.get(Calendar.YEAR),
                startDayCalendar.get(Calendar.MONTH),
                startDayCalendar.get(Calendar.DAY_OF_MONTH)
            )
            // The minimum is the current moment, so the start date can be moved back to any day
            // from today on.
            dialog.datePicker.minDate = System.currentTimeMillis()
            dialog.show()
        }

        build.findViewById<TextView>(R.id.spnEndDateChangeRouteSbt).text = sdf.format(endDayCalendar.time)
        build.findViewById<TextView>(R.id.spnEndDateChangeRouteSbt).setOnClickListener {
            val dialog = DatePickerDialog(this, R.style.AppThemeDatePicker, endDate,
                endDayCalendar.get(Calendar.YEAR),
                endDayCalendar.get(Calendar.MONTH),
                endDayCalendar.get(Calendar.DAY_OF_MONTH)
            )
            // The end picker's minimum is the chosen start date.
            dialog.datePicker.minDate = startDayCalendar.timeInMillis
            dialog.show()
        }

        build.findViewById<Button>(R.id.btnAssign).setOnClickListener {
            // Compares the two calendars including the time of day; on failure the dialog stays
            // open.
            if (endDayCalendar.before(startDayCalendar)) {
                showFailToast(this@BookingMaidwellActivity, getString(R.string.end_date_cannot_earlier_start_date))
                return@setOnClickListener
            }
            // The label text is parsed instead of the calendar, so the booking dates are exactly
            // the days shown.
            startDateBooking = dateFormatterBD.format(dateFormatterPretty.parse(build.findViewById<TextView>(R.id.spnStartDateChooseDatesSbt).text.toString())!!)
            endDateBooking = dateFormatterBD.format(dateFormatterPretty.parse(build.findViewById<TextView>(R.id.spnEndDateChangeRouteSbt).text.toString())!!)

            findViewById<TextView>(R.id.lblDurationInfo).text = String.format("From %s to %s", build.findViewById<TextView>(R.id.spnStartDateChooseDatesSbt).text.toString(), build.findViewById<TextView>(R.id.spnEndDateChangeRouteSbt).text.toString())
            findViewById<TextView>(R.id.lblDurationInfo).visibility = View.VISIBLE

            build.dismiss()
        }

        build.findViewById<ImageView>(R.id.imgClosePopup).setOnClickListener {
            resetOptionDuration()
            build.dismiss()
        }

        // Back presses and outside taps cannot dismiss the dialog, so it closes only through
        // Assign or the close icon.
        build.setCancelable(false)
        build.window!!.attributes.width = ViewGroup.LayoutParams.MATCH_PARENT
        build.window!!.attributes.height = ViewGroup.LayoutParams.WRAP_CONTENT
        build.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        build.show()
    }

    /**
     * Shows a result popup with the message and an icon chosen by status: success when true, error
     * when false. With backToHome set, OK finishes the activity; otherwise OK and the close icon
     * only dismiss the popup.
     */
    private fun showPopupMessageConfirm(backToHome: Boolean, msg: String, status: Boolean){
        val build = Dialog(this)
        build.requestWindowFeature(Window.FEATURE_NO_TITLE)
        build.setContentView(R.layout.dialog_message_booking)

        val imgClose = build.findViewById<ImageView>(R.id.imgClose)
        val imgStatus = build.findViewById<ImageView>(R.id.imgStatus)
        val lblText = build.findViewById<TextView>(R.id.lblText)
        val btnOk = build.findViewById<Button>(R.id.btnOk)

        lblText.text = msg
        if(status) imgStatus.setImageDrawable(getDrawable(R.drawable.icon_check_success))
        else imgStatus.setImageDrawable(getDrawable(R.drawable.icon_error_fail))

        btnOk.setOnClickListener {
            if(backToHome) finish()
            else build.dismiss()
        }

        imgClose.setOnClickListener { build.dismiss() }

        build.show()
        // Window sizes are set after show, and the attributes are assigned back to the window so
        // the new width and height take effect.
        build.window!!.attributes.width = ViewGroup.LayoutParams.MATCH_PARENT
        build.window!!.attributes.height = ViewGroup.LayoutParams.WRAP_CONTENT
        build.window!!.attributes = build.window!!.attributes
        build.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }
}
