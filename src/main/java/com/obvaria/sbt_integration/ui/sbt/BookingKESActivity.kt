/*
 * Runs a booking screen where the user picks a student, a direction (AM, PM or both), a route and
 * stop per direction, week days and a date range, then posts one booking request. Loading is
 * chained: onCreate builds the direction spinner and fetches the students, and only a successful
 * student response wires the route and stop spinners and fetches the routes. The routes are split
 * by type into AM and PM lists. Spinner and checkbox listeners keep shared index and day-text
 * fields in step with the screen, with -1 meaning nothing chosen. Pressing Book runs isCorrectData
 * over those fields; if it passes, book() turns them into indexed form fields and posts them, then
 * shows a result popup or an error toast.
 */
package com.obvaria.sbt_integration.ui.sbt

import android.app.DatePickerDialog
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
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

class BookingKESActivity: AppCompatActivity() {

    var totalPrice: Double = 0.0

    /**
     * Fixed end date in the API's yyyy-MM-dd form, used as the end of a booking when the duration
     * option is 1.
     */
    private val END_DAY_YEAR = "2024-07-12"
    /**
     * Formats dates for the API fields and for the date sent with each booking, for example 5
     * March 2024 becomes 2024-03-05; the fixed Locale.US keeps the output independent of the
     * device locale.
     */
    var dateFormatterBD = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    /**
     * Parses the dd/MM/yyyy text shown in the date dialog back into a Date so it can be
     * reformatted with dateFormatterBD.
     */
    var dateFormatterPretty = SimpleDateFormat("dd/MM/yyyy")

    /* Vars */
    var allChildren: ArrayList<StudentSimple> = arrayListOf()
    /**
     * Position in allChildren chosen in the student spinner; it stays -1 until the spinner reports
     * a selection, and isCorrectData treats -1 as no student.
     */
    var indexChildSelected = -1
    /**
     * Comma-separated days from the AM checkboxes, rebuilt by processTextDaysAM on every change;
     * when only one direction is booked these boxes hold the days for that direction. The initial
     * value lists all five days until a box first changes.
     */
    var textDaysAM: String = "monday,tuesday,wednesday,thursday,friday"
    /**
     * Same as textDaysAM but for the PM checkboxes, and only read when both directions are booked.
     */
    var textDaysPM: String = "monday,tuesday,wednesday,thursday,friday"
    /**
     * Duration option: -1 for none, 4 after the date-range checkbox is clicked, 1 for the
     * fixed-end branch in processOptionDuration; it is sent as durationBooking.
     */
    var optionDurationSelected = -1
    /**
     * Booking start and end in yyyy-MM-dd, filled by the duration option and cleared by
     * resetOptionDuration.
     */
    var startDateBooking = ""
    var endDateBooking = ""

    /**
     * Spinner labels whose positions are the direction codes used across the class: 0 AM only, 1
     * PM only, 2 both.
     */
    var allRouteType = arrayOf("Inbound (AM)", "Outbound (PM)", "Both (AM & PM)")
    var indexRouteTypeSelected = -1

    /**
     * Routes of type 1 from the server, feeding the AM route spinner; the two index fields below
     * address this list and the stops of the chosen route.
     */
    var allRouteAM: ArrayList<RoutePrice> = arrayListOf()
    var indexRouteAMSelected = -1
    var indexStopAMSelected = -1
    /**
     * Routes of type 2, feeding the PM route and stop spinners in the same way.
     */
    var allRoutePM: ArrayList<RoutePrice> = arrayListOf()
    var indexRoutePMSelected = -1
    var indexStopPMSelected = -1

    /**
     * Backing lists handed to the spinner adapters; they are cleared and refilled in place and the
     * adapters notified, so these same list objects must be kept.
     */
    val namesRouteAM = arrayListOf<String>()
    val namesStopAM = arrayListOf<String>()
    val namesRoutePM = arrayListOf<String>()
    val namesStopPM = arrayListOf<String>()

    /* Dialog Calendar */
    lateinit var startDate: DatePickerDialog.OnDateSetListener
    /**
     * Date-set listeners for the start and end pickers, assigned each time showChooseDates runs
     * and so always before a picker that uses them is created.
     */
    lateinit var endDate: DatePickerDialog.OnDateSetListener
    /**
     * Chosen start and end dates; as fields they keep the last picked values between openings of
     * the date dialog, and both begin at the moment the activity was created.
     */
    var startDayCalendar = Calendar.getInstance()
    var endDayCalendar = Calendar.getInstance()

