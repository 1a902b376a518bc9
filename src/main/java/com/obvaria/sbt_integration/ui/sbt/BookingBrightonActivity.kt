/*
 * Runs a bus booking form in which the user picks a student, a journey type (AM, PM or both),
 * weekdays, routes and stops, and a duration, then sends it all as one booking request. Loading is
 * chained: the students request fills the child spinner and only then builds the route and stop
 * spinners and requests the routes. Spinner listeners and checkbox listeners keep the index and
 * day-string fields current, and those fields are the shared state that isCorrectData checks and
 * book turns into form parameters. A date dialog sets custom start and end dates, and result
 * popups report the server's answer.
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

/**
 * Holds every selection as a plain field, with -1 meaning nothing chosen. Because the fields are
 * set only by listeners and network callbacks, a value read in book reflects the last event that
 * touched it and not the current widget state.
 */
class BookingBrightonActivity : AppCompatActivity() {
    /**
     * End date sent for the term option; it is already in the yyyy-MM-dd form that dateFormatterBD
     * produces, so it goes to the server unchanged.
     */
    private val END_DAY_YEAR = "2023-07-31"
    /**
     * Sent as priceBookingHD, formatted to two decimals; nothing in this activity assigns it, so
     * it goes out as its starting value unless something else sets it.
     */
    var totalPrice: Double = 0.toDouble()
    /**
     * Server date format, fixed to Locale.US so digits and separators do not change with the
     * device locale; used for today's date and for the chosen start and end dates.
     */
    var dateFormatterBD: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    /**
     * Display format shown in the date dialog; the dialog labels are parsed back with it before
     * being reformatted with dateFormatterBD.
     */
    var dateFormatterPretty: SimpleDateFormat = SimpleDateFormat("dd/MM/yyyy")
    var dateFormatterDayOfWeek: SimpleDateFormat = SimpleDateFormat("EEEE")
    /**
     * Filled from the students response; positions match the child spinner entries, so
     * indexChildSelected indexes straight into this list.
     */
    var allChildren: ArrayList<StudentSimple> = ArrayList()
    var indexChildSelected: Int = -1
    /**
     * Comma-joined lowercase weekday names sent as the days field; both strings start as all five
     * weekdays and are rebuilt only when one of their checkboxes changes.
     */
    var textDaysAM: String = "monday,tuesday,wednesday,thursday,friday"
    var textDaysPM: String = "monday,tuesday,wednesday,thursday,friday"
    /**
     * 1 means the term option, 4 means custom dates, and -1 means none chosen; book sends the
     * number itself as durationBooking.
     */
    var optionDurationSelected: Int = -1
    /**
     * Both dates are yyyy-MM-dd strings, or empty after resetOptionDuration; they are filled
     * either by the term option or by the Assign button of the date dialog.
     */
    var startDateBooking: String = ""
    var endDateBooking: String = ""
    /**
     * Spinner positions 0, 1 and 2 here are the values of indexRouteTypeSelected that
     * compressUncompressViews, isCorrectData, countDaysSelected and book test for.
     */
    var allRouteType: Array<String> = arrayOf("Inbound (AM)", "Outbound (PM)", "Both (AM & PM)")
    var indexRouteTypeSelected: Int = -1
    /**
     * Routes of type 1 from the routes response; each RoutePrice carries its own stops, so the AM
     * stop index is only meaningful together with indexRouteAMSelected.
     */
    var allRouteAM: ArrayList<RoutePrice> = ArrayList()
    var indexRouteAMSelected: Int = -1
    var indexStopAMSelected: Int = -1
    var allRoutePM: ArrayList<RoutePrice> = ArrayList()
    var indexRoutePMSelected: Int = -1
    var indexStopPMSelected: Int = -1
    /**
     * Adapters in prepareRouteStopPickers wrap these lists directly, so they are cleared and
     * refilled in place and then the adapter is told to redraw; reassigning them would detach the
     * spinners.
     */
    val namesRouteAM: ArrayList<String> = ArrayList()
    val namesStopAM: ArrayList<String> = ArrayList()
    val namesRoutePM: ArrayList<String> = ArrayList()
    val namesStopPM: ArrayList<String> = ArrayList()
    /**
     * Both calendars start at the moment the activity is created and keep the last picked dates,
     * so reopening the date dialog shows the previous choice.
     */
    var startDayCalendar = Calendar.getInstance()
    var endDayCalendar = Calendar.getInstance()
    /**
     * Assigned in showChooseDates before any picker can use them; they write the picked day into
     * the calendars and the dialog labels.
     */
    lateinit var startDate: DatePickerDialog.OnDateSetListener
    lateinit var endDate: DatePickerDialog.OnDateSetListener


