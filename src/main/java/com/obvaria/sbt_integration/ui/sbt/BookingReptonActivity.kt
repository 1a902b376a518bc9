/*
 * Booking screen for school transport. It loads the user's students, then all routes with their
 * stops and per-stop prices, and lets the user pick a direction (inbound, outbound or both),
 * weekdays, a route and stop for each direction, and a date range. It shows a running price and
 * posts the booking as form fields. Every selection change goes through calculateAndShowPrice,
 * which prices only once every needed index and the date range are set; calculatePrice then counts
 * the chosen weekdays in the range, leaving out the listed holiday dates. The activity's fields
 * hold all selection state shared by the listeners, the price routine and book(), and loading is
 * chained: students first, then routes, whose spinners fill the stop spinners on selection.
 */
package com.obvaria.sbt_integration.ui.sbt

import android.app.DatePickerDialog
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.sbt.model.RoutePrice
import com.obvaria.sbt_integration.ui.sbt.model.StopPrice
import com.obvaria.sbt_integration.ui.sbt.model.StudentSimple
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.showFailToast
import com.obvaria.sbt_integration.utils.userLogged

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.Locale

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The three holiday arrays are compared as yyyy-MM-dd strings against each day of the chosen
 * range, so their entries must keep exactly that form to be left out of the price.
 */
class BookingReptonActivity : AppCompatActivity() {

    // 10/17/22, 10/18/22, 10/19/22, 10/20/22, 10/21/22, 10/24/22, 10/25/22, 10/26/22, 10/27/22, 10/28/22
    private val HOLIDAYS_TERM1 = arrayOf("2022-10-17","2022-10-18","2022-10-19","2022-10-20","2022-10-21","2022-10-24","2022-10-25","2022-10-26","2022-10-27","2022-10-28")

    // 2/13/23, 2/14/23, 2/15/23, 2/16/23, 2/17/23
    private val HOLIDAYS_TERM2 = arrayOf("2023-02-13","2023-02-14","2023-02-15","2023-02-16","2023-02-17")

    // 5/01/23, 5/29/23, 5/30/23, 5/31/23, 6/01/23, 6/02/23
    private val HOLIDAYS_TERM3 = arrayOf("2023-05-01","2023-05-29","2023-05-30","2023-05-31","2023-06-01","2023-06-02")

    /**
     * Written only by calculatePrice and read by book() as priceBookingHD; calculateAndShowPrice
     * returns early without touching it, so it holds the last price actually computed.
     */
    var totalPrice = 0.00

    /**
     * Storage and request format: the booking start and end strings, the booking date and the
     * holiday comparisons all go through this pattern.
     */
    var dateFormatterBD = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    /**
     * Reads back the dd/MM/yyyy text shown in the date dialog when Assign is pressed; its pattern
     * must match the one showChooseDates uses to write that text.
     */
    var dateFormatterPretty = SimpleDateFormat("dd/MM/yyyy")
    /**
     * Full English weekday name; calculatePrice lowercases it so it matches the entries of
     * textDaysAM and textDaysPM, such as "monday".
     */
    var dateFormatterDayOfWeek = SimpleDateFormat("EEEE", Locale.ENGLISH)

    // Child
    var allChildren = ArrayList<StudentSimple>()
    /**
     * Position in allChildren chosen in the child spinner; it stays -1 until the spinner reports a
     * selection, and isCorrectData rejects -1.
     */
    var indexChildSelected = -1

    // Week Days AM
    var textDaysAM = "monday,tuesday,wednesday,thursday,friday,saturday"

    // Week Days PM
    var textDaysPM = "monday,tuesday,wednesday,thursday,friday,saturday"

    // Option Duration
    var optionDurationSelected = -1
    /**
     * Date range in yyyy-MM-dd, empty until Assign is pressed in the date dialog and emptied again
     * by resetOptionDuration.
     */
    var startDateBooking = ""
    var endDateBooking = ""

    // Route Type
    var allRouteType = arrayOf("Inbound (AM)", "Outbound (PM)", "Both (AM & PM)")
    /**
     * Index into allRouteType: 0 inbound, 1 outbound, 2 both. Pricing, validation, view visibility
     * and the booking request all branch on these three values.
     */
    var indexRouteTypeSelected = -1

    // Route AM
    var allRouteAM = ArrayList<RoutePrice>()
    /**
     * Index into allRouteAM and, below it, into that route's stops list; both stay -1 until routes
     * load and the route spinner reports a choice.
     */
    var indexRouteAMSelected = -1
    var indexStopAMSelected = -1

    // Route PM
    var allRoutePM = ArrayList<RoutePrice>()
    /**
     * Same pair as the AM one, indexing allRoutePM and the chosen PM route's stops.
     */
    var indexRoutePMSelected = -1
    var indexStopPMSelected = -1

    // Lists spinners
    val namesRouteAM = ArrayList<String>()
    /**
     * These name lists back the spinner adapters directly, so the code refills them in place and
     * calls notifyDataSetChanged instead of building new adapters.
     */
    val namesStopAM = ArrayList<String>()
    val namesRoutePM = ArrayList<String>()
    val namesStopPM = ArrayList<String>()