    /* Functions */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_booking_kes)

        // Listeners are attached before any data loads, so Book is clickable at once;
        // isCorrectData blocks it while the indices are still -1.
        click()

        /* Disable Select Child if User is a student */
        if (userLogged?.permission == "student") {
            //Change name of spinner to your name
            findViewById<TextView>(R.id.lblSelectChild).text =  "YOUR NAME"
            //Hide child spinner image
            findViewById<ImageView>(R.id.imgSpinnerChild).visibility = View.INVISIBLE
            //disable spinner
            findViewById<Spinner>(R.id.spnChild).isEnabled = false
        }

        // The direction spinner needs its adapter before setSelection; selecting 2 makes its
        // listener set indexRouteTypeSelected and show both the AM and PM sections.
        setupSpnRouteType()
        findViewById<Spinner>(R.id.spnRouteType).setSelection(2) //both options
        // Students are fetched last, and route loading starts only from this request's success
        // callback.
        getChildren()
    }

    /**
     * Wires the close, Book, day checkbox and date-range checkbox listeners; it holds no state of
     * its own.
     */
    private fun click() {
        findViewById<ImageView>(R.id.imgClose).setOnClickListener {
            finish()
        }

        findViewById<Button>(R.id.btnBook).setOnClickListener {
            // Booking is sent only if validation passes; otherwise isCorrectData has already shown
            // the reasons.
            if (isCorrectData())
                book()
        }

        /* Checboxes text days AM */
        findViewById<CheckBox>(R.id.chkMondayAM).setOnCheckedChangeListener { _, _ ->
            processTextDaysAM()
        }
        // Each AM box rebuilds the whole day string rather than editing it, so the order stays
        // Monday to Friday whatever order the boxes are ticked in.
        findViewById<CheckBox>(R.id.chkTuesdayAM).setOnCheckedChangeListener { _, _ ->
            processTextDaysAM()
        }
        findViewById<CheckBox>(R.id.chkWednesdayAM).setOnCheckedChangeListener { _, _ ->
            processTextDaysAM()
        }
        findViewById<CheckBox>(R.id.chkThursdayAM).setOnCheckedChangeListener { _, _ ->
            processTextDaysAM()
        }
        findViewById<CheckBox>(R.id.chkFridayAM).setOnCheckedChangeListener { _, _ ->
            processTextDaysAM()
        }

        /* Checboxes text days PM */
        findViewById<CheckBox>(R.id.chkMondayPM).setOnCheckedChangeListener { _, _ ->
            processTextDaysPM()
        }
        findViewById<CheckBox>(R.id.chkTuesdayPM).setOnCheckedChangeListener { _, _ ->
            processTextDaysPM()
        }
        findViewById<CheckBox>(R.id.chkWednesdayPM).setOnCheckedChangeListener { _, _ ->
            processTextDaysPM()
        }
        findViewById<CheckBox>(R.id.chkThursdayPM).setOnCheckedChangeListener { _, _ ->
            processTextDaysPM()
        }
        findViewById<CheckBox>(R.id.chkFridayPM).setOnCheckedChangeListener { _, _ ->
            processTextDaysPM()
        }

        // A click toggles the box, but processOptionDuration resets it to unchecked and then flips
        // it, so it always ends checked; option 4 opens the date dialog.
        findViewById<CheckBox>(R.id.chSelectDates).setOnClickListener {
            this.processOptionDuration(4)
        }
    }

    /* Get children for current parent to SPINNER */
    private fun getChildren() {

        // On success the list replaces allChildren and the pickers are set up; a failed response
        // or network failure only shows a toast, leaving the route pickers unwired and booking
        // blocked by validation.
        buildApiClient(this)?.getStudentsSimple()?.enqueue(object : Callback<ArrayList<StudentSimple>> {

            override fun onResponse(call: Call<ArrayList<StudentSimple>>, response: Response<ArrayList<StudentSimple>>) {
                if (response.isSuccessful) {
                    allChildren = response.body()!!
                    setupSpnChilds()
                    // Route and stop pickers are prepared only after the students are in, which
                    // makes the two requests run one after the other.
                    prepareRouteStopPickers()
                } else {
                    showFailToast(this@BookingKESActivity, getString(R.string.connect_error))
                }
            }

            override fun onFailure(call: Call<ArrayList<StudentSimple>>, t: Throwable) {
                val errorMsg = getString(R.string.connect_error)
                showFailToast(this@BookingKESActivity, errorMsg)

            }
        })
    }

    /* Spinner Initialization for CHILD: View + Callback */
    private fun setupSpnChilds() {
        // The spinner shows names in allChildren order, so its position indexes allChildren
        // directly. With a non-empty list the spinner reports position 0 once the adapter is set,
        // so the first student is chosen by default, also when the spinner is disabled for a
        // student user.
        var namesChildren = arrayListOf<String>()
        allChildren.forEach { namesChildren.add(it.name) }
        var spnArrayAdapter = ArrayAdapter(this, R.layout.item_spinner, R.id.lblTextSpinner, namesChildren)
        spnArrayAdapter.setDropDownViewResource(R.layout.item_spinner)

        findViewById<Spinner>(R.id.spnChild).onItemSelectedListener = object: AdapterView.OnItemSelectedListener{
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                indexChildSelected = position
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        findViewById<Spinner>(R.id.spnChild).adapter = spnArrayAdapter
    }

    /* Spinner Initialization for Route Type: View + Callback */
    private fun setupSpnRouteType() {
        // Copies the fixed labels into a list for the adapter; positions map to the 0/1/2
        // direction codes.
        var namesRoute = arrayListOf<String>()
        allRouteType.forEach { namesRoute.add(it) }

        var spnRouteAdapter = ArrayAdapter(this, R.layout.item_spinner, R.id.lblTextSpinner, namesRoute)
        spnRouteAdapter.setDropDownViewResource(R.layout.item_spinner)

        findViewById<Spinner>(R.id.spnRouteType).onItemSelectedListener = object: AdapterView.OnItemSelectedListener{
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                indexRouteTypeSelected = position
                // Each change of direction re-shows or hides the AM and PM sections.
                compressUncompressViews()
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        findViewById<Spinner>(R.id.spnRouteType).adapter = spnRouteAdapter
    }

    /* Spinner Initialization for Routes and Stops: View + Callback */
    private fun prepareRouteStopPickers() {

        /* Stop AM */
        var spnStopAdapAM = ArrayAdapter(this, R.layout.item_spinner, R.id.lblTextSpinner, namesStopAM)
        // The stop adapters are built on namesStopAM and namesStopPM, which the route listeners
        // below refill, so these adapters must exist before the route listeners can notify them.
        spnStopAdapAM.setDropDownViewResource(R.layout.item_spinner)
        findViewById<Spinner>(R.id.spnStopAM).onItemSelectedListener = object: AdapterView.OnItemSelectedListener{
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                indexStopAMSelected = position
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        findViewById<Spinner>(R.id.spnStopAM).adapter = spnStopAdapAM

        /* Stop PM */
        var spnStopAdapPM = ArrayAdapter(this, R.layout.item_spinner, R.id.lblTextSpinner, namesStopPM)
        spnStopAdapPM.setDropDownViewResource(R.layout.item_spinner)
        findViewById<Spinner>(R.id.spnStopPM).onItemSelectedListener = object: AdapterView.OnItemSelectedListener{
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                indexStopPMSelected = position
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        findViewById<Spinner>(R.id.spnStopPM).adapter = spnStopAdapPM

        /* Route AM */
        var spnRouteAdapAM = ArrayAdapter(this, R.layout.item_spinner, R.id.lblTextSpinner, namesRouteAM)
        spnRouteAdapAM.setDropDownViewResource(R.layout.item_spinner)

        // Picking an AM route rebuilds the stop names from that route and selects its first stop.
        // The spinner fires this for position 0 once the route list is filled, so stops appear
        // without user action.
        findViewById<Spinner>(R.id.spnRouteAM).onItemSelectedListener = object: AdapterView.OnItemSelectedListener{
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                indexRouteAMSelected = position
                /* Init stops for selected route */
                namesStopAM.clear()
                allRouteAM[indexRouteAMSelected].stops.forEach {
                    namesStopAM.add(it.stop)
                }
                // With no stops the index stays -1, which isCorrectData reports as no stop
                // selected.
                indexStopAMSelected = if (namesStopAM.isEmpty()) -1 else 0
                spnStopAdapAM.notifyDataSetChanged()
                findViewById<Spinner>(R.id.spnStopAM).setSelection(indexStopAMSelected)
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        findViewById<Spinner>(R.id.spnRouteAM).adapter = spnRouteAdapAM


        /* Route PM */
        var spnRouteAdapPM = ArrayAdapter(this, R.layout.item_spinner, R.id.lblTextSpinner, namesRoutePM)
        spnRouteAdapPM.setDropDownViewResource(R.layout.item_spinner)

        // Mirrors the AM route listener for the PM lists.
        findViewById<Spinner>(R.id.spnRoutePM).onItemSelectedListener = object: AdapterView.OnItemSelectedListener{
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                indexRoutePMSelected = position
                /* Init stops for selected route */
                namesStopPM.clear()
                allRoutePM[indexRoutePMSelected].stops.forEach {
                    namesStopPM.add(it.stop)
                }
                indexStopPMSelected = if (namesStopPM.isEmpty()) -1 else 0
                spnStopAdapPM.notifyDataSetChanged()
                findViewById<Spinner>(R.id.spnStopPM).setSelection(indexStopPMSelected)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        findViewById<Spinner>(R.id.spnRoutePM).adapter = spnRouteAdapPM

        // Routes are fetched after the spinners are wired so the refill below can notify their
        // adapters. A successful but empty list changes nothing, leaving the route indices at -1.
        buildApiClient(this)?.getAllRoutesAndStops(-1)?.enqueue(object :
            Callback<ArrayList<RoutePrice>> {

            override fun onResponse(
                call: Call<ArrayList<RoutePrice>>,
                response: Response<ArrayList<RoutePrice>>
            ) {
                if (response.isSuccessful) {
                    if (response.body()!!.isNotEmpty()) {
                        allRouteAM.clear()
                        allRoutePM.clear()

                        response.body()!!.forEach {
                            // Type 1 goes to AM and type 2 to PM; any other type is dropped. For
                            // example types 1, 2, 1, 3 give two AM routes and one PM route.
                            if (it.type == 1){
                                allRouteAM.add(it)
                            }else if (it.type == 2){
                                allRoutePM.add(it)
                            }
                        }

                        namesRouteAM.clear()
                        namesRoutePM.clear()
                        // Both indices are set to 0 here without waiting for the spinners; when a
                        // list is non-empty its spinner then reports position 0 and fills that
                        // direction's stops.
                        indexRouteAMSelected = 0
                        indexRoutePMSelected = 0
                        allRouteAM.forEach { namesRouteAM.add(it.route) }
                        allRoutePM.forEach { namesRoutePM.add(it.route) }
                        spnRouteAdapAM.notifyDataSetChanged()
                        spnRouteAdapPM.notifyDataSetChanged()
                    }
                }
            }

            override fun onFailure(call: Call<ArrayList<RoutePrice>>, t: Throwable) {
                val errorMsg = getString(R.string.connect_error)
                showFailToast(this@BookingKESActivity,errorMsg)

            }
        })
    }

    /* Process duration option selected - View */
    private fun processOptionDuration(tagClicked: Int) {
        // Clearing first drops any earlier dates and hides the date summary before the new option
        // is applied.
        resetOptionDuration()
        optionDurationSelected = tagClicked
        // After the reset the box is unchecked, so this always sets it checked.
        findViewById<CheckBox>(R.id.chSelectDates).isChecked = !findViewById<CheckBox>(R.id.chSelectDates).isChecked

        // Option 1 books from today to END_DAY_YEAR with no dialog. Any other value opens the date
        // dialog, which fills the dates on Assign or resets the option on close.
        if(optionDurationSelected == 1){
            //long term
            startDateBooking = dateFormatterBD.format(Date())
            endDateBooking = END_DAY_YEAR
        }else{
            //picker dates
            showChooseDates()
        }

    }

    /* Reset Params for end/start date booking */
    private fun resetOptionDuration() {
        // Returns the duration state to none, which isCorrectData reports; the date dialog's close
        // icon also uses this.
        findViewById<CheckBox>(R.id.chSelectDates).isChecked = false
        startDateBooking = ""
        endDateBooking = ""
        findViewById<TextView>(R.id.lblDurationInfo).visibility = View.INVISIBLE
        optionDurationSelected = -1
    }

    /* Process - Compose days am */
    private fun processTextDaysAM(){
        // Builds the list in fixed Monday to Friday order, adding a comma only when a day already
        // precedes. For example Tuesday and Thursday ticked give tuesday,thursday; none ticked
        // gives an empty string, which validation rejects.
        var numberWeekDays = ""
        numberWeekDays += if (findViewById<CheckBox>(R.id.chkMondayAM).isChecked)
            "monday"
        else ""
        if (findViewById<CheckBox>(R.id.chkTuesdayAM).isChecked)
            numberWeekDays += if (numberWeekDays == "") "tuesday"
            else ",tuesday"
        if (findViewById<CheckBox>(R.id.chkWednesdayAM).isChecked)
            numberWeekDays += if (numberWeekDays == "") "wednesday"
            else ",wednesday"
        if (findViewById<CheckBox>(R.id.chkThursdayAM).isChecked)
            numberWeekDays += if (numberWeekDays == "") "thursday"
            else ",thursday"
        if (findViewById<CheckBox>(R.id.chkFridayAM).isChecked)
            numberWeekDays += if (numberWeekDays == "") "friday"
            else ",friday"
        textDaysAM = numberWeekDays
    }

    /* Process - Compose days pm */
    private fun processTextDaysPM(){
        // Same construction as processTextDaysAM, for the PM boxes.
        var numberWeekDays = ""
        numberWeekDays += if (findViewById<CheckBox>(R.id.chkMondayPM).isChecked)
            "monday"
        else ""
        if (findViewById<CheckBox>(R.id.chkTuesdayPM).isChecked)
            numberWeekDays += if (numberWeekDays == "") "tuesday"
            else ",tuesday"
        if (findViewById<CheckBox>(R.id.chkWednesdayPM).isChecked)
            numberWeekDays += if (numberWeekDays == "") "wednesday"
            else ",wednesday"
        if (findViewById<CheckBox>(R.id.chkThursdayPM).isChecked)
            numberWeekDays += if (numberWeekDays == "") "thursday"
            else ",thursday"
        if (findViewById<CheckBox>(R.id.chkFridayPM).isChecked)
            numberWeekDays += if (numberWeekDays == "") "friday"
            else ",friday"
        textDaysPM = numberWeekDays
    }

    /**
     * For direction 2 this shows both weekday blocks and both route/stop blocks. For 0 or 1 the AM
     * weekday block is relabelled as the only weekday block and the PM one is hidden, so
     * single-direction bookings take their days from the AM boxes; only the matching route/stop
     * block stays visible. A value of -1 changes nothing.
     */
    private fun compressUncompressViews() {

        if (indexRouteTypeSelected == 2) { //both options clicked
            findViewById<TextView>(R.id.lblWeekdaysAM).text = "WEEK DAYS AM"
            findViewById<TextView>(R.id.lblWeekdaysPM).visibility = View.VISIBLE
            findViewById<ConstraintLayout>(R.id.clWeekDaysPM).visibility = View.VISIBLE
            findViewById<ConstraintLayout>(R.id.clRouteStopAM).visibility = View.VISIBLE
            findViewById<ConstraintLayout>(R.id.clRouteStopPM).visibility = View.VISIBLE
        }else if (indexRouteTypeSelected == 0) { //ONLY AM
            findViewById<TextView>(R.id.lblWeekdaysAM).text = "WEEK DAYS"
            findViewById<TextView>(R.id.lblWeekdaysPM).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.clWeekDaysPM).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.clRouteStopAM).visibility = View.VISIBLE
            findViewById<ConstraintLayout>(R.id.clRouteStopPM).visibility = View.GONE
        }else if (indexRouteTypeSelected == 1) { //ONLY PM
            findViewById<TextView>(R.id.lblWeekdaysAM).text = "WEEK DAYS"
            findViewById<TextView>(R.id.lblWeekdaysPM).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.clWeekDaysPM).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.clRouteStopAM).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.clRouteStopPM).visibility = View.VISIBLE
        }
    }

    /* Check if all data is correct to book KES */
    private fun isCorrectData(): Boolean {

        // Collects every failed check into one newline-separated message so the user sees all
        // problems at once; for example no student and no duration give two dash-prefixed lines.
        var incorrectMsg = ""
        if (indexChildSelected == -1)
            incorrectMsg += if (incorrectMsg == "") "- No student selected" else "\n- No student selected"

        // The AM day text is checked for every direction because the AM boxes carry the days of a
        // single-direction booking; PM days are checked only when both are booked.
        if (textDaysAM == "")
            incorrectMsg += if (incorrectMsg == "") "- No day selected" else "\n- No day selected"

        if (indexRouteTypeSelected == 2 && textDaysPM == "")
            incorrectMsg += if (incorrectMsg == "") "- No day PM selected" else "\n- No day PM selected"

        if (optionDurationSelected == -1)
            incorrectMsg += if (incorrectMsg == "") "- No duration option selected" else "\n- No duration option selected"

        // The route indices of the booked directions must be set. They stay -1 until the route
        // list arrives, then become 0, so this check also blocks booking before the routes load.
        if ((indexRouteTypeSelected != 1 && indexRouteAMSelected == -1) || (indexRouteTypeSelected != 0 && indexRoutePMSelected == -1))
            incorrectMsg += if (incorrectMsg == "") "- No route selected" else "\n- No route selected"

        // For direction 0 only the AM stop matters, for 1 only the PM stop, and for 2 both; a stop
        // index is -1 until a route with at least one stop is chosen.
        if ((indexRouteTypeSelected != 1 && indexStopAMSelected == -1) || (indexRouteTypeSelected != 0 && indexStopPMSelected == -1))
            incorrectMsg += if (incorrectMsg == "") "- No stop selected" else "\n- No stop selected"

        if(incorrectMsg == ""){
            return true
        }else{
            showFailToast(this, incorrectMsg)
            return false
        }
    }

    /* Count days selected to send to the API */
    private fun countDaysSelected(): Int {
        // Counts ticked AM boxes, plus PM boxes only when both directions are booked, and the
        // result is sent as journeysPerWeek. For example both directions with all five AM days and
        // PM Monday and Wednesday give 7; a single direction with three ticked days gives 3.
        var numberDays = 0
        if (findViewById<CheckBox>(R.id.chkMondayAM).isChecked)
            numberDays ++
        if (findViewById<CheckBox>(R.id.chkTuesdayAM).isChecked)
            numberDays ++
        if (findViewById<CheckBox>(R.id.chkWednesdayAM).isChecked)
            numberDays ++
        if (findViewById<CheckBox>(R.id.chkThursdayAM).isChecked)
            numberDays ++
        if (findViewById<CheckBox>(R.id.chkFridayAM).isChecked)
            numberDays++

        if(indexRouteTypeSelected == 2){
            if (findViewById<CheckBox>(R.id.chkMondayPM).isChecked)
                numberDays ++
            if (findViewById<CheckBox>(R.id.chkTuesdayPM).isChecked)
                numberDays ++
            if (findViewById<CheckBox>(R.id.chkWednesdayPM).isChecked)
                numberDays ++
            if (findViewById<CheckBox>(R.id.chkThursdayPM).isChecked)
                numberDays ++
            if (findViewById<CheckBox>(R.id.chkFridayPM).isChecked)
                numberDays++
        }

        return numberDays
    }

    /* Send the booking request */
    private fun book() {

        // Fields use bracketed names so the server can read them as an array of bookings; every
        // value is a string.
        var mapBookKes = HashMap<String, String>()

        // Booking both directions sends two entries. Index 0 holds the AM route, stop and days,
        // index 1 the PM ones, and both share the student and dates.
        if (indexRouteTypeSelected == 2) { //both options clicked
            mapBookKes["bookings[0][idStudent]"] = allChildren[indexChildSelected].idStudent.toString()
            mapBookKes["bookings[0][period]"] = "day"
            // date is today in yyyy-MM-dd; the booked range itself goes in dateStart and dateEnd.
            mapBookKes["bookings[0][date]"] = dateFormatterBD.format(Date())
            mapBookKes["bookings[0][postcode]"] = ""
            mapBookKes["bookings[0][idRoute]"] = allRouteAM[indexRouteAMSelected].idRoute.toString()
            mapBookKes["bookings[0][idStop]"] = allRouteAM[indexRouteAMSelected].stops[indexStopAMSelected].idStop.toString()
            mapBookKes["bookings[0][days]"] = textDaysAM
            mapBookKes["bookings[0][dateStart]"] = startDateBooking
            mapBookKes["bookings[0][dateEnd]"] = endDateBooking

            mapBookKes["bookings[1][idStudent]"] = allChildren[indexChildSelected].idStudent.toString()
            mapBookKes["bookings[1][period]"] = "day"
            mapBookKes["bookings[1][date]"] = dateFormatterBD.format(Date())
            mapBookKes["bookings[1][postcode]"] = ""
            mapBookKes["bookings[1][idRoute]"] = allRoutePM[indexRoutePMSelected].idRoute.toString()
            mapBookKes["bookings[1][idStop]"] = allRoutePM[indexRoutePMSelected].stops[indexStopPMSelected].idStop.toString()
            mapBookKes["bookings[1][days]"] = textDaysPM
            mapBookKes["bookings[1][dateStart]"] = startDateBooking
            mapBookKes["bookings[1][dateEnd]"] = endDateBooking
        }else{ //only AM or PM
            // A single direction sends one entry at index 0. Its route and stop come from the AM
            // or PM lists by direction, while its days always come from textDaysAM.
            val idRoute = if (indexRouteTypeSelected == 0)
                    allRouteAM[indexRouteAMSelected].idRoute.toString()
                else
                    allRoutePM[indexRoutePMSelected].idRoute.toString()
            val idStop = if (indexRouteTypeSelected == 0)
                allRouteAM[indexRouteAMSelected].stops[indexStopAMSelected].idStop.toString()
            else
                allRoutePM[indexRoutePMSelected].stops[indexStopPMSelected].idStop.toString()

            mapBookKes["bookings[0][idStudent]"] = allChildren[indexChildSelected].idStudent.toString()
            mapBookKes["bookings[0][period]"] = "day"
            mapBookKes["bookings[0][date]"] = dateFormatterBD.format(Date())
            mapBookKes["bookings[0][postcode]"] = ""
            mapBookKes["bookings[0][idRoute]"] = idRoute
            mapBookKes["bookings[0][idStop]"] = idStop
            mapBookKes["bookings[0][days]"] = textDaysAM
            mapBookKes["bookings[0][dateStart]"] = startDateBooking
            mapBookKes["bookings[0][dateEnd]"] = endDateBooking
        }

        mapBookKes["campus"] = ""
        mapBookKes["journeysPerWeek"] = countDaysSelected().toString()
        mapBookKes["durationBooking"] = optionDurationSelected.toString()

        // The button stays disabled with the progress bar shown until either callback runs, which
        // stops a second submit while one is in flight.
        findViewById<Button>(R.id.btnBook).isEnabled = false
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE

        buildApiClient(this)?.postInsertBookingHD(mapBookKes)?.enqueue(object : Callback<ResponseBody?> {

            override fun onResponse(call: Call<ResponseBody?>, response: Response<ResponseBody?>) {

                findViewById<Button>(R.id.btnBook).isEnabled = true
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE

                // Success and 402 both show the popup without leaving the screen, and 402 means no
                // booking was made; any other status shows the generic connection error.
                if (response.isSuccessful) {
                    showPopupMessageConfirm(false, "Booking request confirmed", true)
                } else if (response.code() == 402) { //bus full
                    showPopupMessageConfirm(false, "Bus capacity is full for some of the days requested and no booking has been made. Please contact the transport department for assistance", false)
                } else {
                    showFailToast(this@BookingKESActivity, getString(R.string.connect_error))
                }
            }

            override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                val errorMsg = getString(R.string.connect_error)
                showFailToast(this@BookingKESActivity, errorMsg)

                findViewById<Button>(R.id.btnBook).isEnabled = true
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
            }
        })
    }

    /* Select start date and end date booking */
    private fun showChooseDates() {
        // Builds a dialog whose two labels show and pick the start and end dates. Assign copies
        // them into startDateBooking and endDateBooking, and the close icon drops the duration
        // option.
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_choose_date)
        // Formats the labels as dd/MM/yyyy; Assign later parses this same text with
        // dateFormatterPretty.
        val simpleDateFormat = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
        dialog.findViewById<TextView>(R.id.lblEndDateChangeRouteSbt).text = "End Date:"

        // Each listener writes the picked year, month and day into its calendar, keeping the
        // stored time of day, and refreshes its label.
        startDate = DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
            startDayCalendar.set(Calendar.YEAR, year)
            startDayCalendar.set(Calendar.MONTH, monthOfYear)
            startDayCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
            dialog.findViewById<TextView>(R.id.spnStartDateChooseDatesSbt).text = simpleDateFormat.format(startDayCalendar.time)
        }
        endDate = DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
            endDayCalendar.set(Calendar.YEAR, year)
            endDayCalendar.set(Calendar.MONTH, monthOfYear)
            endDayCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
            dialog.findViewById<TextView>(R.id.spnEndDateChangeRouteSbt).text = simpleDateFormat.format(endDayCalendar.time)
        }

        /* Start Date */
        dialog.findViewById<TextView>(R.id.spnStartDateChooseDatesSbt).text = simpleDateFormat.format(startDayCalendar.time)
        dialog.findViewById<TextView>(R.id.spnStartDateChooseDatesSbt).setOnClickListener {
            val datePickerDialog = DatePickerDialog(
                this,
                R.style.AppThemeDatePicker,
                startDate,
                startDayCalendar.get(Calendar.YEAR),
                startDayCalendar.get(Calendar.MONTH),
                startDayCalendar.get(Calendar.DAY_OF_MONTH)
            )

            // The earliest pickable date is today, so a start moved later can be moved back again.
            datePickerDialog.datePicker.minDate = System.currentTimeMillis()

            datePickerDialog.show()
        }

        /* End Date */
        dialog.findViewById<TextView>(R.id.spnEndDateChangeRouteSbt).setOnClickListener {
            val datePickerDialog = DatePickerDialog(
                this,
                R.style.AppThemeDatePicker,
                endDate,
                endDayCalendar.get(Calendar.YEAR),
                endDayCalendar.get(Calendar.MONTH),
                endDayCalendar.get(Calendar.DAY_OF_MONTH)
            )

            // The earliest pickable end date is the one currently held. It starts from when the
            // activity was created, not from the chosen start date.
            datePickerDialog.datePicker.minDate = endDayCalendar.timeInMillis

            datePickerDialog.show()
        }
        dialog.findViewById<TextView>(R.id.spnEndDateChangeRouteSbt).text =
            simpleDateFormat.format(endDayCalendar.time)

        dialog.findViewById<Button>(R.id.btnAssign).setOnClickListener {
            // Rejects an end before the start and keeps the dialog open so the dates can be
            // changed.
            if (endDayCalendar.before(startDayCalendar)) {
                showFailToast(this, getString(R.string.end_date_cannot_earlier_start_date))
                return@setOnClickListener
            }
            // The labels are reparsed from dd/MM/yyyy into yyyy-MM-dd, for example 05/03/2024
            // becomes 2024-03-05.
            startDateBooking = dateFormatterBD.format(dateFormatterPretty.parse(dialog.findViewById<TextView>(R.id.spnStartDateChooseDatesSbt).text.toString()))
            endDateBooking = dateFormatterBD.format(dateFormatterPretty.parse(dialog.findViewById<TextView>(R.id.spnEndDateChangeRouteSbt).text.toString()))

            // The summary under the checkbox repeats the two labels, for example From 05/03/2024
            // to 20/03/2024.
            findViewById<TextView>(R.id.lblDurationInfo).text = String.format(
                "From %s to %s",
                dialog.findViewById<TextView>(R.id.spnStartDateChooseDatesSbt).text.toString(),
                dialog.findViewById<TextView>(R.id.spnEndDateChangeRouteSbt).text.toString()
            )
            findViewById<TextView>(R.id.lblDurationInfo).visibility = View.VISIBLE
            dialog.dismiss()
        }
        dialog.findViewById<ImageView>(R.id.imgClosePopup).setOnClickListener {
            // Closing without Assign resets the option to -1 and unchecks the box, so validation
            // reports no duration.
            resetOptionDuration()
            dialog.dismiss()
        }

        // Back presses and outside touches cannot dismiss it, so it ends only through Assign or
        // the close icon, each of which sets the duration fields.
        dialog.setCancelable(false)
        // Width and height are set on the window attributes before show so the dialog spans the
        // screen width; the transparent background leaves only the layout's own drawing visible.
        dialog.window!!.attributes.width = WindowManager.LayoutParams.MATCH_PARENT
        dialog.window!!.attributes.height = WindowManager.LayoutParams.WRAP_CONTENT
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()
    }

    /* Confirmation and Warnings */
    private fun showPopupMessageConfirm(goHome: Boolean, textMessage: String, isConfirmMessage: Boolean) {
        // Shows a message dialog whose icon depends on isConfirmMessage. OK finishes the activity
        // when goHome is true and otherwise only dismisses; the close icon always dismisses.
        val dialog = Dialog(this)

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_message_booking)

        val imgClose = dialog.findViewById(com.obvaria.sbt_integration.brighton.R.id.imgClose) as ImageView
        val imgStatus = dialog.findViewById(R.id.imgStatus) as ImageView
        val lblText = dialog.findViewById(R.id.lblText) as TextView

        val btnOk = dialog.findViewById(com.obvaria.sbt_integration.brighton.R.id.btnOk) as Button
        lblText.text = textMessage

        if (isConfirmMessage) {
            imgStatus.setImageDrawable(getDrawable(R.drawable.icon_check_success))
        } else {
            imgStatus.setImageDrawable(getDrawable(R.drawable.icon_error_fail))
        }

        btnOk.setOnClickListener {
            if (goHome)
                finish()
            else
                dialog.dismiss()

        }

        imgClose.setOnClickListener {
            dialog.dismiss()
        }

        dialog.show()
        // These run after show; assigning the attributes back applies the changed width and height
        // to the window already on screen.
        dialog.window!!.attributes.width = WindowManager.LayoutParams.MATCH_PARENT
        dialog.window!!.attributes.height = WindowManager.LayoutParams.WRAP_CONTENT
        dialog.window!!.attributes = dialog.window!!.attributes
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }
}