    /**
     * Wires the listeners first, then adjusts the child picker for students, builds the route type
     * spinner and selects its third entry so both AM and PM sections start out visible, and
     * finally starts the chained network loading.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_booking_brighton)
        click()
        // A student books for themselves, so the child spinner is disabled and keeps whatever
        // entry it selects once the students list arrives.
        if (userLogged?.permission == "student") {
            findViewById<TextView>(R.id.lblSelectChild).text = "YOUR NAME"
            findViewById<ImageView>(R.id.imgSpinnerChild).visibility = View.INVISIBLE
            findViewById<Spinner>(R.id.spnChild).isEnabled = false
        }
        setupSpnRouteType()
        findViewById<Spinner>(R.id.spnRouteType).setSelection(2)
        // The routes request is not made here; it is started from the students callback, so routes
        // load only after the students call succeeds.
        getChildren()
    }

    /**
     * Registers the handlers for the static views; spinners get their listeners later, when their
     * adapters are built.
     */
    private fun click() {
        findViewById<ImageView>(R.id.imgClose).setOnClickListener {
            finish()
        }
        // Validation shows its own toast on failure, so nothing is sent unless every required
        // choice is present.
        findViewById<Button>(R.id.btnBook).setOnClickListener {
            if (isCorrectData()) {
                book()
            }
        }
        // Every weekday checkbox, whether checked or unchecked, rebuilds the whole day string for
        // its half of the day instead of adding or removing one name.
        findViewById<CheckBox>(R.id.chkMondayAM).setOnCheckedChangeListener { _, _ ->
            processTextDaysAM()
        }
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
        // A click has already toggled the box; processOptionDuration unchecks both boxes and then
        // checks the clicked one, so a click always leaves the clicked option selected, acting
        // like a radio group.
        findViewById<CheckBox>(R.id.chTerm1).setOnClickListener {
            processOptionDuration(1)
        }
        findViewById<CheckBox>(R.id.chSelectDates).setOnClickListener {
            processOptionDuration(4)
        }
    }

    /**
     * Fetches the student list. On success it fills the child spinner and then builds the route
     * pickers; on an HTTP error or a transport failure it only shows the connection toast, leaving
     * the route spinners without adapters.
     */
    private fun getChildren() {
        val call = buildApiClient(this)?.getStudentsSimple()
        call?.enqueue(object : Callback<ArrayList<StudentSimple>> {
            override fun onResponse(
                call: Call<ArrayList<StudentSimple>>,
                response: Response<ArrayList<StudentSimple>>
            ) {
                if (response.isSuccessful) {
                    // The body is assumed present on success and replaces the list wholesale, so
                    // spinner positions line up with the new list.
                    allChildren = response.body()!!
                    setupSpnChilds()
                    prepareRouteStopPickers()
                } else {
                    showFailToast(this@BookingBrightonActivity, getString(R.string.connect_error))
                }
            }

            override fun onFailure(call: Call<ArrayList<StudentSimple>>, t: Throwable) {
                showFailToast(this@BookingBrightonActivity, getString(R.string.connect_error))
            }

        })
    }