    // Date pickers choose dates
    lateinit var startDate: DatePickerDialog.OnDateSetListener
    /**
     * Rebuilt on each showChooseDates call so each listener writes into the text views of the
     * dialog currently open.
     */
    lateinit var endDate: DatePickerDialog.OnDateSetListener
    /**
     * Kept as fields so the last picked dates survive closing and reopening the date dialog; both
     * start at the current time.
     */
    var startDayCalendar = Calendar.getInstance()
    var endDayCalendar = Calendar.getInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_booking_repton)

        // Listeners are attached before the route type spinner is set up, so the day checkboxes
        // already reprice when the first selection arrives.
        click()

        // For a student account the child spinner is locked and relabelled, but the student list
        // is still fetched below and fills the spinner.
        if (userLogged?.permission == "student") {
            findViewById<TextView>(R.id.lblSelectChild).text = "YOUR NAME"
            findViewById<ImageView>(R.id.imgSpinnerChild).visibility = View.INVISIBLE
            findViewById<Spinner>(R.id.spnChild).isEnabled = false
        }

        setupSpnRouteType()
        // Starts in "Both" mode; the spinner's selection callback then sets indexRouteTypeSelected
        // to 2, shows both AM and PM sections and tries to price.
        findViewById<Spinner>(R.id.spnRouteType).setSelection(2)

        // Starts the load chain: the student list first, then routes and stops from inside its
        // success callback.
        getChildren()
    }

    /**
     * Each day checkbox rebuilds its direction's day string and reprices; the listener arguments
     * are ignored because the processTextDays methods reread all six boxes of that row.
     */
    private fun click() {
        findViewById<ImageView>(R.id.imgClose).setOnClickListener {
            finish()
        }
        findViewById<Button>(R.id.btnBook).setOnClickListener {
            // The booking is sent only when isCorrectData finds nothing missing; otherwise that
            // method shows the list of problems and nothing is posted.
            if (isCorrectData()) {
                book()
            }
        }
        // Days AM
        findViewById<CheckBox>(R.id.chkMondayAM).setOnCheckedChangeListener { _, _ ->
            processTextDaysAM()
            calculateAndShowPrice()
        }
        findViewById<CheckBox>(R.id.chkTuesdayAM).setOnCheckedChangeListener { _, _ ->
            processTextDaysAM()
            calculateAndShowPrice()
        }
        findViewById<CheckBox>(R.id.chkWednesdayAM).setOnCheckedChangeListener { _, _ ->
            processTextDaysAM()
            calculateAndShowPrice()
        }
        findViewById<CheckBox>(R.id.chkThursdayAM).setOnCheckedChangeListener { _, _ ->
            processTextDaysAM()
            calculateAndShowPrice()
        }
        findViewById<CheckBox>(R.id.chkFridayAM).setOnCheckedChangeListener { _, _ ->
            processTextDaysAM()
            calculateAndShowPrice()
        }
        findViewById<CheckBox>(R.id.chkSaturdayAM).setOnCheckedChangeListener { _, _ ->
            processTextDaysAM()
            calculateAndShowPrice()
        }
        // Days PM
        findViewById<CheckBox>(R.id.chkMondayPM).setOnCheckedChangeListener { _, _ ->
            processTextDaysPM()
            calculateAndShowPrice()
        }
        findViewById<CheckBox>(R.id.chkTuesdayPM).setOnCheckedChangeListener { _, _ ->
            processTextDaysPM()
            calculateAndShowPrice()
        }
        findViewById<CheckBox>(R.id.chkWednesdayPM).setOnCheckedChangeListener { _, _ ->
            processTextDaysPM()
            calculateAndShowPrice()
        }
        findViewById<CheckBox>(R.id.chkThursdayPM).setOnCheckedChangeListener { _, _ ->
            processTextDaysPM()
            calculateAndShowPrice()
        }
        findViewById<CheckBox>(R.id.chkFridayPM).setOnCheckedChangeListener { _, _ ->
            processTextDaysPM()
            calculateAndShowPrice()
        }
        findViewById<CheckBox>(R.id.chkSaturdayPM).setOnCheckedChangeListener { _, _ ->
            processTextDaysPM()
            calculateAndShowPrice()
        }
        // Duration
        findViewById<CheckBox>(R.id.chSelectDates).setOnClickListener {
            // A click on the date-range box always opens the date dialog, whatever checked state
            // the click left it in.
            processOptionDuration()
        }
    }

    /**
     * On a successful response the body replaces allChildren; a non-successful response does
     * nothing further, so neither students nor routes get loaded.
     */
    private fun getChildren() {
        buildApiClient(this)?.getStudentsSimple()?.enqueue(object : Callback<ArrayList<StudentSimple>> {
            override fun onResponse(call: Call<ArrayList<StudentSimple>>,response: Response<ArrayList<StudentSimple>>) {
                if (response.isSuccessful) {
                    allChildren = response.body()!!
                    setupSpnChilds()
                    // Routes are fetched only after the student list arrives, so the route and
                    // stop spinners stay empty until then.
                    prepareRouteStopPickers()
                }
            }
            override fun onFailure(call: Call<ArrayList<StudentSimple>>, t: Throwable) {
                showFailToast(this@BookingReptonActivity, getString(R.string.connect_error))
            }
        })
    }

    /* Setup Pickers */

    private fun setupSpnChilds() {
        // Spinner rows are the names in allChildren order, so a spinner position is also an index
        // into allChildren.
        val names = ArrayList<String>()
        for (child in allChildren) { names.add(child.name) }
        val adapterStudents = ArrayAdapter(this,R.layout.item_spinner,R.id.lblTextSpinner,names)
        adapterStudents.setDropDownViewResource(R.layout.item_spinner)
        findViewById<Spinner>(R.id.spnChild).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapter: AdapterView<*>,v: View?, p: Int, l: Long) { indexChildSelected = p }
            override fun onNothingSelected(parent: AdapterView<*>?) { }
        }
        findViewById<Spinner>(R.id.spnChild).adapter = adapterStudents
    }

    /**
     * Spinner rows follow allRouteType by position; choosing one switches which sections are
     * visible and reprices.
     */
    private fun setupSpnRouteType() {
        val names = ArrayList<String>()
        for (name in allRouteType) { names.add(name) }
        val adapterRouteType = ArrayAdapter(this,R.layout.item_spinner,R.id.lblTextSpinner,names)
        adapterRouteType.setDropDownViewResource(R.layout.item_spinner)
        findViewById<Spinner>(R.id.spnRouteType).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapter: AdapterView<*>, v: View?, p: Int, l: Long) {
                indexRouteTypeSelected = p
                compressUncompressViews()
                calculateAndShowPrice()
            }
            override fun onNothingSelected(parent: AdapterView<*>?) { }
        }
        findViewById<Spinner>(R.id.spnRouteType).adapter = adapterRouteType
    }

    private fun prepareRouteStopPickers() {
        // ctx holds the activity for the network callback below, where this refers to the Callback
        // object.
        val ctx = this

        // The stop adapters are created before the route spinners because the route listeners
        // refill and notify them.
        val adapterStopAM = ArrayAdapter(this,R.layout.item_spinner,R.id.lblTextSpinner,namesStopAM)
        adapterStopAM.setDropDownViewResource(R.layout.item_spinner)
        findViewById<Spinner>(R.id.spnStopAM).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapter: AdapterView<*>, v: View?, p: Int, l: Long) {
                indexStopAMSelected = p
                calculateAndShowPrice()
            }
            override fun onNothingSelected(parent: AdapterView<*>?) { }
        }
        findViewById<Spinner>(R.id.spnStopAM).adapter = adapterStopAM

        val adapterStopPM = ArrayAdapter(this,R.layout.item_spinner,R.id.lblTextSpinner,namesStopPM)
        adapterStopPM.setDropDownViewResource(R.layout.item_spinner)
        findViewById<Spinner>(R.id.spnStopPM).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapter: AdapterView<*>, v: View?, p: Int, l: Long) {
                indexStopPMSelected = p
                calculateAndShowPrice()
            }
            override fun onNothingSelected(parent: AdapterView<*>?) { }
        }
        findViewById<Spinner>(R.id.spnStopPM).adapter = adapterStopPM

        val adapterRouteAM = ArrayAdapter(this,R.layout.item_spinner,R.id.lblTextSpinner,namesRouteAM)
        adapterRouteAM.setDropDownViewResource(R.layout.item_spinner)
        findViewById<Spinner>(R.id.spnRouteAM).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapter: AdapterView<*>, v: View?, p: Int, l: Long) {
                indexRouteAMSelected = p
                // Refills the stop names from the newly chosen route's stops in their given order,
                // so a stop spinner position is also an index into that route's stops; a route
                // with three stops gives three rows.
                namesStopAM.clear()
                for (stop in allRouteAM[indexRouteAMSelected].stops) { namesStopAM.add(stop.stop) }
                // Choosing a route always moves the stop back to the route's first stop, or to none
                // when the route has no stops.
                indexStopAMSelected = if (namesStopAM.isEmpty()) -1 else 0
                adapterStopAM.notifyDataSetChanged()
                // Keeps the stop spinner's shown item in step with the reset indexStopAMSelected.
                findViewById<Spinner>(R.id.spnStopAM).setSelection(indexStopAMSelected)
                calculateAndShowPrice()
            }
            override fun onNothingSelected(parent: AdapterView<*>?) { }
        }
        findViewById<Spinner>(R.id.spnRouteAM).adapter = adapterRouteAM

        val adapterRoutePM = ArrayAdapter(this,R.layout.item_spinner,R.id.lblTextSpinner,namesRoutePM)
        adapterRoutePM.setDropDownViewResource(R.layout.item_spinner)
        findViewById<Spinner>(R.id.spnRoutePM).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapter: AdapterView<*>, v: View?, p: Int, l: Long) {
                indexRoutePMSelected = p
                namesStopPM.clear()
                // Same refill as the AM branch: the rows follow
                // allRoutePM[indexRoutePMSelected].stops and the stop resets to the first one, or
                // to -1 when the route has none.
                for (stop in allRoutePM[indexRoutePMSelected].stops) { namesStopPM.add(stop.stop) }
                indexStopPMSelected = if (namesStopPM.isEmpty()) -1 else 0
                adapterStopPM.notifyDataSetChanged()
                findViewById<Spinner>(R.id.spnStopPM).setSelection(indexStopPMSelected)
                calculateAndShowPrice()
            }
            override fun onNothingSelected(parent: AdapterView<*>?) { }
        }
        findViewById<Spinner>(R.id.spnRoutePM).adapter = adapterRoutePM

        // Get All Routes And Stops

        buildApiClient(this)?.getAllRoutesAndStops(-1)?.enqueue(object: Callback<ArrayList<RoutePrice>> {
            override fun onResponse(call: Call<ArrayList<RoutePrice>>,response: Response<ArrayList<RoutePrice>>) {
                if (response.isSuccessful) {
                    val allRoutesAnsStops = response.body()!!
                    // An empty route list keeps whatever routes and names were loaded before.
                    if (allRoutesAnsStops.isNotEmpty()) {
                        allRouteAM.clear()
                        allRoutePM.clear()
                        for (routeFull in allRoutesAnsStops) {
                            // Routes are split by type: 1 goes to the AM list, 2 to the PM list,
                            // and null or any other value is dropped.
                            if (routeFull.type != null && routeFull.type == 1) allRouteAM.add(routeFull)
                            else if (routeFull.type != null && routeFull.type == 2) allRoutePM.add(routeFull)
                        }
                        namesRouteAM.clear()
                        namesRoutePM.clear()
                        // Route indexes start at 0 to match the first row the spinners will show
                        // once the name lists are filled.
                        indexRouteAMSelected = 0
                        indexRoutePMSelected = 0
                        for (route in allRouteAM) { namesRouteAM.add(route.route) }
                        for (route in allRoutePM) { namesRoutePM.add(route.route) }
                        // After the notify calls the spinners show the routes; once a route is
                        // selected its listener fills the matching stop list and sets the stop
                        // index.
                        adapterRouteAM.notifyDataSetChanged()
                        adapterRoutePM.notifyDataSetChanged()
                    }
                }
            }
            override fun onFailure(call: Call<ArrayList<RoutePrice>>, t: Throwable) {
                showFailToast(ctx, getString(R.string.connect_error))
            }
        })
    }

    /**
     * resetOptionDuration unchecks the box, so the toggle below always leaves it checked while the
     * dialog is open. The value 4 is what book() sends as durationBooking.
     */
    private fun processOptionDuration() {
        resetOptionDuration()

        optionDurationSelected = 4
        findViewById<CheckBox>(R.id.chSelectDates).isChecked = !findViewById<CheckBox>(R.id.chSelectDates).isChecked
        showChooseDates()
    }

    /**
     * Returns the duration to its unset state; calculateAndShowPrice and isCorrectData both treat
     * optionDurationSelected == -1 as no range chosen.
     */
    private fun resetOptionDuration() {
        findViewById<CheckBox>(R.id.chSelectDates).isChecked = false
        startDateBooking = ""
        endDateBooking = ""
        findViewById<TextView>(R.id.lblDurationInfo).visibility = View.INVISIBLE
        optionDurationSelected = -1
    }

    /**
     * Builds a comma-separated list of the checked AM boxes in fixed Monday-to-Saturday order,
     * e.g. Monday and Thursday checked gives "monday,thursday" and none gives "". Before any box
     * changes, textDaysAM holds all six days. In the one-direction modes this AM row is the only
     * day row shown, so its days apply to outbound bookings too.
     */
    private fun processTextDaysAM() {
        var textDays = ""

        if (findViewById<CheckBox>(R.id.chkMondayAM).isChecked) if(textDays == "") textDays = "monday" else textDays = "$textDays,monday"
        if (findViewById<CheckBox>(R.id.chkTuesdayAM).isChecked) if(textDays == "") textDays = "tuesday" else textDays = "$textDays,tuesday"
        if (findViewById<CheckBox>(R.id.chkWednesdayAM).isChecked) if(textDays == "") textDays = "wednesday" else textDays = "$textDays,wednesday"
        if (findViewById<CheckBox>(R.id.chkThursdayAM).isChecked) if(textDays == "") textDays = "thursday" else textDays = "$textDays,thursday"
        if (findViewById<CheckBox>(R.id.chkFridayAM).isChecked) if(textDays == "") textDays = "friday" else textDays = "$textDays,friday"
        if (findViewById<CheckBox>(R.id.chkSaturdayAM).isChecked) if(textDays == "") textDays = "saturday" else textDays = "$textDays,saturday"

        textDaysAM = textDays
    }

    /**
     * Same build for the PM boxes; its result is read only when both directions are booked.
     */
    private fun processTextDaysPM() {
        var textDays = ""

        if (findViewById<CheckBox>(R.id.chkMondayPM).isChecked) if(textDays == "") textDays = "monday" else textDays = "$textDays,monday"
        if (findViewById<CheckBox>(R.id.chkTuesdayPM).isChecked) if(textDays == "") textDays = "tuesday" else textDays = "$textDays,tuesday"
        if (findViewById<CheckBox>(R.id.chkWednesdayPM).isChecked) if(textDays == "") textDays = "wednesday" else textDays = "$textDays,wednesday"
        if (findViewById<CheckBox>(R.id.chkThursdayPM).isChecked) if(textDays == "") textDays = "thursday" else textDays = "$textDays,thursday"
        if (findViewById<CheckBox>(R.id.chkFridayPM).isChecked) if(textDays == "") textDays = "friday" else textDays = "$textDays,friday"
        if (findViewById<CheckBox>(R.id.chkSaturdayPM).isChecked) if(textDays == "") textDays = "saturday" else textDays = "$textDays,saturday"

        textDaysPM = textDays
    }

    /**
     * Both (2) shows the AM and PM day rows and both route/stop blocks. Inbound (0) and outbound
     * (1) show a single day row labelled "WEEK DAYS" and only their own route/stop block. Any
     * other index leaves the views unchanged.
     */
    private fun compressUncompressViews() {
        if (indexRouteTypeSelected == 2) {
            findViewById<TextView>(R.id.lblWeekdaysAM).text = "WEEK DAYS AM"
            findViewById<TextView>(R.id.lblWeekdaysPM).visibility = View.VISIBLE
            findViewById<ConstraintLayout>(R.id.clWeekDaysPM).visibility = View.VISIBLE
            findViewById<ConstraintLayout>(R.id.clRouteStopAM).visibility = View.VISIBLE
            findViewById<ConstraintLayout>(R.id.clRouteStopPM).visibility = View.VISIBLE
        } else if (indexRouteTypeSelected == 0) {
            findViewById<TextView>(R.id.lblWeekdaysAM).text = "WEEK DAYS"
            findViewById<TextView>(R.id.lblWeekdaysPM).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.clWeekDaysPM).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.clRouteStopAM).visibility = View.VISIBLE
            findViewById<ConstraintLayout>(R.id.clRouteStopPM).visibility = View.GONE
        } else if (indexRouteTypeSelected == 1) {
            findViewById<TextView>(R.id.lblWeekdaysAM).text = "WEEK DAYS"
            findViewById<TextView>(R.id.lblWeekdaysPM).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.clWeekDaysPM).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.clRouteStopAM).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.clRouteStopPM).visibility = View.VISIBLE
        }
    }

    private fun calculateAndShowPrice() {
        // The total is hidden first, so any early return below leaves no stale total on screen.
        findViewById<TextView>(R.id.lblTotal).visibility = View.GONE

        // Early returns cover missing PM days in both mode, missing AM-row days in any mode, and
        // an unset date range.
        if (indexRouteTypeSelected == 2 && textDaysPM == "") { return }
        if (textDaysAM == "") { return }
        // The indexes of the booked directions must be set, which happens once routes load and a
        // route selection fires.
        if ((indexRouteTypeSelected != 1 && (indexRouteAMSelected == -1 || indexStopAMSelected == -1)) || (indexRouteTypeSelected != 0 && (indexRoutePMSelected == -1 || indexStopPMSelected == -1))) { return }
        if (optionDurationSelected == -1) { return }

        // The direction not booked gets 0.0, e.g. inbound only prices from the chosen AM stop.
        val priceAM = if (indexRouteTypeSelected != 1) allRouteAM[indexRouteAMSelected].stops[indexStopAMSelected].price else 0.0
        val pricePM = if (indexRouteTypeSelected != 0) allRoutePM[indexRoutePMSelected].stops[indexStopPMSelected].price else 0.0

        calculatePrice(priceAM,pricePM)
    }

    /**
     * Gathers one line per missing input and shows them together in a single toast, e.g. no
     * student and no range gives "- No student selected" and "- No duration option selected" on
     * two lines.
     */
    private fun isCorrectData(): Boolean {
        var error = ""

        if (indexChildSelected == -1) {
            if (error == "") { error = "- No student selected" } else { error = "$error\n- No student selected" }
        }
        if (textDaysAM == "") {
            if (error == "") { error = "- No day selected" }
            else { error = "$error\n- No day selected" }
        }
        if (indexRouteTypeSelected == 2 && textDaysPM == "") {
            if (error == "") { error = "- No day PM selected" }
            else { error = "$error\n- No day PM selected" }
        }
        if (optionDurationSelected == -1) {
            if (error == "") { error = "- No duration option selected" }
            else { error = "$error\n- No duration option selected" }
        }
        if (indexRouteAMSelected == -1 || indexRoutePMSelected == -1) {
            if (error == "") { error = "- No route selected" }
            else { error = "$error\n- No route selected" }
        }
        // The stop check covers only the booked directions: AM unless outbound only, PM unless
        // inbound only.
        if ((indexRouteTypeSelected != 1 && indexStopAMSelected == -1) || (indexRouteTypeSelected != 0 && indexStopPMSelected == -1)) {
            if (error == "") { error = "- No stop selected" }
            else { error = "$error\n- No stop selected" }
        }

        return if (error == "") {
            true
        } else {
            showFailToast(this, error)
            false
        }
    }

    /**
     * Counts the checked AM boxes in every mode and the PM boxes only in both mode, e.g. three AM
     * and two PM days in both mode gives 5, which book() sends as journeysPerWeek.
     */
    private fun countDaysSelected(): Int {
        var itemsSelected = 0

        if (findViewById<CheckBox>(R.id.chkMondayAM).isChecked) itemsSelected++
        if (findViewById<CheckBox>(R.id.chkTuesdayAM).isChecked) itemsSelected++
        if (findViewById<CheckBox>(R.id.chkWednesdayAM).isChecked) itemsSelected++
        if (findViewById<CheckBox>(R.id.chkThursdayAM).isChecked) itemsSelected++
        if (findViewById<CheckBox>(R.id.chkFridayAM).isChecked) itemsSelected++
        if (findViewById<CheckBox>(R.id.chkSaturdayAM).isChecked) itemsSelected++

        if (indexRouteTypeSelected == 2) {
            if (findViewById<CheckBox>(R.id.chkMondayPM).isChecked) itemsSelected++
            if (findViewById<CheckBox>(R.id.chkTuesdayPM).isChecked) itemsSelected++
            if (findViewById<CheckBox>(R.id.chkWednesdayPM).isChecked) itemsSelected++
            if (findViewById<CheckBox>(R.id.chkThursdayPM).isChecked) itemsSelected++
            if (findViewById<CheckBox>(R.id.chkFridayPM).isChecked) itemsSelected++
            if (findViewById<CheckBox>(R.id.chkSaturdayPM).isChecked) itemsSelected++
        }

        return itemsSelected
    }

    /**
     * Sends the booking as flat form keys of the form bookings[i][field]. Both mode sends two
     * entries, index 0 for AM and index 1 for PM, sharing the student and date range; a single
     * direction sends one entry at index 0. The selected indexes are used directly, so this runs
     * only after isCorrectData has passed.
     */
    private fun book() {
        val keyValues = HashMap<String, String>()

        if (indexRouteTypeSelected == 2) { // Both

            //  Booking
            keyValues["bookings[0][idStudent]"] = allChildren[indexChildSelected].idStudent.toString()
            keyValues["bookings[0][period]"] = "day"
            // Today's date in yyyy-MM-dd, separate from the range start and end sent below.
            keyValues["bookings[0][date]"] = dateFormatterBD.format(Date())
            keyValues["bookings[0][postcode]"] = ""
            keyValues["bookings[0][idRoute]"] = allRouteAM[indexRouteAMSelected].idRoute.toString()
            keyValues["bookings[0][idStop]"] = allRouteAM[indexRouteAMSelected].stops[indexStopAMSelected].idStop.toString()
            keyValues["bookings[0][days]"] = textDaysAM
            keyValues["bookings[0][dateStart]"] = startDateBooking
            keyValues["bookings[0][dateEnd]"] = endDateBooking

            keyValues["bookings[1][idStudent]"] = allChildren[indexChildSelected].idStudent.toString()
            keyValues["bookings[1][period]"] = "day"
            keyValues["bookings[1][date]"] = dateFormatterBD.format(Date())
            keyValues["bookings[1][postcode]"] = ""
            keyValues["bookings[1][idRoute]"] = allRoutePM[indexRoutePMSelected].idRoute.toString()
            keyValues["bookings[1][idStop]"] = allRoutePM[indexRoutePMSelected].stops[indexStopPMSelected].idStop.toString()
            keyValues["bookings[1][days]"] = textDaysPM
            keyValues["bookings[1][dateStart]"] = startDateBooking
            keyValues["bookings[1][dateEnd]"] = endDateBooking

        } else { // Inbound || Outbound

            // In a single direction the route and stop come from that direction's list, while the
            // days always come from textDaysAM, the only day row shown in that mode.
            val idRoute = if (indexRouteTypeSelected == 0) allRouteAM[indexRouteAMSelected].idRoute else allRoutePM[indexRoutePMSelected].idRoute
            val idStop = if (indexRouteTypeSelected == 0) allRouteAM[indexRouteAMSelected].stops[indexStopAMSelected].idStop else allRoutePM[indexRoutePMSelected].stops[indexStopPMSelected].idStop

            //  Booking
            keyValues["bookings[0][idStudent]"] = allChildren[indexChildSelected].idStudent.toString()
            keyValues["bookings[0][period]"] = "day"
            keyValues["bookings[0][date]"] = dateFormatterBD.format(Date())
            keyValues["bookings[0][postcode]"] = ""
            keyValues["bookings[0][idRoute]"] = idRoute.toString()
            keyValues["bookings[0][idStop]"] = idStop.toString()
            keyValues["bookings[0][days]"] = textDaysAM
            keyValues["bookings[0][dateStart]"] = startDateBooking
            keyValues["bookings[0][dateEnd]"] = endDateBooking
        }

        keyValues["campus"] = ""
        keyValues["journeysPerWeek"] = countDaysSelected().toString()
        // Locale.US keeps a dot as the decimal separator, e.g. 10.5 is sent as "10.50".
        keyValues["priceBookingHD"] = String.format(Locale.US, "%.2f", totalPrice)
        keyValues["durationBooking"] = optionDurationSelected.toString()

        // Disabled while the request runs so it can't be sent twice; both callbacks enable it
        // again and hide the progress bar.
        findViewById<Button>(R.id.btnBook).isEnabled = false
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE

        buildApiClient(this)?.postInsertBookingHD(keyValues)?.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>,response: Response<ResponseBody>) {
                findViewById<Button>(R.id.btnBook).isEnabled = true
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                if (response.isSuccessful) {
                    showPopupMessageConfirm(false,"Booking request confirmed", true)
                } else if (response.code() == 402) {
                    showPopupMessageConfirm(false,"Bus capacity is full for some of the days requested and no booking has been made. Please contact the transport department for assistance", false)
                } else {
                    showPopupMessageConfirm(false,"The booking request could not be completed and no booking has been made. Please try again", false)
                }
            }
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                showFailToast(this@BookingReptonActivity, getString(R.string.connect_error))
                findViewById<Button>(R.id.btnBook).isEnabled = true
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
            }
        })
    }

    /* Calculate Price */

    fun calculatePrice(priceAM: Double, pricePM: Double) {
        // Splitting "" yields one empty entry that matches no weekday, so a direction with no days
        // counts zero.
        val daysAM = textDaysAM.split(",").toTypedArray()
        val daysPM = textDaysPM.split(",").toTypedArray()

        // Get List Of All Days From start day till the end day
        var startDate = dateFormatterBD.parse(startDateBooking)
        // The range is inclusive: the start is added, then one day at a time until the end is
        // reached. An end equal to or before the start gives only the start day; a Monday start
        // with an end on the Friday of the following week gives 12 days.
        val allDays = ArrayList<Date>()
        allDays.add(startDate)
        while (startDate.compareTo(dateFormatterBD.parse(endDateBooking)) < 0) {
            val calendar = Calendar.getInstance()
            calendar.time = startDate
            calendar.add(Calendar.DATE, 1)
            startDate = calendar.time
            allDays.add(startDate)
        }

        // Check if a day is in HOLIDAYS and remove that date from allDays
        val positionsToDelete = ArrayList<Int>()
        // Holiday positions are collected first and then removed from the highest index down, so
        // the lower indexes stay valid while removing.
        for ((position,fullDate) in allDays.withIndex()) {
            val dayToCheck = dateFormatterBD.format(fullDate)
            if (HOLIDAYS_TERM1.contains(dayToCheck)) positionsToDelete.add(position)
            if (HOLIDAYS_TERM2.contains(dayToCheck)) positionsToDelete.add(position)
            if (HOLIDAYS_TERM3.contains(dayToCheck)) positionsToDelete.add(position)
        }
        // remove undesired dates
        for (index in positionsToDelete.reversed()) {
            allDays.removeAt(index)
        }

        // Count the selected week days in the List allDays
        var daysTotalAM = 0
        var daysTotalPM = 0
        // In outbound mode the AM day list counts toward daysTotalPM, since that mode shows only
        // the AM day row. Sundays never count, because no day list holds "sunday".
        for (fullDate in allDays) {
            val dayOfWeek = dateFormatterDayOfWeek.format(fullDate).lowercase()
            if (indexRouteTypeSelected == 0) { // inbound
                if (daysAM.contains(dayOfWeek)) daysTotalAM++
            } else if (indexRouteTypeSelected == 1) { // outbound
                if (daysAM.contains(dayOfWeek)) daysTotalPM++
            } else if (indexRouteTypeSelected == 2) { // both
                if (daysAM.contains(dayOfWeek)) daysTotalAM++
                if (daysPM.contains(dayOfWeek)) daysTotalPM++
            }
        }

        // Example: both mode with 8 AM days at 2.50 and 6 PM days at 3.00 gives 20.00 + 18.00 =
        // 38.00.
        if (indexRouteTypeSelected == 2) { // inbound and outbound
            totalPrice = (daysTotalAM * priceAM) + (daysTotalPM * pricePM)
        } else if (indexRouteTypeSelected == 0) { // inbound only
            totalPrice = (daysTotalAM * priceAM)
        } else if (indexRouteTypeSelected == 1) { // outbound only
            totalPrice = (daysTotalPM * pricePM)
        }

        // Shows the result with two decimals after a pound sign and makes the total visible again.
        findViewById<TextView>(R.id.lblTotal).text = String.format("Total: £%.2f", totalPrice)
        findViewById<TextView>(R.id.lblTotal).visibility = View.VISIBLE
    }

    /* Choose Dates */

    private fun showChooseDates() {
        // The dialog can't be cancelled (set below), so it closes only through Assign, which
        // stores the range and reprices, or through the close icon, which clears the duration and
        // reprices.
        val dialogDates = Dialog(this)
        dialogDates.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialogDates.setContentView(R.layout.dialog_choose_date)

        // Same pattern as dateFormatterPretty, which reads this text back when Assign is pressed.
        val dateFormatter = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())

        dialogDates.findViewById<TextView>(R.id.lblEndDateChangeRouteSbt).text = "End Date:"

        // Each pick updates the shared calendar field and the dialog text; startDateBooking and
        // endDateBooking change only on Assign.
        startDate = DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
            startDayCalendar.set(Calendar.YEAR, year)
            startDayCalendar.set(Calendar.MONTH, monthOfYear)
            startDayCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
            dialogDates.findViewById<TextView>(R.id.spnStartDateChooseDatesSbt).text = dateFormatter.format(startDayCalendar.time)
        }

        endDate = DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
            endDayCalendar.set(Calendar.YEAR, year)
            endDayCalendar.set(Calendar.MONTH, monthOfYear)
            endDayCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
            dialogDates.findViewById<TextView>(R.id.spnEndDateChangeRouteSbt).text = dateFormatter.format(endDayCalendar.time)
        }

        // Both texts open on the calendars' current values, so reopening shows the previous picks,
        // or today the first time.
        dialogDates.findViewById<TextView>(R.id.spnStartDateChooseDatesSbt).text = dateFormatter.format(startDayCalendar.time)
        dialogDates.findViewById<TextView>(R.id.spnStartDateChooseDatesSbt).setOnClickListener {
            val dialog = DatePickerDialog(this, R.style.AppThemeDatePicker, startDate,
                startDayCalendar.get(Calendar.YEAR), startDayCalendar.get(Calendar.MONTH), startDayCalendar.get(Calendar.DAY_OF_MONTH))
            // The lower bound is today, so a start moved later can be moved back again.
            dialog.datePicker.minDate = System.currentTimeMillis()
            dialog.show()
        }

        dialogDates.findViewById<TextView>(R.id.spnEndDateChangeRouteSbt).setOnClickListener {
            val dialog = DatePickerDialog(this, R.style.AppThemeDatePicker, endDate,
                endDayCalendar.get(Calendar.YEAR), endDayCalendar.get(Calendar.MONTH), endDayCalendar.get(Calendar.DAY_OF_MONTH))
            // The end date cannot move earlier than its previous choice.
            dialog.datePicker.minDate = endDayCalendar.timeInMillis
            dialog.show()
        }

        dialogDates.findViewById<TextView>(R.id.spnEndDateChangeRouteSbt).text = dateFormatter.format(endDayCalendar.time)

        dialogDates.findViewById<Button>(R.id.btnAssign).setOnClickListener {
            // Converts the shown dd/MM/yyyy text into yyyy-MM-dd for storage, pricing and the
            // request, then shows the range on the screen and reprices.
            startDateBooking = dateFormatterBD.format(dateFormatterPretty.parse(dialogDates.findViewById<TextView>(R.id.spnStartDateChooseDatesSbt).text.toString()))
            endDateBooking = dateFormatterBD.format(dateFormatterPretty.parse(dialogDates.findViewById<TextView>(R.id.spnEndDateChangeRouteSbt).text.toString()))
            findViewById<TextView>(R.id.lblDurationInfo).text = String.format("From %s to %s", dialogDates.findViewById<TextView>(R.id.spnStartDateChooseDatesSbt).text.toString(), dialogDates.findViewById<TextView>(R.id.spnEndDateChangeRouteSbt).text.toString())
            findViewById<TextView>(R.id.lblDurationInfo).visibility = View.VISIBLE
            calculateAndShowPrice()
            dialogDates.dismiss()
        }

        dialogDates.findViewById<ImageView>(R.id.imgClosePopup).setOnClickListener {
            // Clearing the duration makes calculateAndShowPrice hide the total and return early.
            resetOptionDuration()
            calculateAndShowPrice()
            dialogDates.dismiss()
        }

        // show popup chooser date
        dialogDates.setCancelable(false)
        // The window goes full width with content height and a transparent background before the
        // dialog is shown.
        val params = dialogDates.window!!.attributes
        params.width = LinearLayout.LayoutParams.MATCH_PARENT
        params.height = LinearLayout.LayoutParams.WRAP_CONTENT
        dialogDates.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT));
        dialogDates.show()
    }

    /* Message Success / Error */

    private fun showPopupMessageConfirm(goToHome: Boolean, text: String, success: Boolean) {
        // Popup for the booking result: success shows the check icon, otherwise the error icon.
        // With goToHome true, OK would finish the activity; otherwise it only closes the popup.
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_message_booking)
        val imgClose = dialog.findViewById<ImageView>(R.id.imgClose)
        val imgStatus = dialog.findViewById<ImageView>(R.id.imgStatus)
        val lblText = dialog.findViewById<TextView>(R.id.lblText)
        val btnOk = dialog.findViewById<Button>(R.id.btnOk)

        lblText.text = text
        if (success) imgStatus.setImageDrawable(getDrawable(R.drawable.icon_check_success))
        else imgStatus.setImageDrawable(getDrawable(R.drawable.icon_error_fail))

        btnOk.setOnClickListener {
            if (goToHome) {
                finish()
            } else {
                dialog.dismiss()
            }
        }

        imgClose.setOnClickListener {
            dialog.dismiss()
        }

        dialog.show()
        // Width and height are set after show and the attributes are written back to the window so
        // the new size applies.
        val params = dialog.window!!.attributes
        params.width = LinearLayout.LayoutParams.MATCH_PARENT
        params.height = LinearLayout.LayoutParams.WRAP_CONTENT
        dialog.window!!.attributes = params
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT));
    }
}
