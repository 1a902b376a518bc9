/*
 * Runs a bus booking screen on which the user picks a student, a direction (AM, PM or both), a
 * route and stop for each direction, a duration (one of three terms or custom dates) and, for
 * custom dates, the weekdays. It then prices the booking, asks the server to check capacity and
 * passes the booking to the payment screen. onCreate wires the listeners and loads the students;
 * only after they arrive does it load the routes, stops and duration options. Every selection
 * handler stores its choice in an index or text field, where -1 or an empty string means unset,
 * and then calls calculateAndShowPrice. That method prices the booking through calculatePrice and
 * the rounding method only once every needed field is set. The book button runs isCorrectData over
 * the same fields before book sends the request.
 */
package com.obvaria.sbt_integration.ui.sbt

import android.app.DatePickerDialog
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.PaymentActivity
import com.obvaria.sbt_integration.ui.sbt.model.OptionDurationBooking
import com.obvaria.sbt_integration.ui.sbt.model.RoutePrice
import com.obvaria.sbt_integration.ui.sbt.model.RoutePriceOptionDuration
import com.obvaria.sbt_integration.ui.sbt.model.StudentSimple
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.showFailToast
import com.obvaria.sbt_integration.utils.userLogged

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import kotlinx.android.synthetic.main.activity_booking_whit.*

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Holds all booking state in mutable fields that the spinner, checkbox and chip listeners share,
 * so the price and the request always read the latest selections.
 */
class BookingWhitActivity : AppCompatActivity() {

    /**
     * These listeners are created anew each time showChooseDates opens its dialog, so they write
     * into the dialog that is currently showing.
     */
    lateinit var startDate: DatePickerDialog.OnDateSetListener
    lateinit var endDate: DatePickerDialog.OnDateSetListener

    ///////////// TERM
    private val START_DATE_TERM1 = "2023-09-06"
    /**
     * Term boundaries are yyyy-MM-dd strings parsed with dateFormatterBD; each start/end pair
     * belongs to the duration option with the same number (1 to 3).
     */
    private val END_DATE_TERM1 = "2023-12-14"

    private val START_DATE_TERM2 = "2024-01-08"
    private val END_DATE_TERM2 = "2024-03-27"

    private val START_DATE_TERM3 = "2024-04-16"
    private val END_DATE_TERM3 = "2024-07-03"

    /**
     * Every date in any of the three holiday arrays is dropped from the priced days, whatever term
     * or custom range is booked.
     */
    private val HOLIDAYS_TERM1 = arrayOf("2023-10-16", "2023-10-17", "2023-10-18", "2023-10-19", "2023-10-20",
                                            "2023-10-23", "2023-10-24", "2023-10-25", "2023-10-26", "2023-10-27")

    private val HOLIDAYS_TERM2 = arrayOf("2024-02-12", "2024-02-13", "2024-02-14", "2024-02-15", "2024-02-16")

    private val HOLIDAYS_TERM3 = arrayOf("2024-05-06", "2024-05-27", "2024-05-28", "2024-05-29", "2024-05-30",
                                            "2024-05-31")

    /**
     * Booking dates, term constants and holidays all use this yyyy-MM-dd format, so strings from
     * each of them can be compared and parsed interchangeably.
     */
    var dateFormatterBD = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    var dateFormatterPretty = SimpleDateFormat("dd/MM/yyyy")
    /**
     * Uses an English locale so the weekday names it produces match the lowercase names stored in
     * textDaysAM and textDaysPM on any device.
     */
    var dateFormatterDayOfWeek = SimpleDateFormat("EEEE", Locale.ENGLISH)

    var allChildren = ArrayList<StudentSimple>()
    var indexChildSelected = -1

    /**
     * Comma-joined lowercase weekday names, with no spaces, that are charged. For single-direction
     * bookings the AM string holds the days for either direction.
     */
    var textDaysAM = "monday,tuesday,wednesday,thursday,friday"
    var textDaysPM = "monday,tuesday,wednesday,thursday,friday"

    /**
     * -1 means no duration chosen, 1 to 3 are the terms and 4 is custom dates. The value also goes
     * into the request as durationBooking.
     */
    var optionDurationSelected = -1
    /**
     * Both hold yyyy-MM-dd strings and are empty until a duration fixes the range.
     */
    var startDateBooking = ""
    var endDateBooking = ""

    var allRouteType = arrayOf("Inbound (AM)", "Outbound (PM)", "Both (AM & PM)")
    var indexRouteTypeSelected = -1 // 0 -> am, 1 -> pm, 2-> Both

    /**
     * Filled from the server response with the routes of type 1, while allRoutePM gets those of
     * type 2.
     */
    var allRouteAM = ArrayList<RoutePrice>()
    var indexRouteAMSelected = -1
    var indexStopAMSelected = -1

    var allRoutePM = ArrayList<RoutePrice>()
    var indexRoutePMSelected = -1
    var indexStopPMSelected = -1

    /**
     * The spinner adapters are built on these exact list objects, so clearing and refilling them
     * and then calling notifyDataSetChanged updates the spinners in place.
     */
    val namesRouteAM = ArrayList<String>()
    val namesStopAM = ArrayList<String>()

    val namesRoutePM = ArrayList<String>()
    val namesStopPM = ArrayList<String>()

    /**
     * Both start at the current moment and keep the last picked dates across reopenings of the
     * date dialog.
     */
    var startDayCalendar = Calendar.getInstance()
    var endDayCalendar = Calendar.getInstance()

    var allOptions = ArrayList<OptionDurationBooking>()