    /**
     * Builds the child spinner from the student names in list order; the listener stores only the
     * position, and book uses it to read idStudent from allChildren.
     */
    private fun setupSpnChilds() {
        val strList: ArrayList<String> = ArrayList()
        for (s in allChildren) {
            strList.add(s.name)
        }
        val adapter: ArrayAdapter<String> =
            ArrayAdapter<String>(
                this,
                R.layout.item_spinner,
                R.id.lblTextSpinner,
                strList
            )
        adapter.setDropDownViewResource(R.layout.item_spinner)
        // The listener is set before the adapter so that the initial selection of position 0
        // reaches indexChildSelected when the list is not empty.
        findViewById<Spinner>(R.id.spnChild).onItemSelectedListener = object :
            AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, pos: Int, id: Long) {
                indexChildSelected = pos
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }

        }
        findViewById<Spinner>(R.id.spnChild).adapter = adapter
    }

    /**
     * Fills the route type spinner from allRouteType; each selection stores the index and
     * immediately shows or hides the AM and PM sections to match.
     */
    private fun setupSpnRouteType() {
        val strList: ArrayList<String> = ArrayList()
        for (s in allRouteType) {
            strList.add(s)
        }
        val adapter: ArrayAdapter<String> =
            ArrayAdapter<String>(
                this,
                R.layout.item_spinner,
                R.id.lblTextSpinner,
                strList
            )
        adapter.setDropDownViewResource(R.layout.item_spinner)
        findViewById<Spinner>(R.id.spnRouteType).onItemSelectedListener = object :
            AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, pos: Int, id: Long) {
                indexRouteTypeSelected = pos
                compressUncompressViews()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }

        }
        findViewById<Spinner>(R.id.spnRouteType).adapter = adapter
    }

    /**
     * Creates the four route and stop spinners over the shared name lists, then requests every
     * route. The route spinners rebuild their stop list on each selection, and the response fills
     * the route name lists and refreshes both route adapters.
     */
    private fun prepareRouteStopPickers() {
        //Prepare and give functionallity to stop AM picker
        val spnStopAdapAM: ArrayAdapter<String> = ArrayAdapter<String>(
            this,
            R.layout.item_spinner,
            R.id.lblTextSpinner,
            namesStopAM
        )
        spnStopAdapAM.setDropDownViewResource(R.layout.item_spinner)
        findViewById<Spinner>(R.id.spnStopAM).onItemSelectedListener = object :
            AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, pos: Int, id: Long) {
                indexStopAMSelected = pos
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }

        }
        findViewById<Spinner>(R.id.spnStopAM).adapter = spnStopAdapAM

        //Prepare and give functionallity to stop PM picker
        val spnStopAdapPM: ArrayAdapter<String> = ArrayAdapter<String>(
            this,
            R.layout.item_spinner,
            R.id.lblTextSpinner,
            namesStopPM
        )
        spnStopAdapPM.setDropDownViewResource(R.layout.item_spinner)
        findViewById<Spinner>(R.id.spnStopPM).onItemSelectedListener = object :
            AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, pos: Int, id: Long) {
                indexStopPMSelected = pos
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }

        }
        findViewById<Spinner>(R.id.spnStopPM).adapter = spnStopAdapPM

        //Prepare and give functionallity to route AM picker
        val spnRouteAdapAM: ArrayAdapter<String> = ArrayAdapter<String>(
            this,
            R.layout.item_spinner,
            R.id.lblTextSpinner,
            namesRouteAM
        )
        spnRouteAdapAM.setDropDownViewResource(R.layout.item_spinner)
        // Choosing an AM route replaces the AM stop names with that route's stops and moves to the
        // first stop, or to -1 when the route has none; for example, a route with stops A and B
        // sets the index to 0 and shows A.
        findViewById<Spinner>(R.id.spnRouteAM).onItemSelectedListener = object :
            AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, pos: Int, id: Long) {
                indexRouteAMSelected = pos
                namesStopAM.clear()
                for (stop in allRouteAM[indexRouteAMSelected].stops) {
                    namesStopAM.add(stop.stop)
                }
                indexStopAMSelected = if (namesStopAM.isEmpty()) -1 else 0
                spnStopAdapAM.notifyDataSetChanged()
                // Selecting by position also fires the stop listener, which writes the same index
                // into indexStopAMSelected again.
                findViewById<Spinner>(R.id.spnStopAM).setSelection(indexStopAMSelected)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }

        }
        findViewById<Spinner>(R.id.spnRouteAM).adapter = spnRouteAdapAM

        //Prepare and give functionallity to route PM picker
        val spnRouteAdapPM: ArrayAdapter<String> = ArrayAdapter<String>(
            this,
            R.layout.item_spinner,
            R.id.lblTextSpinner,
            namesRoutePM
        )
        spnRouteAdapPM.setDropDownViewResource(R.layout.item_spinner)
        findViewById<Spinner>(R.id.spnRoutePM).onItemSelectedListener = object :
            AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, pos: Int, id: Long) {
                indexRoutePMSelected = pos
                namesStopPM.clear()
                for (stop in allRoutePM[indexRoutePMSelected].stops) {
                    namesStopPM.add(stop.stop)
                }
                indexStopPMSelected = if (namesStopPM.isEmpty()) -1 else 0
                spnStopAdapPM.notifyDataSetChanged()
                findViewById<Spinner>(R.id.spnStopPM).setSelection(indexStopPMSelected)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }

        }
        findViewById<Spinner>(R.id.spnRoutePM).adapter = spnRouteAdapPM
        // The response is split by route type: type 1 goes to AM, type 2 goes to PM, and any other
        // type is dropped.
        val call = buildApiClient(this)?.getAllRoutesAndStops(-1)
        call?.enqueue(object : Callback<ArrayList<RoutePrice>> {
            override fun onResponse(
                call: Call<ArrayList<RoutePrice>>,
                response: Response<ArrayList<RoutePrice>>
            ) {
                // An empty or unsuccessful response changes nothing and shows no message; only a
                // transport failure triggers the toast.
                if (response.isSuccessful && response.body()!!.isNotEmpty()) { // there are routes and stops
                    allRouteAM.clear()
                    allRoutePM.clear()
                    for (route in response.body()!!) {
                        if (route.type == 1) {
                            allRouteAM.add(route)
                        } else if (route.type == 2) {
                            allRoutePM.add(route)
                        }
                    }
                    namesRouteAM.clear()
                    namesRoutePM.clear()
                    // Both route indexes are set to 0 before the adapters refresh, so a route
                    // counts as chosen even before the spinner reports a selection.
                    indexRouteAMSelected = 0
                    indexRoutePMSelected = 0
                    for (route in allRouteAM) {
                        namesRouteAM.add(route.route)
                    }
                    for (route in allRoutePM) {
                        namesRoutePM.add(route.route)
                    }
                    // Refreshing lets each route spinner select its first entry, which fires the
                    // route listener and fills that side's stop list.
                    spnRouteAdapAM.notifyDataSetChanged()
                    spnRouteAdapPM.notifyDataSetChanged()
                }
            }

            override fun onFailure(call: Call<ArrayList<RoutePrice>>, t: Throwable) {
                showFailToast(this@BookingBrightonActivity, getString(R.string.connect_error))
            }

        })
    }

    /**
     * Clears both options and both booking dates, then checks only the chosen box. Option 1 sets
     * the start to today and the end to END_DAY_YEAR; option 4 opens the date dialog, which fills
     * the dates when Assign is pressed.
     */
    private fun processOptionDuration(idSelected: Int) {
        resetOptionDuration()
        optionDurationSelected = idSelected
        // Right after the reset the box is unchecked, so negating its state always checks it.
        if (idSelected == 1) {
            findViewById<CheckBox>(R.id.chTerm1).isChecked =
                !findViewById<CheckBox>(R.id.chTerm1).isChecked
        } else {
            findViewById<CheckBox>(R.id.chSelectDates).isChecked =
                !findViewById<CheckBox>(R.id.chSelectDates).isChecked
        }
        if(optionDurationSelected == 1){
            startDateBooking = dateFormatterBD.format(Date())
            endDateBooking = END_DAY_YEAR
        }else{
            showChooseDates()
        }
    }

    /**
     * Returns the duration choice to none: both boxes unchecked, dates emptied and the date
     * summary label hidden, so validation again reports a missing duration.
     */
    private fun resetOptionDuration() {
        findViewById<CheckBox>(R.id.chTerm1).isChecked = false
        findViewById<CheckBox>(R.id.chSelectDates).isChecked = false
        startDateBooking = ""
        endDateBooking = ""
        findViewById<TextView>(R.id.lblDurationInfo).visibility = View.INVISIBLE
        optionDurationSelected = -1
    }

    /**
     * Checks the boxes in fixed order from Monday to Friday and joins the checked names with
     * commas; for example, Monday and Wednesday give "monday,wednesday", and no checked box gives
     * an empty string, which validation rejects.
     */
    private fun processTextDaysAM() {
        var daysAM = ""
        if (findViewById<CheckBox>(R.id.chkMondayAM).isChecked) {
            daysAM = "monday"
        }
        if (findViewById<CheckBox>(R.id.chkTuesdayAM).isChecked) {
            if (daysAM == "") {
                daysAM = "tuesday"
            } else {
                daysAM += ",tuesday"
            }
        }
        if (findViewById<CheckBox>(R.id.chkWednesdayAM).isChecked) {
            if (daysAM == "") {
                daysAM = "wednesday"
            } else {
                daysAM += ",wednesday"
            }
        }
        if (findViewById<CheckBox>(R.id.chkThursdayAM).isChecked) {
            if (daysAM == "") {
                daysAM = "thursday"
            } else {
                daysAM += ",thursday"
            }
        }
        if (findViewById<CheckBox>(R.id.chkFridayAM).isChecked) {
            if (daysAM == "") {
                daysAM = "friday"
            } else {
                daysAM += ",friday"
            }
        }
        textDaysAM = daysAM
    }

    /**
     * Same algorithm for the PM boxes; the result is sent only for the second booking when both
     * journeys are chosen.
     */
    private fun processTextDaysPM() {
        var daysPM = ""
        if (findViewById<CheckBox>(R.id.chkMondayPM).isChecked) {
            daysPM = "monday"
        }
        if (findViewById<CheckBox>(R.id.chkTuesdayPM).isChecked) {
            if (daysPM == "") {
                daysPM = "tuesday"
            } else {
                daysPM += ",tuesday"
            }
        }
        if (findViewById<CheckBox>(R.id.chkWednesdayPM).isChecked) {
            if (daysPM == "") {
                daysPM = "wednesday"
            } else {
                daysPM += ",wednesday"
            }
        }
        if (findViewById<CheckBox>(R.id.chkThursdayPM).isChecked) {
            if (daysPM == "") {
                daysPM = "thursday"
            } else {
                daysPM += ",thursday"
            }
        }
        if (findViewById<CheckBox>(R.id.chkFridayPM).isChecked) {
            if (daysPM == "") {
                daysPM = "friday"
            } else {
                daysPM += ",friday"
            }
        }
        textDaysPM = daysPM
    }

    /**
     * Index 2 shows both sets of weekdays and both route and stop sections. Indexes 0 and 1 hide
     * the PM weekdays, relabel the AM weekdays as the only weekday row, and show only the matching
     * route section. Any other index leaves the views unchanged.
     */
    private fun compressUncompressViews() {
        if (indexRouteTypeSelected == 2) { //BOTH AM AND PM
            findViewById<TextView>(R.id.lblWeekdaysAM).text = "WEEK DAYS AM"
            findViewById<TextView>(R.id.lblWeekdaysPM).visibility = View.VISIBLE
            findViewById<ConstraintLayout>(R.id.clWeekDaysPM).visibility = View.VISIBLE
            findViewById<ConstraintLayout>(R.id.clRouteStopAM).visibility = View.VISIBLE
            findViewById<ConstraintLayout>(R.id.clRouteStopPM).visibility = View.VISIBLE

        } else if (indexRouteTypeSelected == 0) { //ONLY AM
            findViewById<TextView>(R.id.lblWeekdaysAM).text = "WEEK DAYS"
            findViewById<TextView>(R.id.lblWeekdaysPM).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.clWeekDaysPM).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.clRouteStopAM).visibility = View.VISIBLE
            findViewById<ConstraintLayout>(R.id.clRouteStopPM).visibility = View.GONE
        } else if (indexRouteTypeSelected == 1) { //ONLY PM
            findViewById<TextView>(R.id.lblWeekdaysAM).text = "WEEK DAYS"
            findViewById<TextView>(R.id.lblWeekdaysPM).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.clWeekDaysPM).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.clRouteStopAM).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.clRouteStopPM).visibility = View.VISIBLE
        }
    }

    /**
     * Collects one line per missing choice, separated by newlines, and shows them all in one
     * toast; for example, no student and no duration give "- No student selected" and "- No
     * duration option selected" on two lines.
     */
    private fun isCorrectData(): Boolean {
        var errors = ""
        if (indexChildSelected == -1) {
            errors += "- No student selected"
        }
        // The AM day string is checked for every journey type, because single-journey bookings
        // send textDaysAM whichever side is chosen.
        if (textDaysAM == "") {
            if (errors == "") {
                errors += "- No day selected"
            } else {
                errors += "\n- No day selected"
            }
        }
        if (indexRouteTypeSelected == 2 && textDaysPM == "") {
            if (errors == "") {
                errors += "- No day PM selected"
            } else {
                errors += "\n- No day PM selected"
            }
        }
        if (optionDurationSelected == -1) {
            if (errors == "") {
                errors += "- No duration option selected"
            } else {
                errors += "\n- No duration option selected"
            }
        }
        // The AM side is required unless the type is 1, and the PM side unless the type is 0; for
        // type 2 both are required, and a missing route on either side adds one line.
        if ((indexRouteTypeSelected != 1 && indexRouteAMSelected == -1) || (indexRouteTypeSelected != 0 && indexRoutePMSelected == -1)) {
            if (errors == "") {
                errors += "- No route selected"
            } else {
                errors += "\n- No route selected"
            }
        }
        // Same side rule for stops; a route whose stop list is empty leaves its stop index at -1
        // and fails here.
        if ((indexRouteTypeSelected != 1 && indexStopAMSelected == -1) || (indexRouteTypeSelected != 0 && indexStopPMSelected == -1)) {
            if (errors == "") {
                errors += "- No stop selected"
            } else {
                errors += "\n- No stop selected"
            }
        }
        if (errors == "") {
            return true
        } else {
            showFailToast(this, errors)
            return false
        }
    }

    /**
     * Counts the checked AM boxes, plus the PM boxes only when both journeys are chosen; for
     * example, all five AM days and Monday and Tuesday PM give 7, which book sends as
     * journeysPerWeek.
     */
    private fun countDaysSelected(): Int {
        var counter = 0
        if (findViewById<CheckBox>(R.id.chkMondayAM).isChecked) {
            counter++
        }
        if (findViewById<CheckBox>(R.id.chkTuesdayAM).isChecked) {
            counter++
        }
        if (findViewById<CheckBox>(R.id.chkWednesdayAM).isChecked) {
            counter++
        }
        if (findViewById<CheckBox>(R.id.chkThursdayAM).isChecked) {
            counter++
        }
        if (findViewById<CheckBox>(R.id.chkFridayAM).isChecked) {
            counter++
        }
        if (indexRouteTypeSelected == 2) {
            if (findViewById<CheckBox>(R.id.chkMondayPM).isChecked) {
                counter++
            }
            if (findViewById<CheckBox>(R.id.chkTuesdayPM).isChecked) {
                counter++
            }
            if (findViewById<CheckBox>(R.id.chkWednesdayPM).isChecked) {
                counter++
            }
            if (findViewById<CheckBox>(R.id.chkThursdayPM).isChecked) {
                counter++
            }
            if (findViewById<CheckBox>(R.id.chkFridayPM).isChecked) {
                counter++
            }
        }
        return counter
    }


    /**
     * Builds indexed form keys, one entry per journey, plus shared fields, and posts them. It
     * relies on isCorrectData having passed, since each selection index is used directly on its
     * list.
     */
    private fun book() {
        val params: HashMap<String, String> = HashMap()
        // Both journeys make two entries with the same student, date and duration: entry 0 uses
        // the AM route, stop and days, and entry 1 uses the PM ones.
        if (indexRouteTypeSelected == 2) {
            params["bookings[0][idStudent]"] = allChildren[indexChildSelected].idStudent.toString()
            params["bookings[0][period]"] = "day"
            params["bookings[0][date]"] = dateFormatterBD.format(Date())
            params["bookings[0][postcode]"] = ""
            params["bookings[0][idRoute]"] = allRouteAM[indexRouteAMSelected].idRoute.toString()
            params["bookings[0][idStop]"] =
                allRouteAM[indexRouteAMSelected].stops[indexStopAMSelected].idStop.toString()
            params["bookings[0][days]"] = textDaysAM
            params["bookings[0][dateStart]"] = startDateBooking
            params["bookings[0][dateEnd]"] = endDateBooking

            params["bookings[1][idStudent]"] = allChildren[indexChildSelected].idStudent.toString()
            params["bookings[1][period]"] = "day"
            params["bookings[1][date]"] = dateFormatterBD.format(Date())
            params["bookings[1][postcode]"] = ""
            params["bookings[1][idRoute]"] = allRoutePM[indexRoutePMSelected].idRoute.toString()
            params["bookings[1][idStop]"] =
                allRoutePM[indexRoutePMSelected].stops[indexStopPMSelected].idStop.toString()
            params["bookings[1][days]"] = textDaysPM
            params["bookings[1][dateStart]"] = startDateBooking
            params["bookings[1][dateEnd]"] = endDateBooking
        } else {
            // A single journey makes only entry 0; route and stop come from the side the type
            // selects, while the days always come from textDaysAM.
            val idRoute =
                if (indexRouteTypeSelected == 0) allRouteAM[indexRouteAMSelected].idRoute else allRoutePM[indexRoutePMSelected].idRoute
            val idStop =
                if (indexRouteTypeSelected == 0) allRouteAM[indexRouteAMSelected].stops[indexStopAMSelected].idStop else allRoutePM[indexRoutePMSelected].stops[indexStopPMSelected].idStop
            params["bookings[0][idStudent]"] = allChildren[indexChildSelected].idStudent.toString()
            params["bookings[0][period]"] = "day"
            params["bookings[0][date]"] = dateFormatterBD.format(Date())
            params["bookings[0][postcode]"] = ""
            params["bookings[0][idRoute]"] = idRoute.toString()
            params["bookings[0][idStop]"] = idStop.toString()
            params["bookings[0][days]"] = textDaysAM
            params["bookings[0][dateStart]"] = startDateBooking
            params["bookings[0][dateEnd]"] = endDateBooking
        }

        params["campus"] = ""
        // Counts checkbox states at send time rather than reading the stored day strings.
        params["journeysPerWeek"] = countDaysSelected().toString()
        // Formatted with two decimals and a decimal point whatever the locale, e.g. 12.5 becomes
        // "12.50".
        params["priceBookingHD"] = String.format(Locale.US, "%.2f", totalPrice)
        // Sends 1 or 4, the same code that processOptionDuration stores.
        params["durationBooking"] = optionDurationSelected.toString()

        // The button stays disabled while the request runs, and both callbacks enable it again, so
        // one tap sends at most one request at a time.
        findViewById<Button>(R.id.btnBook).isEnabled = false
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        val call: Call<ResponseBody>? = buildApiClient(this)?.postInsertBookingHD(params)
        call?.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(
                call: Call<ResponseBody>,
                response: Response<ResponseBody>
            ) {
                findViewById<Button>(R.id.btnBook).isEnabled = true
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                // Success shows a confirmation popup and a 402 shows a capacity popup, both
                // closing only the popup; any other status shows the connection toast.
                if (response.isSuccessful) {
                    showPopupMessageConfirm(
                        false,
                        "Booking request confirmed",
                        true
                    )
                } else if (response.code() == 402) {
                    showPopupMessageConfirm(
                        false,
                        "Bus capacity is full for some of the days requested and no booking has been made. Please contact the transport department for assistance",
                        false
                    )
                } else {
                    showFailToast(this@BookingBrightonActivity, getString(R.string.connect_error))
                }
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                showFailToast(this@BookingBrightonActivity, getString(R.string.connect_error))
                findViewById<Button>(R.id.btnBook).isEnabled = true
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
            }

        })
    }

    /**
     * Shows a non-cancelable dialog with start and end labels in dd/MM/yyyy. Each label opens a
     * date picker that updates its calendar and label. Assign parses both labels, rejects an end
     * date earlier than the start date, and stores both dates in server format; closing resets the
     * whole duration choice.
     */
    private fun showChooseDates() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_choose_date)
        // Labels are written with this pattern and read back with dateFormatterPretty, which uses
        // the same pattern.
        val format = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
        dialog.findViewById<TextView>(R.id.lblEndDateChangeRouteSbt).text = "End Date:"
        // The listeners update the shared calendars as well as the labels, so later pickers and
        // later dialogs open on the picked day.
        startDate = DatePickerDialog.OnDateSetListener { view, year, month, day ->
            startDayCalendar.set(Calendar.YEAR, year)
            startDayCalendar.set(Calendar.MONTH, month)
            startDayCalendar.set(Calendar.DAY_OF_MONTH, day)
            dialog.findViewById<TextView>(R.id.spnStartDateChooseDatesSbt).text =
                format.format(startDayCalendar.time)
        }
        endDate = DatePickerDialog.OnDateSetListener { view, year, month, day ->
            endDayCalendar.set(Calendar.YEAR, year)
            endDayCalendar.set(Calendar.MONTH, month)
            endDayCalendar.set(Calendar.DAY_OF_MONTH, day)
            dialog.findViewById<TextView>(R.id.spnEndDateChangeRouteSbt).text =
                format.format(endDayCalendar.time)
        }
        // The labels start from the calendars, so Assign can be pressed without opening a picker,
        // and it then books from the stored calendar dates.
        dialog.findViewById<TextView>(R.id.spnStartDateChooseDatesSbt).text =
            format.format(startDayCalendar.time)
        //Start
        dialog.findViewById<TextView>(R.id.spnStartDateChooseDatesSbt).setOnClickListener {
            val datePicker: DatePickerDialog =
                DatePickerDialog(
                    this@BookingBrightonActivity, R.style.AppThemeDatePicker, startDate,
                    startDayCalendar.get(Calendar.YEAR), startDayCalendar.get(
                        Calendar.MONTH
                    ),
                    startDayCalendar.get(Calendar.DAY_OF_MONTH)
                )
            // The minimum date is today, so a start moved later can be moved back again.
            datePicker.datePicker.setMinDate(System.currentTimeMillis())
            datePicker.show()
        }
        //End
        dialog.findViewById<TextView>(R.id.spnEndDateChangeRouteSbt).setOnClickListener {
            val datePicker: DatePickerDialog =
                DatePickerDialog(
                    this@BookingBrightonActivity, R.style.AppThemeDatePicker, endDate,
                    endDayCalendar.get(Calendar.YEAR), endDayCalendar.get(
                        Calendar.MONTH
                    ),
                    endDayCalendar.get(Calendar.DAY_OF_MONTH)
                )
            // The end picker cannot go earlier than the end date the calendar currently holds.
            datePicker.datePicker.setMinDate(endDayCalendar.timeInMillis)
            datePicker.show()
        }
        dialog.findViewById<TextView>(R.id.spnEndDateChangeRouteSbt).text =
            format.format(endDayCalendar.time)

        // Checks that the end date is not earlier than the start date; equal dates pass, and on
        // failure the dialog stays open with the dates unchanged.
        dialog.findViewById<Button>(R.id.btnAssign).setOnClickListener {
            if (dateFormatterPretty.parse(
                    dialog.findViewById<TextView>(R.id.spnEndDateChangeRouteSbt).text.toString()
                ).before(
                    dateFormatterPretty.parse(
                        dialog.findViewById<TextView>(R.id.spnStartDateChooseDatesSbt).text.toString()
                    )
                )
            ) {
                showFailToast(this@BookingBrightonActivity, getString(R.string.end_date_cannot_earlier_start_date))
                return@setOnClickListener
            }
            // Each label is converted from dd/MM/yyyy to yyyy-MM-dd, so 05/09/2024 in a label
            // would be stored as 2024-09-05.
            startDateBooking = dateFormatterBD.format(
                dateFormatterPretty.parse(
                    dialog.findViewById<TextView>(R.id.spnStartDateChooseDatesSbt).text.toString()
                )
            )
            endDateBooking = dateFormatterBD.format(
                dateFormatterPretty.parse(
                    dialog.findViewById<TextView>(R.id.spnEndDateChangeRouteSbt).text.toString()
                )
            )
            // The summary under the duration options shows both dates in display form and stays
            // visible until resetOptionDuration hides it.
            findViewById<TextView>(R.id.lblDurationInfo).text =
                String.format("From %s to %s", dialog.findViewById<TextView>(R.id.spnStartDateChooseDatesSbt).text.toString(),dialog.findViewById<TextView>(R.id.spnEndDateChangeRouteSbt).text.toString())
            findViewById<TextView>(R.id.lblDurationInfo).visibility=View.VISIBLE
            dialog.dismiss()
        }

        // Closing without Assign clears the option, so the Select Dates box does not stay checked
        // with no dates behind it.
        dialog.findViewById<ImageView>(R.id.imgClosePopup).setOnClickListener {
            resetOptionDuration()
            dialog.dismiss()
        }
        // Back and outside taps cannot dismiss it, so the dialog ends only through Assign or the
        // close icon.
        dialog.setCancelable(false)
        val layoutParams = dialog.window!!.attributes
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()
    }

    /**
     * Shows msg in a popup with a success or failure icon chosen by isOK. When isNeededLogin is
     * true the OK button closes the activity; otherwise both buttons only dismiss the popup, and
     * the form stays as it was.
     */
    private fun showPopupMessageConfirm(isNeededLogin: Boolean, msg: String, isOK: Boolean) {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_message_booking)
        // These two views are looked up through a different R class than the other views in this
        // dialog.
        val btnClose: ImageView = dialog.findViewById(com.obvaria.sbt_integration.brighton.R.id.imgClose)
        val imgStatus: ImageView = dialog.findViewById(R.id.imgStatus)
        val lblText: TextView = dialog.findViewById(R.id.lblText)
        val btnOk: Button = dialog.findViewById(com.obvaria.sbt_integration.brighton.R.id.btnOk)
        lblText.text = msg
        if (isOK) {
            imgStatus.setImageDrawable(getDrawable(R.drawable.icon_check_success))
        } else {
            imgStatus.setImageDrawable(getDrawable(R.drawable.icon_error_fail))
        }
        btnOk.setOnClickListener {
            if (isNeededLogin) finish() else dialog.dismiss()
        }
        btnClose.setOnClickListener {
            dialog.dismiss()
        }
        dialog.show()
        // Width and height are applied after show so they override the size set from the layout,
        // giving a full-width popup with a transparent background.
        val layoutParams = dialog.window!!.attributes
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT
        dialog.window!!.attributes = layoutParams
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }
}