    /**
     * Holds the last computed price. Validation rejects 0.0, and the request and the payment
     * screen both send this value.
     */
    var totalPrice = 0.0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_booking_whit)

        click()

        // Students book for themselves, so the child picker is relabelled and locked instead of
        // offering a choice.
        if(userLogged?.permission == "student"){
            lblSelectChild.text = "YOUR NAME"
            imgSpinnerChild.visibility = View.INVISIBLE
            spnChild.isEnabled = false
        }

        setupSpnRouteType()
        // Starts with "Both (AM & PM)" selected. The spinner listener then sets
        // indexRouteTypeSelected and shows both sets of sections.
        spnRouteType.setSelection(2)

        // The students are loaded first, and their success handler starts the route load.
        getChildren()
    }


    /**
     * Registers every click and check listener. Each weekday checkbox rebuilds the day string for
     * its row before repricing, because the price is counted from those strings and not from the
     * checkboxes.
     */
    private fun click() {
        imgClose.setOnClickListener{
            finish()
        }

        btnBook.setOnClickListener{
            if(isCorrectData()){
                book()
            }
        }

        chkMondayAM.setOnCheckedChangeListener(){ cb, value ->
            processTextDaysAM()
            calculateAndShowPrice()
        }

        chkTuesdayAM.setOnCheckedChangeListener(){ cb, value ->
            processTextDaysAM()
            calculateAndShowPrice()
        }

        chkWednesdayAM.setOnCheckedChangeListener(){ cb, value ->
            processTextDaysAM()
            calculateAndShowPrice()
        }

        chkThursdayAM.setOnCheckedChangeListener(){ cb, value ->
            processTextDaysAM()
            calculateAndShowPrice()
        }

        chkFridayAM.setOnCheckedChangeListener(){ cb, value ->
            processTextDaysAM()
            calculateAndShowPrice()
        }

        ///// PM
        chkMondayPM.setOnCheckedChangeListener(){ cb, value ->
            processTextDaysPM()
            calculateAndShowPrice()
        }

        chkTuesdayPM.setOnCheckedChangeListener(){ cb, value ->
            processTextDaysPM()
            calculateAndShowPrice()
        }

        chkWednesdayPM.setOnCheckedChangeListener(){ cb, value ->
            processTextDaysPM()
            calculateAndShowPrice()
        }

        chkThursdayPM.setOnCheckedChangeListener(){ cb, value ->
            processTextDaysPM()
            calculateAndShowPrice()
        }

        chkFridayPM.setOnCheckedChangeListener(){ cb, value ->
            processTextDaysPM()
            calculateAndShowPrice()
        }

        // Each chip passes its option number, so chip N selects duration option N and the
        // custom-dates chip selects 4.
        chTerm1.setOnClickListener{
            processOptionDuration(1)
        }

        chTerm2.setOnClickListener{
            processOptionDuration(2)
        }

        chTerm3.setOnClickListener{
            processOptionDuration(3)
        }

        chSelectDates.setOnClickListener{
            processOptionDuration(4)
        }

    }

    /**
     * A successful response replaces the student list and then triggers the route and stop load.
     * An unsuccessful HTTP response is ignored silently, and only a transport failure shows a
     * toast.
     */
    private fun getChildren() {
        var call = buildApiClient(this)?.getStudentsSimple()

        call?.enqueue(object : Callback<ArrayList<StudentSimple>>{
            override fun onResponse(
                call: Call<ArrayList<StudentSimple>>,
                response: Response<ArrayList<StudentSimple>>
            ) {
                if(response.isSuccessful){
                    allChildren = response.body()!!
                    setupSpnChilds()
                    prepareRouteStopPickers()
                }
            }

            override fun onFailure(call: Call<ArrayList<StudentSimple>>, t: Throwable) {
                showFailToast(this@BookingWhitActivity, getString(R.string.connect_error))
            }

        })
    }

    /**
     * The spinner positions line up with allChildren, so indexChildSelected can be used directly
     * as an index into that list in book().
     */
    private fun setupSpnChilds() {
        var namesChilds = arrayListOf<String>()

        for (child in allChildren){
            namesChilds.add(child.name)
        }

        var spinnerAdapt = ArrayAdapter(this, R.layout.item_spinner, R.id.lblTextSpinner, namesChilds)
        spinnerAdapt.setDropDownViewResource(R.layout.item_spinner)

        spnChild.onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int,
                                        l: Long) {
                indexChildSelected = position
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }

        spnChild.adapter = spinnerAdapt
    }

    /**
     * Each direction change recalculates which sections are visible and reprices, because the
     * price and the set of required fields both depend on the direction.
     */
    private fun setupSpnRouteType(){
        var namesRoutesType = arrayListOf<String>()

        for (type in allRouteType){
            namesRoutesType.add(type)
        }

        var spinnerAdapt = ArrayAdapter(this, R.layout.item_spinner, R.id.lblTextSpinner, namesRoutesType)
        spinnerAdapt.setDropDownViewResource(R.layout.item_spinner)

        spnRouteType.onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int,
                                        l: Long) {
                indexRouteTypeSelected = position

                compressUncompressViews()
                calculateAndShowPrice()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }

        spnRouteType.adapter = spinnerAdapt
    }

    /**
     * Attaches the four route and stop spinners to the shared name lists first and only then
     * fetches the data. The response handlers can therefore just refill the lists and notify the
     * adapters.
     */
    private fun prepareRouteStopPickers(){


        var spinnerAdapStopAM = ArrayAdapter(this, R.layout.item_spinner, R.id.lblTextSpinner, namesStopAM)
        spinnerAdapStopAM.setDropDownViewResource(R.layout.item_spinner)

        spnStopAM.onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int,
                                        l: Long) {
                indexStopAMSelected = position

                calculateAndShowPrice()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }

        spnStopAM.adapter = spinnerAdapStopAM


        var spinnerAdapStopPM = ArrayAdapter(this, R.layout.item_spinner, R.id.lblTextSpinner, namesStopPM)
        spinnerAdapStopPM.setDropDownViewResource(R.layout.item_spinner)

        spnStopPM.onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int,
                                        l: Long) {
                indexStopPMSelected = position

                calculateAndShowPrice()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }

        spnStopPM.adapter = spinnerAdapStopPM


        var spinnerAdapRouteAM = ArrayAdapter(this, R.layout.item_spinner, R.id.lblTextSpinner, namesRouteAM)
        spinnerAdapRouteAM.setDropDownViewResource(R.layout.item_spinner)

        spnRouteAM.onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int,
                                        l: Long) {
                // Changing route refills the stop names from that route and selects stop 0, or none
                // if it has no stops, so the stop index always refers to the current route's stops.
                indexRouteAMSelected = position
                namesStopAM.clear()

                // This indexes allRouteAM at the spinner position, which lines up because
                // namesRouteAM is built from allRouteAM in the same order.
                for (stop in allRouteAM.get(indexRouteAMSelected).stops){
                    namesStopAM.add(stop.stop)
                }

                indexStopAMSelected = if (namesStopAM.isEmpty()) -1 else 0
                spinnerAdapStopAM.notifyDataSetChanged()
                spnStopAM.setSelection(indexStopAMSelected)
                calculateAndShowPrice()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }

        spnRouteAM.adapter = spinnerAdapRouteAM


        var spinnerAdapRoutePM = ArrayAdapter(this, R.layout.item_spinner, R.id.lblTextSpinner, namesRoutePM)
        spinnerAdapRoutePM.setDropDownViewResource(R.layout.item_spinner)

        spnRoutePM.onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int,
                                        l: Long) {
                indexRoutePMSelected = position

                namesStopPM.clear()

                for (stop in allRoutePM.get(indexRoutePMSelected).stops){
                    namesStopPM.add(stop.stop)
                }

                indexStopPMSelected = if (namesStopPM.isEmpty()) -1 else 0
                spinnerAdapStopPM.notifyDataSetChanged()
                spnStopPM.setSelection(indexStopPMSelected)
                calculateAndShowPrice()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }

        spnRoutePM.adapter = spinnerAdapRoutePM


        // The response carries the routes (each with its stops) together with the duration options
        // on offer, so the option chips are shown only after it arrives.
        var call = buildApiClient(this)?.getRoutesAndStopsAndOptionsDuration(-1)

        call?.enqueue(object : Callback<RoutePriceOptionDuration>{
            override fun onResponse(
                call: Call<RoutePriceOptionDuration>,
                response: Response<RoutePriceOptionDuration>
            ) {
                if(response.isSuccessful){
                    // A successful response with no routes leaves every list, index and chip
                    // untouched, so the duration chips stay in their layout state and pricing
                    // never gets past the route checks.
                    if(response.body()!!.routes.isNotEmpty()){
                        allOptions = response.body()!!.options

                        allRouteAM.clear()
                        allRoutePM.clear()
                        // Routes are split by type: 1 goes to AM and 2 to PM, and any other type
                        // is dropped.
                        for (route in response.body()!!.routes){
                            if(route?.type == 1){
                                allRouteAM.add(route)
                            }
                            else if(route?.type == 2){
                                allRoutePM.add(route)
                            }
                        }

                        namesRouteAM.clear()
                        namesRoutePM.clear()

                        // The first route of each list becomes the default. Once the adapters are
                        // notified, the route spinners' selection callbacks fill the matching stop
                        // names.
                        indexRouteAMSelected = 0
                        indexRoutePMSelected = 0

                        for (route in allRouteAM){
                            namesRouteAM.add(route.route)
                        }

                        for (route in allRoutePM){
                            namesRoutePM.add(route.route)
                        }

                        spinnerAdapRouteAM.notifyDataSetChanged()
                        spinnerAdapRoutePM.notifyDataSetChanged()

                        prepareOptionsDuration()
                    }
                }
            }

            override fun onFailure(call: Call<RoutePriceOptionDuration>, t: Throwable) {
                showFailToast(this@BookingWhitActivity, getString(R.string.connect_error))
            }
        })

    }

    /**
     * Only reveals chips for the option ids the server offered, from 1 to 4. It never hides a chip
     * and ignores any other id.
     */
    private fun prepareOptionsDuration() {
        for (item in allOptions){
            if(item.idOption == 1) {
                chTerm1.visibility = View.VISIBLE
            }
            else if(item.idOption == 2) {
                chTerm2.visibility = View.VISIBLE
            }
            else if(item.idOption == 3) {
                chTerm3.visibility = View.VISIBLE
            }
            else if(item.idOption == 4) {
                chSelectDates.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Applies a duration choice: it sets the booking date range and the visible sections, then
     * reprices or, for custom dates, opens the date dialog.
     */
    private fun processOptionDuration(id: Int) {
        // Resetting first clears every chip and the date range, so the toggle below always leaves
        // exactly the chosen chip checked.
        resetOptionDuration()
        optionDurationSelected = id

        when(id){
            1 -> {
                chTerm1.isChecked = !chTerm1.isChecked
            }

            2 -> {
                chTerm2.isChecked = !chTerm2.isChecked
            }

            3 -> {
                chTerm3.isChecked = !chTerm3.isChecked
            }

            else -> {
                chSelectDates.isChecked = !chSelectDates.isChecked
            }
        }

        // This runs after optionDurationSelected is set, so the weekday sections are shown only
        // when custom dates (4) are chosen.
        compressUncompressViews()

        // Term bookings charge every weekday, so both day strings are forced to all five. Custom
        // dates take the days from the current checkboxes.
        if (optionDurationSelected != 4 ){
            textDaysAM = "monday,tuesday,wednesday,thursday,friday"
            textDaysPM = "monday,tuesday,wednesday,thursday,friday"
        }else{
            processTextDaysAM()
            processTextDaysPM()
        }

        if (optionDurationSelected == 1 ){
            // A term that has not started yet is booked whole. Once the current moment passes the
            // term's start midnight, the booking runs from today's date to the term end.
            if (Date().compareTo(dateFormatterBD.parse(START_DATE_TERM1))<0){
                startDateBooking = START_DATE_TERM1
                endDateBooking = END_DATE_TERM1
            }else{
                startDateBooking = dateFormatterBD.format(Date())
                endDateBooking = END_DATE_TERM1
            }
            calculateAndShowPrice()
        }else if (optionDurationSelected == 2 ){
            if (Date().compareTo(dateFormatterBD.parse(START_DATE_TERM2))<0){
                startDateBooking = START_DATE_TERM2
                endDateBooking = END_DATE_TERM2
            }else{
                startDateBooking = dateFormatterBD.format(Date())
                endDateBooking = END_DATE_TERM2
            }
            calculateAndShowPrice()
        }else if (optionDurationSelected == 3 ){
            if (Date().compareTo(dateFormatterBD.parse(START_DATE_TERM3))<0){
                startDateBooking = START_DATE_TERM3
                endDateBooking = END_DATE_TERM3
            }else{
                startDateBooking = dateFormatterBD.format(Date())
                endDateBooking = END_DATE_TERM3
            }
            calculateAndShowPrice()
        }else{
            // Custom dates have no range yet, so the price is computed only when the dialog's
            // assign button sets the dates.
            showChooseDates()
        }
    }

    /**
     * Returns the duration choice to its unset state: no chip checked, empty dates, range label
     * hidden and option -1.
     */
    private fun resetOptionDuration() {
        chTerm1.isChecked = false
        chTerm2.isChecked = false
        chTerm3.isChecked = false
        chSelectDates.isChecked = false
        startDateBooking = ""
        endDateBooking = ""
        lblDurationInfo.visibility = View.INVISIBLE
        optionDurationSelected = -1
    }

    /**
     * Joins the checked AM weekdays in Monday to Friday order, putting commas only between names.
     * For example, Monday and Thursday give "monday,thursday", and no checks give an empty string.
     */
    private fun processTextDaysAM() {
        var newText = ""
        if (chkMondayAM.isChecked) {
            newText = "monday"
        }
        if (chkTuesdayAM.isChecked) {
            if(newText == "")
                newText = "tuesday"
            else
                newText = "$newText,tuesday"
        }
        if (chkWednesdayAM.isChecked) {
            if(newText == "")
                newText = "wednesday"
            else
                newText = "$newText,wednesday"
        }
        if (chkThursdayAM.isChecked) {
            if(newText == "")
                newText = "thursday"
            else
                newText = "$newText,thursday"
        }
        if (chkFridayAM.isChecked) {
            if(newText == "")
                newText = "friday"
            else
                newText = "$newText,friday"
        }

        textDaysAM = newText
    }

    private fun processTextDaysPM() {
        var newText = ""
        if (chkMondayPM.isChecked) {
            newText = "monday"
        }
        if (chkTuesdayPM.isChecked) {
            if(newText == "")
                newText = "tuesday"
            else
                newText = "$newText,tuesday"
        }
        if (chkWednesdayPM.isChecked) {
            if(newText == "")
                newText = "wednesday"
            else
                newText = "$newText,wednesday"
        }
        if (chkThursdayPM.isChecked) {
            if(newText == "")
                newText = "thursday"
            else
                newText = "$newText,thursday"
        }
        if (chkFridayPM.isChecked) {
            if(newText == "")
                newText = "friday"
            else
                newText = "$newText,friday"
        }

        textDaysPM = newText
    }

    /**
     * Shows the route, stop and weekday sections for the selected direction. With one direction,
     * the AM weekday row serves as the only row and is relabelled "WEEK DAYS".
     */
    private fun compressUncompressViews() {
        lblWeekdaysAM.visibility = View.VISIBLE
        if(indexRouteTypeSelected == 2){
            lblWeekdaysAM.text = "WEEK DAYS AM"
            lblWeekdaysPM.visibility = View.VISIBLE

            clWeekDaysPM.visibility = View.VISIBLE
            clWeekDaysAM.visibility = View.VISIBLE

            clRouteStopAM.visibility = View.VISIBLE
            clRouteStopPM.visibility = View.VISIBLE
        }
        else if(indexRouteTypeSelected == 0){
            lblWeekdaysAM.text = "WEEK DAYS"
            lblWeekdaysPM.visibility = View.GONE

            clWeekDaysPM.visibility = View.GONE

            clRouteStopAM.visibility = View.VISIBLE
            clRouteStopPM.visibility = View.GONE

            clWeekDaysAM.visibility = View.VISIBLE
        }
        else if(indexRouteTypeSelected == 1){
            lblWeekdaysAM.text = "WEEK DAYS"
            lblWeekdaysPM.visibility = View.GONE

            clWeekDaysPM.visibility = View.GONE

            clRouteStopAM.visibility = View.GONE
            clRouteStopPM.visibility = View.VISIBLE

            clWeekDaysAM.visibility = View.VISIBLE
        }

        // Hides every weekday section whenever the duration is not custom dates, whatever
        // direction is selected, because term prices ignore the checkboxes.
        if(optionDurationSelected != 4){
            lblWeekdaysPM.visibility = View.GONE
            lblWeekdaysAM.visibility = View.GONE

            clWeekDaysPM.visibility = View.GONE
            clWeekDaysAM.visibility = View.GONE
        }
    }

    /**
     * Hides the total first, so any early return leaves no stale figure on screen. A new total is
     * shown only when calculatePrice runs.
     */
    private fun calculateAndShowPrice() {
        lblTotal.visibility = View.GONE

        // A booking for both directions needs at least one PM day. Every direction needs at least
        // one day in the AM row, which single-direction bookings use as their only row.
        if((indexRouteTypeSelected == 2) && (textDaysPM == "")){
            return
        }

        //// RESOLVER EL PRICE
        if(textDaysAM == ""){
            return
        }

        // The route/stop indices of the booked directions must be set. They start at -1 and are
        // set once the route list loads and a route is selected.
        if((indexRouteTypeSelected == 1 || ((indexRouteAMSelected != -1) && (indexStopAMSelected != -1))) &&
            (indexRouteTypeSelected == 0 || ((indexRoutePMSelected != -1) && (indexStopPMSelected != -1)))){

            if(optionDurationSelected == -1){
                return
            }

            // Reads the stop price for each direction being booked and uses 0.0 for a direction
            // that is not booked.
            var priceAM = if (indexRouteTypeSelected != 1) allRouteAM.get(indexRouteAMSelected).stops.get(indexStopAMSelected).price else 0.0
            var pricePM = if (indexRouteTypeSelected != 0) allRoutePM.get(indexRoutePMSelected).stops.get(indexStopPMSelected).price else 0.0

            calculatePrice(priceAM, pricePM)
        }
    }

    /**
     * Runs every check and collects each failing line into one newline-separated message, so the
     * user sees all problems in a single toast rather than one at a time.
     */
    private fun isCorrectData(): Boolean {

        var mesage = ""

        // For custom dates, the range must fall inside one offered term, unless custom dates are
        // the only option on offer.
        if((optionDurationSelected == 4) && (!isValidDaysAdHoc())){
            if(mesage == ""){
                mesage = "- Ad-hoc bookings outside term n/a"
            }else{
                mesage = "$mesage" + "\n- Ad-hoc bookings outside term n/a"
            }
        }

        if(totalPrice == 0.0){
            if(mesage == ""){
                mesage = "- Invalid Total"
            }else{
                mesage = "$mesage" + "\n- Invalid Total"
            }
        }

        if(indexChildSelected == -1){
            if(mesage == ""){
                mesage = "- No student selected"
            }else{
                mesage = "$mesage" + "\n- No student selected"
            }
        }

        if(textDaysAM == ""){
            if(mesage == ""){
                mesage = "- No day selected"
            }else{
                mesage = "$mesage" + "\n- No day selected"
            }
        }

        if(indexRouteTypeSelected == 2){
            if(textDaysPM == ""){
                if(mesage == ""){
                    mesage = "- No day PM selected"
                }else{
                    mesage = "$mesage" + "\n- No day PM selected"
                }
            }
        }

        if(optionDurationSelected == -1){
            if(mesage == ""){
                mesage = "- No duration option selected"
            }else{
                mesage = "$mesage" + "\n- No duration option selected"
            }
        }

        // A route is needed for each booked direction. AM is skipped only for PM-only (type 1)
        // bookings and PM only for AM-only (type 0) bookings.
        if((indexRouteTypeSelected != 1 && indexRouteAMSelected == -1) || (indexRouteTypeSelected != 0 && indexRoutePMSelected == -1)){
            if(mesage == ""){
                mesage = "- No route selected"
            }else{
                mesage = "$mesage" + "\n- No route selected"
            }
        }

        if((indexRouteTypeSelected != 1 && indexStopAMSelected == -1) || (indexRouteTypeSelected != 0 && indexStopPMSelected == -1)){
            if(mesage == ""){
                mesage = "- No stop selected"
            }else{
                mesage = "$mesage" + "\n- No stop selected"
            }
        }

        if(mesage == ""){
            return true
        }else{
            showFailToast(this@BookingWhitActivity, mesage)
        }

        return false
    }

    /**
     * Accepts any custom range when the server offers only option 4. Otherwise the range passes
     * only when both its start and its end lie inclusively within a single term whose option id
     * appears in allOptions.
     */
    private fun isValidDaysAdHoc(): Boolean {

        if((allOptions.size == 1) && (allOptions.get(0).idOption == 4)){
            return true
        }

        var startDate = dateFormatterBD.parse(startDateBooking)
        var endDate = dateFormatterBD.parse(endDateBooking)

        var startT1 = dateFormatterBD.parse(START_DATE_TERM1)
        var endT1 = dateFormatterBD.parse(END_DATE_TERM1)

        var startT2 = dateFormatterBD.parse(START_DATE_TERM2)
        var endT2 = dateFormatterBD.parse(END_DATE_TERM2)

        var startT3 = dateFormatterBD.parse(START_DATE_TERM3)
        var endT3 = dateFormatterBD.parse(END_DATE_TERM3)

        var isRigth = false

        // A range that starts in one term and ends in the next fails, because no single term
        // contains both ends.
        for (option in allOptions){
            if((option.idOption == 1) && (startDate.compareTo(startT1)>=0) && (startDate.compareTo(endT1)<=0)
                    && (endDate.compareTo(startT1)>=0) && (endDate.compareTo(endT1)<=0)){
                isRigth = true
                break
            }else if((option.idOption == 2) && (startDate.compareTo(startT2)>=0) && (startDate.compareTo(endT2)<=0)
                && (endDate.compareTo(startT2)>=0) && (endDate.compareTo(endT2)<=0)){
                isRigth = true
                break
            }else if((option.idOption == 3) && (startDate.compareTo(startT3)>=0) && (startDate.compareTo(endT3)<=0)
                && (endDate.compareTo(startT3)>=0) && (endDate.compareTo(endT3)<=0)){
                isRigth = true
                break
            }
        }

        return isRigth
    }

    /**
     * Counts the checked AM weekday boxes, and adds the PM boxes only when both directions are
     * booked. The result is sent as journeysPerWeek.
     */
    private fun countDaysSelected(): Int {
        var answer = 0

        if(chkMondayAM.isChecked){
            answer++
        }

        if(chkTuesdayAM.isChecked){
            answer++
        }

        if(chkWednesdayAM.isChecked){
            answer++
        }

        if(chkThursdayAM.isChecked){
            answer++
        }

        if(chkFridayAM.isChecked){
            answer++
        }

        if(indexRouteTypeSelected == 2){

            if(chkMondayPM.isChecked){
                answer++
            }

            if(chkTuesdayPM.isChecked){
                answer++
            }

            if(chkWednesdayPM.isChecked){
                answer++
            }

            if(chkThursdayPM.isChecked){
                answer++
            }

            if(chkFridayPM.isChecked){
                answer++
            }
        }

        return answer
    }

    /**
     * Builds a form-style map of bookings[i][field] keys. A both-direction booking gets two
     * entries that share the student and dates but carry their own route, stop and days. A single
     * direction gets one entry.
     */
    private fun book() {
        var paramsBooking = HashMap<String, String>()

        if(indexRouteTypeSelected == 2){
            paramsBooking.put("bookings[0][idStudent]" , allChildren.get(indexChildSelected).idStudent.toString())
            paramsBooking.put("bookings[0][period]", "day")
            // The date field is always today's date, while the booked range travels in dateStart
            // and dateEnd.
            paramsBooking.put("bookings[0][date]", dateFormatterBD.format(Date()))
            paramsBooking.put("bookings[0][postcode]", "")
            paramsBooking.put("bookings[0][idRoute]", allRouteAM.get(indexRouteAMSelected).idRoute.toString())
            paramsBooking.put("bookings[0][idStop]", allRouteAM.get(indexRouteAMSelected).stops.get(indexStopAMSelected).idStop.toString())
            paramsBooking.put("bookings[0][days]", textDaysAM)
            paramsBooking.put("bookings[0][dateStart]", startDateBooking)
            paramsBooking.put("bookings[0][dateEnd]", endDateBooking)

            paramsBooking.put("bookings[1][idStudent]", allChildren.get(indexChildSelected).idStudent.toString())
            paramsBooking.put("bookings[1][period]", "day")
            paramsBooking.put("bookings[1][date]", dateFormatterBD.format(Date()))
            paramsBooking.put("bookings[1][postcode]", "")
            paramsBooking.put("bookings[1][idRoute]", allRoutePM.get(indexRoutePMSelected).idRoute.toString())
            paramsBooking.put("bookings[1][idStop]", allRoutePM.get(indexRoutePMSelected).stops.get(indexStopPMSelected).idStop.toString())
            paramsBooking.put("bookings[1][days]", textDaysPM)
            paramsBooking.put("bookings[1][dateStart]", startDateBooking)
            paramsBooking.put("bookings[1][dateEnd]", endDateBooking)
        }
        else{
            // For a single direction, the route and stop come from the list for that direction.
            // The days still come from textDaysAM because the AM row is the one in use.
            var idRoute = 0
            var idStop = 0

            if(indexRouteTypeSelected == 0){
                idRoute = allRouteAM.get(indexRouteAMSelected).idRoute
                idStop = allRouteAM.get(indexRouteAMSelected).stops.get(indexStopAMSelected).idStop
            }
            else{
                idRoute = allRoutePM.get(indexRoutePMSelected).idRoute
                idStop = allRoutePM.get(indexRoutePMSelected).stops.get(indexStopPMSelected).idStop
            }

            paramsBooking.put("bookings[0][idStudent]" , allChildren.get(indexChildSelected).idStudent.toString())
            paramsBooking.put("bookings[0][period]", "day")
            paramsBooking.put("bookings[0][date]", dateFormatterBD.format(Date()))
            paramsBooking.put("bookings[0][postcode]", "")
            paramsBooking.put("bookings[0][idRoute]", idRoute.toString())
            paramsBooking.put("bookings[0][idStop]", idStop.toString())
            paramsBooking.put("bookings[0][days]", textDaysAM)
            paramsBooking.put("bookings[0][dateStart]", startDateBooking)
            paramsBooking.put("bookings[0][dateEnd]", endDateBooking)
        }

        paramsBooking.put("campus", "")
        paramsBooking.put("journeysPerWeek", "${countDaysSelected()}")
        // Formats with a US locale so the price always uses a dot as the decimal separator, with
        // two places.
        paramsBooking.put("priceBookingHD", String.format(Locale.US, "%.2f", totalPrice))
        paramsBooking.put("durationBooking", "${optionDurationSelected}")

        // The book button stays disabled while the capacity check is in flight, and both callbacks
        // re-enable it.
        btnBook.isEnabled = false
        progressBar.visibility = View.VISIBLE

        var call = buildApiClient(this@BookingWhitActivity)?.checkCapacityBeforePay(paramsBooking)

        call?.enqueue(object : Callback<ResponseBody>{
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                btnBook.isEnabled = true
                progressBar.visibility = View.GONE
                // A successful capacity check goes straight to payment with the same parameters.
                // Any HTTP error is reported as full capacity in a popup that closes without
                // finishing the screen.
                if(response.isSuccessful){
                    goToPayment(paramsBooking)
                }
                else{
                    showPopupMessageConfirm(false, "Bus capacity is full for some of the days requested and no booking has been made. Please contact the transport department for assistance", false)
                }
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                showFailToast(this@BookingWhitActivity, getString(R.string.connect_error))
                btnBook.isEnabled = true
                progressBar.visibility = View.GONE
            }
        })
    }

    /**
     * HashMap is Serializable, so the booking parameters go to PaymentActivity as one extra. The
     * price is rounded to two decimals through a string round trip, so 12.3456 becomes 12.35.
     */
    fun goToPayment(paramsBooking: HashMap<String, String>) {
        var intent = Intent(this, PaymentActivity::class.java)
        intent.putExtra("currency", "gbp")
        intent.putExtra("currencySymbol", "£")
        intent.putExtra("code", "free")
        intent.putExtra("idBuy", 1)
        intent.putExtra("orderBookings", ArrayList<Int>())
        intent.putExtra("price", String.format(Locale.US, "%.2f", totalPrice).toDouble())
        intent.putExtra("newCredit", -1.0)
        intent.putExtra("paramsBooking", paramsBooking)

        startActivity(intent)
    }

    /**
     * Prices the booking by counting the chargeable days in the inclusive date range and
     * multiplying each direction's count by its rounded per-journey price. The total is stored and
     * shown.
     */
    fun calculatePrice(priceAM: Double, pricePM: Double) {

        var holidays = HOLIDAYS_TERM1

        var daysAMList = textDaysAM.split(",")
        var daysPMList = textDaysPM.split(",")

        // Lists every calendar date from start to end inclusive by stepping one day at a time.
        // Equal start and end dates give a one-day list.
        var startDate = dateFormatterBD.parse(startDateBooking)
        var list: MutableList<Date> = mutableListOf()
        list.add(startDate)
        while (startDate.compareTo(dateFormatterBD.parse(endDateBooking))<0){
            var cal = Calendar.getInstance()
            cal.time = startDate
            cal.add(Calendar.DATE, 1)
            startDate = cal.time
            list.add(startDate)
        }

        var deleteIndex = ArrayList<Int>()

        // Collects the indexes of holiday dates from all three holiday arrays.
        for ((i, item) in list.withIndex()){
            if(holidays.contains(dateFormatterBD.format(item))){
                deleteIndex.add(i)
            }

            if (HOLIDAYS_TERM2.contains(dateFormatterBD.format(item))){
                deleteIndex.add(i)
            }

            if (HOLIDAYS_TERM3.contains(dateFormatterBD.format(item))){
                deleteIndex.add(i)
            }
        }

        // Removes from the highest index down, so each removal does not shift the indexes still
        // waiting to be removed.
        for (i in deleteIndex.reversed()){
            list.removeAt(i)
        }

        var numberDaysAM = 0
        var numberDaysPM = 0

        // Weekend names never appear in the day strings, so Saturdays and Sundays are never
        // counted. For example, one Monday-to-Friday week with AM "monday,wednesday" and PM
        // "friday" gives 2 AM days and 1 PM day.
        for (it in list){
            var day = dateFormatterDayOfWeek.format(it).lowercase()

            if(indexRouteTypeSelected == 2){
                if(daysAMList.contains(day)){
                    numberDaysAM = numberDaysAM + 1
                }

                if(daysPMList.contains(day)){
                    numberDaysPM = numberDaysPM + 1
                }
            }
            else if(indexRouteTypeSelected == 0){
                if(daysAMList.contains(day)){
                    numberDaysAM = numberDaysAM + 1
                }
            }
            else if(indexRouteTypeSelected == 1){
                if(daysAMList.contains(day)){
                    numberDaysPM = numberDaysPM + 1
                }
            }

        }

        // With both directions, the total is rounded AM price × AM days plus rounded PM price × PM
        // days. With one direction, only that direction's term applies.
        if(indexRouteTypeSelected == 2){
            totalPrice = (roundPriceWhitgift(priceAM)*numberDaysAM) + (roundPriceWhitgift(pricePM)*numberDaysPM)
        }else if(indexRouteTypeSelected == 0){
            totalPrice = roundPriceWhitgift(priceAM)*numberDaysAM
        }else if(indexRouteTypeSelected == 1){
            totalPrice = roundPriceWhitgift(pricePM)*numberDaysPM
        }

        lblTotal.text = String.format("Total: £%.2f", totalPrice)
        lblTotal.visibility = View.VISIBLE
    }

    /**
     * For term options, applies the matching option's percentage discount to the base price: 4.00
     * at 10 becomes 3.60, and no match or a discount of 0 returns the price unchanged. For custom
     * dates, adds 33% and rounds up to the next quarter: 2.00 becomes 2.66 and then 2.75, and 3.00
     * becomes 3.99 and then 4.00.
     */
    private fun roundPriceWhitgift(price: Double): Double {
        var newPrice = price + (price * 0.33)

        if (optionDurationSelected != 4){
            allOptions.forEach { option ->
                if (option.idOption == optionDurationSelected){
                    return if(option.discount == 0){
                        price
                    }else{
                        price - ((option.discount.toDouble()/100)*price)
                    }
                }
            }

            return price
        }else{

            var newPriceInt = newPrice.toInt().toDouble()
            var decimals = newPrice - newPriceInt

            // A fraction exactly on a quarter is kept as it is. Any other fraction rises to the
            // next quarter, and anything above .75 rounds up to the next whole number.
            if((decimals == 0.0) || (decimals == 0.5) || (decimals == 0.25) || (decimals == 0.75)){
                return newPrice
            }else{
                if((decimals > 0.0) && (decimals < 0.25)){
                    return newPriceInt + 0.25
                }

                if((decimals > 0.25) && (decimals < 0.5)){
                    return newPriceInt + 0.5
                }

                if((decimals > 0.5) && (decimals < 0.75)){
                    return newPriceInt + 0.75
                }

                return newPriceInt + 1.0
            }
        }
    }

    /**
     * Opens a modal dialog for a custom date range. Its text fields show dd/MM/yyyy dates backed
     * by the two calendar fields, and only the assign or close controls can dismiss it.
     */
    private fun showChooseDates() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_choose_date)

        val myFormat = "dd/MM/yyyy"
        val sdf: SimpleDateFormat = SimpleDateFormat(myFormat, Locale.getDefault())

        val messageText = dialog.findViewById<TextView>(R.id.lblEndDateChangeRouteSbt)
        messageText.text = "End Date:"

        // Each pick updates the shared calendar and the dialog text. The assign button later reads
        // the dates back from that text.
        startDate = DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
            startDayCalendar.set(Calendar.YEAR, year)
            startDayCalendar.set(Calendar.MONTH, monthOfYear)
            startDayCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
            dialog.findViewById<TextView>(R.id.spnStartDateChooseDatesSbt).text =
                sdf.format(startDayCalendar.getTime())
        }

        endDate = DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
            endDayCalendar.set(Calendar.YEAR, year)
            endDayCalendar.set(Calendar.MONTH, monthOfYear)
            endDayCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
            dialog.findViewById<TextView>(R.id.spnEndDateChangeRouteSbt).text =
                sdf.format(endDayCalendar.getTime())
        }

        dialog.findViewById<TextView>(R.id.spnStartDateChooseDatesSbt).text =
            sdf.format(startDayCalendar.getTime())

        dialog.findViewById<TextView>(R.id.spnStartDateChooseDatesSbt).setOnClickListener {
            val datePickerDialog = DatePickerDialog(
                this, R.style.AppThemeDatePicker, startDate, startDayCalendar
                    .get(Calendar.YEAR), startDayCalendar.get(Calendar.MONTH),
                startDayCalendar.get(Calendar.DAY_OF_MONTH)
            )

            // The picker cannot go earlier than today, so a start moved later can be moved back.
            datePickerDialog.datePicker.minDate = System.currentTimeMillis()

            datePickerDialog.show()
        }

        dialog.findViewById<TextView>(R.id.spnEndDateChangeRouteSbt).setOnClickListener {
            val datePickerDialog = DatePickerDialog(
                this, R.style.AppThemeDatePicker, endDate, endDayCalendar
                    .get(Calendar.YEAR), endDayCalendar.get(Calendar.MONTH),
                endDayCalendar.get(Calendar.DAY_OF_MONTH)
            )

            // The end picker cannot go before the end calendar's current value, so the end date
            // can only stay the same or move later.
            datePickerDialog.datePicker.minDate = endDayCalendar.timeInMillis

            datePickerDialog.show()
        }

        dialog.findViewById<TextView>(R.id.spnEndDateChangeRouteSbt).text =
            sdf.format(endDayCalendar.getTime())

        val btnAssign = dialog.findViewById<Button>(R.id.btnAssign)
        btnAssign.setOnClickListener {

            // Compares the two displayed dates and rejects an end before the start. Equal dates
            // pass and make a one-day booking.
            if (dateFormatterPretty.parse(dialog.findViewById<TextView>(R.id.spnEndDateChangeRouteSbt).text.toString())
                    .before(dateFormatterPretty.parse(dialog.findViewById<TextView>(R.id.spnStartDateChooseDatesSbt).text.toString()))) {
                showFailToast(this@BookingWhitActivity, getString(R.string.end_date_cannot_earlier_start_date))
                return@setOnClickListener
            }

            // Converts the displayed dd/MM/yyyy texts into the yyyy-MM-dd booking fields that
            // pricing and the request expect.
            startDateBooking = dateFormatterBD.format(dateFormatterPretty.parse(dialog.findViewById<TextView>(R.id.spnStartDateChooseDatesSbt).text.toString()))
            endDateBooking = dateFormatterBD.format(dateFormatterPretty.parse(dialog.findViewById<TextView>(R.id.spnEndDateChangeRouteSbt).text.toString()))

            lblDurationInfo.text = String.format("From %s to %s",
                dialog.findViewById<TextView>(R.id.spnStartDateChooseDatesSbt).text.toString(),
                dialog.findViewById<TextView>(R.id.spnEndDateChangeRouteSbt).text.toString())

            lblDurationInfo.visibility = View.VISIBLE

            calculateAndShowPrice()

            dialog.dismiss()
        }

        // Closing without assigning clears the duration choice. The reprice then stops at the
        // unset option and leaves the total hidden.
        dialog.findViewById<ImageView>(R.id.imgClosePopup).setOnClickListener { it ->
            resetOptionDuration()
            calculateAndShowPrice()
            dialog.dismiss()
        }

        // Not cancelable, so back presses and outside taps cannot leave the date range half set.
        dialog.setCancelable(false)
        val window: Window = dialog.window!!
        val wlp = window.attributes
        wlp.width = LinearLayout.LayoutParams.MATCH_PARENT
        wlp.height = LinearLayout.LayoutParams.WRAP_CONTENT
        val window1 = dialog.window
        window1!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        dialog.show()
    }

    /**
     * Shows a result popup with a success or error icon and a message. The only call here passes
     * false for both flags, so OK only dismisses the popup and the error icon is shown.
     */
    private fun showPopupMessageConfirm(popupToFinish: Boolean, messageResult: String,
                                        isSuccess: Boolean) {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_message_booking)

        val imgClose = dialog.findViewById<ImageView>(com.obvaria.sbt_integration.brighton.R.id.imgClose)
        val imgStatus = dialog.findViewById<ImageView>(R.id.imgStatus)
        val lblText = dialog.findViewById<TextView>(R.id.lblText)
        val btnOk = dialog.findViewById<Button>(com.obvaria.sbt_integration.brighton.R.id.btnOk)

        lblText.text = messageResult

        if (isSuccess) {
            imgStatus.setImageDrawable(
                getDrawable(R.drawable.icon_check_success)
            )
        } else {
            imgStatus.setImageDrawable(
                getDrawable(R.drawable.icon_error_fail)
            )
        }

        btnOk.setOnClickListener {

            if (popupToFinish) {
                finish()
            } else {
                dialog.dismiss()
            }

        }

        imgClose.setOnClickListener {
            dialog.dismiss()
        }

        // The window size and transparent background are applied after show(), and the modified
        // attributes are assigned back to the window.
        dialog.show()

        val window: Window = dialog.window!!
        val wlp = window.attributes
        wlp.width = LinearLayout.LayoutParams.MATCH_PARENT
        wlp.height = LinearLayout.LayoutParams.WRAP_CONTENT
        window.attributes = wlp
        val window1 = dialog.window
        window1!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

}
