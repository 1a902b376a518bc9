/*
 * Runs a screen that books bus transport for one student: it loads the students, then the routes
 * with their stops, and posts one or two bookings to the API. Spinner listeners and checkbox
 * listeners write the user's choices into index and text fields. `isCorrectData` reads those
 * fields, and `book` turns them into form fields. `onCreate` loads the students first. Only after
 * that response does `prepareRouteStopPickers` wire the route and stop spinners and fetch the
 * routes, so route choices cannot exist before a student list does. The duration can be the term
 * option, which runs from today to `END_DAY_YEAR`, or a pair of dates picked in a dialog. Either
 * way it ends up in `startDateBooking` and `endDateBooking` as `yyyy-MM-dd` strings.
 */
package com.obvaria.sbt_integration.ui.sbt

import android.annotation.SuppressLint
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

import com.obvaria.sbt_integration.BuildConfig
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

class BookingHurstActivity : AppCompatActivity() {

    // calendario y formatters
    var totalPrice = 0.00
    /**
     * End date used by the term duration option, held in the same `yyyy-MM-dd` form as
     * `dateFormatterBD` produces. `onCreate` may replace it according to `BuildConfig.idSchool`.
     */
    private var END_DAY_YEAR = "2024-06-26"
    /**
     * Produces the zero-padded year-month-day strings sent to the API and compared in
     * `showChooseDates`. The locale is fixed, so the digits do not depend on the device language.
     */
    var dateFormatterBD = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    /**
     * Reads the dates shown in the choose-dates dialog back into `Date` objects, so it must match
     * the `dd/MM/yyyy` pattern used to write them there.
     */
    var dateFormatterPretty = SimpleDateFormat("dd/MM/yyyy")
    var dateFormatterDayOfWeek = SimpleDateFormat("EEEE")
    /**
     * Assigned on each call to `showChooseDates`, before its date labels can be tapped, so the
     * pickers never see these uninitialised.
     */
    lateinit var startDate : DatePickerDialog.OnDateSetListener
    lateinit var endDate : DatePickerDialog.OnDateSetListener
    /**
     * These calendars are fields, not dialog locals. A date chosen earlier is therefore the
     * starting value the next time the dialog opens during the same activity.
     */
    var startDayCalendar = Calendar.getInstance()
    var endDayCalendar = Calendar.getInstance()


    /**
     * Filled from the students response. `indexChildSelected` points into it, and -1 means no
     * student has been reported by the spinner yet.
     */
    var allChildren = arrayListOf<StudentSimple>()
    var indexChildSelected = -1

    /**
     * Comma-separated, lower-case weekday names in Monday-to-Friday order, rebuilt from the AM
     * checkboxes. An empty string means no day is ticked, which `isCorrectData` rejects.
     */
    var textDaysAM = "monday,tuesday,wednesday,thursday,friday"
    /**
     * Same format, built from the PM checkboxes. It is only checked and sent when both directions
     * are booked.
     */
    var textDaysPM = "monday,tuesday,wednesday,thursday,friday"
    /**
     * -1 means no duration is chosen. 1 is the term option and 4 is the chosen-dates option; this
     * number is sent as `durationBooking`.
     */
    var optionDurationSelected = -1
    /**
     * Empty until a duration option supplies the dates. `resetOptionDuration` empties both again.
     */
    var startDateBooking = ""
    var endDateBooking = ""


    // routes stops
    var allRouteType = arrayOf("Inbound (AM)", "Outbound (PM)", "Both (AM & PM)")
    /**
     * Index into `allRouteType`: 0 is inbound only, 1 is outbound only, 2 is both. -1 means unset.
     */
    var indexRouteTypeSelected = -1
    /**
     * Routes of type 1 from the routes response. The AM route index points here, and the AM stop
     * index points into the chosen route's `stops`.
     */
    var allRouteAM = arrayListOf<RoutePrice>()
    var indexRouteAMSelected = -1
    var indexStopAMSelected = -1
    /**
     * Routes of type 2 from the same response, indexed in the same way for the PM spinners.
     */
    var allRoutePM = arrayListOf<RoutePrice>()
    var indexRoutePMSelected = -1
    var indexStopPMSelected = -1

    // namesRouteAMPM
    val namesRouteAM = arrayListOf<String>()
    val namesStopAM = arrayListOf<String>()
    val namesRoutePM = arrayListOf<String>()
    val namesStopPM = arrayListOf<String>()


    /**
     * Wires the listeners first, adjusts the form for students, selects "Both" as the route type,
     * then starts the chain of network loads.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_booking_hurst)
        click()
        // For this school id the term option ends on a different fixed date.
        if (BuildConfig.idSchool == 49){
            END_DAY_YEAR = "2024-07-05"
        }

        // A logged-in student books for themself: the child spinner is relabelled and disabled,
        // and only the entry the spinner reports is used.
        if (userLogged?.permission == "student") {
            findViewById<TextView>(R.id.lblSelectChild).text = "YOUR NAME"
            findViewById<ImageView>(R.id.imgSpinnerChild).visibility = View.INVISIBLE
            findViewById<Spinner>(R.id.spnChild).isEnabled = false
        }
        setupSpnRouteType()
        // The route type listener is attached before this call, so selecting index 2 also runs
        // `compressUncompressViews` and shows both the AM and PM sections.
        findViewById<Spinner>(R.id.spnRouteType).setSelection(2)
        getChildren()
    }

    /**
     * Attaches every listener on the form. Each day checkbox rebuilds the whole day string for its
     * direction rather than editing it. The two duration boxes go through `processOptionDuration`,
     * with 1 for the term and 4 for chosen dates.
     */
    private fun click(){
        findViewById<ImageView>(R.id.imgClose).setOnClickListener { finish() }
        findViewById<Button>(R.id.btnBook).setOnClickListener {
            // Nothing is sent unless validation passes; `isCorrectData` shows its own message when
            // it fails.
            if (isCorrectData()){
                book()
            }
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
     * Requests the students list. A success fills `allChildren` and then builds the route and stop
     * pickers, so a failure here also leaves every route spinner unset.
     */
    private fun getChildren(){
        buildApiClient(this)?.getStudentsSimple()?.enqueue(object:
            Callback<java.util.ArrayList<StudentSimple>>{
            override fun onResponse(
                call: Call<java.util.ArrayList<StudentSimple>>,
                response: Response<java.util.ArrayList<StudentSimple>>
            ) {
                if(response.isSuccessful){
                    // The spinner is only built after this assignment, so its labels and
                    // `indexChildSelected` refer to the same list.
                    allChildren = response.body()!!
                    setupSpnChilds()
                    prepareRouteStopPickers()
                }else{
                    showFailToast(this@BookingHurstActivity, getString(R.string.connect_error))
                }
            }

            override fun onFailure(call: Call<java.util.ArrayList<StudentSimple>>, t: Throwable) {
                showFailToast(this@BookingHurstActivity, getString(R.string.connect_error))
            }

        })
    }

    /**
     * Fills the child spinner with student names in list order, so a spinner position equals the
     * index into `allChildren` used by `book`.
     */
    private fun setupSpnChilds(){
        val data = arrayListOf<String>()
        for(c in allChildren){
            data.add(c.name)
        }
        val adap = ArrayAdapter(
            this,
            R.layout.item_spinner,
            R.id.lblTextSpinner,
            data
        )
        adap.setDropDownViewResource(R.layout.item_spinner)
        // The listener is set before the adapter. When a non-empty adapter is attached, the
        // spinner reports its first item, which normally sets `indexChildSelected` to 0.
        findViewById<Spinner>(R.id.spnChild).onItemSelectedListener = object: AdapterView.OnItemSelectedListener{
            override fun onItemSelected(parent: AdapterView<*>, view: View?, pos: Int, l: Long) {
                indexChildSelected = pos
            }
            override fun onNothingSelected(parent: AdapterView<*>) {}
        }
        findViewById<Spinner>(R.id.spnChild).adapter = adap
    }



    /**
     * Builds the route type spinner from `allRouteType`. Each selection stores the position and
     * then shows or hides the AM and PM sections to match.
     */
    private fun setupSpnRouteType(){
        val data = arrayListOf<String>()
        for(c in allRouteType){
            data.add(c)
        }
        val adap = ArrayAdapter(
            this,
            R.layout.item_spinner,
            R.id.lblTextSpinner,
            data
        )
        adap.setDropDownViewResource(R.layout.item_spinner)
        findViewById<Spinner>(R.id.spnRouteType).onItemSelectedListener = object: AdapterView.OnItemSelectedListener{
            override fun onItemSelected(parent: AdapterView<*>, view: View?, pos: Int, l: Long) {
                indexRouteTypeSelected = pos
                compressUncompressViews()
            }
            override fun onNothingSelected(parent: AdapterView<*>) {}
        }
        findViewById<Spinner>(R.id.spnRouteType).adapter = adap
    }




    /**
     * Connects four spinners to the name lists while those lists are still empty, then fetches
     * routes and fills the lists. Choosing a route refills that direction's stop list, so the stop
     * spinners depend on the route spinners.
     */
    private fun prepareRouteStopPickers(){
        val spnStopAdapAM = ArrayAdapter(
            this,
            R.layout.item_spinner,
            R.id.lblTextSpinner,
            namesStopAM
        )
        spnStopAdapAM.setDropDownViewResource(R.layout.item_spinner)
        // The stop position is stored as given. `book` reads `stops[indexStopAMSelected]` of the
        // chosen AM route.
        findViewById<Spinner>(R.id.spnStopAM).onItemSelectedListener = object: AdapterView.OnItemSelectedListener{
            override fun onItemSelected(parent: AdapterView<*>, view: View?, pos: Int, l: Long) {
                indexStopAMSelected = pos
            }
            override fun onNothingSelected(parent: AdapterView<*>) {}
        }
        findViewById<Spinner>(R.id.spnStopAM).adapter = spnStopAdapAM

        val spnStopAdapPM = ArrayAdapter(
            this,
            R.layout.item_spinner,
            R.id.lblTextSpinner,
            namesStopPM
        )
        spnStopAdapPM.setDropDownViewResource(R.layout.item_spinner)
        findViewById<Spinner>(R.id.spnStopPM).onItemSelectedListener = object: AdapterView.OnItemSelectedListener{
            override fun onItemSelected(parent: AdapterView<*>, view: View?, pos: Int, l: Long) {
                indexStopPMSelected = pos
            }
            override fun onNothingSelected(parent: AdapterView<*>) {}
        }
        findViewById<Spinner>(R.id.spnStopPM).adapter = spnStopAdapPM

        val spnRouteAdapAM = ArrayAdapter(
            this,
            R.layout.item_spinner,
            R.id.lblTextSpinner,
            namesRouteAM
        )
        spnRouteAdapAM.setDropDownViewResource(R.layout.item_spinner)
        // When an AM route is chosen, its stop names replace the AM stop list, and the stop index
        // moves to the first stop, or to -1 when the route has no stops. That keeps the stop index
        // valid for the new route.
        findViewById<Spinner>(R.id.spnRouteAM).onItemSelectedListener = object: AdapterView.OnItemSelectedListener{
            override fun onItemSelected(parent: AdapterView<*>, view: View?, pos: Int, l: Long) {
                indexRouteAMSelected = pos
                namesStopAM.clear()
                allRouteAM[indexRouteAMSelected].stops.forEach {
                    namesStopAM.add(it.stop)
                }
                indexStopAMSelected = if (namesStopAM.isEmpty()) -1 else 0
                spnStopAdapAM.notifyDataSetChanged()
                findViewById<Spinner>(R.id.spnStopAM).setSelection(indexStopAMSelected)
            }
            override fun onNothingSelected(parent: AdapterView<*>) {}
        }
        findViewById<Spinner>(R.id.spnRouteAM).adapter = spnRouteAdapAM

        val spnRouteAdapPM = ArrayAdapter(
            this,
            R.layout.item_spinner,
            R.id.lblTextSpinner,
            namesRoutePM
        )
        spnRouteAdapPM.setDropDownViewResource(R.layout.item_spinner)
        // Same refill as for AM, using the PM route list and the PM stop spinner.
        findViewById<Spinner>(R.id.spnRoutePM).onItemSelectedListener = object: AdapterView.OnItemSelectedListener{
            override fun onItemSelected(parent: AdapterView<*>, view: View?, pos: Int, l: Long) {
                indexRoutePMSelected = pos
                namesStopPM.clear()
                allRoutePM[indexRoutePMSelected].stops.forEach {
                    namesStopPM.add(it.stop)
                }
                indexStopPMSelected = if (namesStopPM.isEmpty()) -1 else 0
                spnStopAdapPM.notifyDataSetChanged()
                findViewById<Spinner>(R.id.spnStopPM).setSelection(indexStopPMSelected)
            }
            override fun onNothingSelected(parent: AdapterView<*>) {}
        }
        findViewById<Spinner>(R.id.spnRoutePM).adapter = spnRouteAdapPM


        // The argument -1 is passed as given. The response holds routes of both directions, and
        // they are split by their `type` field.
        buildApiClient(this)?.getAllRoutesAndStops(-1)?.enqueue(object: Callback<java.util.ArrayList<RoutePrice>>{
            override fun onResponse(call: Call<java.util.ArrayList<RoutePrice>>, response: Response<java.util.ArrayList<RoutePrice>>) {
                // An unsuccessful or empty response leaves the route lists as they were and shows
                // no message. Only a transport failure shows a toast.
                if (response.isSuccessful && response.body()!!.isNotEmpty()){
                    allRouteAM.clear()
                    allRoutePM.clear()
                    response.body()!!.forEach {
                        // Type 1 goes to AM and type 2 to PM; a route of any other type is
                        // dropped.
                        if (it.type == 1){
                            allRouteAM.add(it)
                        }else if (it.type == 2){
                            allRoutePM.add(it)
                        }
                    }
                    namesRouteAM.clear()
                    namesRoutePM.clear()
                    // Both route indices become 0 before the spinners refresh. The refresh lets
                    // the route listeners run and rebuild the stop lists for the first route.
                    indexRouteAMSelected = 0
                    indexRoutePMSelected = 0
                    allRouteAM.forEach {
                        namesRouteAM.add(it.route)
                    }
                    allRoutePM.forEach {
                        namesRoutePM.add(it.route)
                    }
                    spnRouteAdapAM.notifyDataSetChanged()
                    spnRouteAdapPM.notifyDataSetChanged()
                }
            }

            override fun onFailure(call: Call<java.util.ArrayList<RoutePrice>>, t: Throwable) {
                showFailToast(this@BookingHurstActivity, getString(R.string.connect_error))
            }

        })
    }


    /**
     * The clicked box has already toggled itself. The reset then unchecks both boxes, and the
     * toggle below turns the chosen box from false back to true, so exactly one box ends checked.
     * Example: tapping the dates box gives tag 4, which opens the dates dialog.
     */
    private fun processOptionDuration(tag:Int){
        resetOptionDuration()
        optionDurationSelected = tag
        if(tag == 1){
            findViewById<CheckBox>(R.id.chTerm1).isChecked = !findViewById<CheckBox>(R.id.chTerm1).isChecked
        }else{
            findViewById<CheckBox>(R.id.chSelectDates).isChecked = !findViewById<CheckBox>(R.id.chSelectDates).isChecked
        }
        if (optionDurationSelected == 1){
            // The term option starts today and ends at `END_DAY_YEAR`, both in `yyyy-MM-dd` form.
            startDateBooking = dateFormatterBD.format(Date())
            endDateBooking = END_DAY_YEAR
        }else{
            // Tag 4 leaves the dates empty until the dialog's assign button sets them. Closing the
            // dialog resets the whole duration choice.
            showChooseDates()
        }
    }
    /**
     * Clears the duration choice, the stored dates and the visible date-range label, which returns
     * the form to "no duration option selected".
     */
    private fun resetOptionDuration(){
        findViewById<CheckBox>(R.id.chTerm1).isChecked = false
        findViewById<CheckBox>(R.id.chSelectDates).isChecked = false
        startDateBooking = ""
        endDateBooking = ""
        findViewById<TextView>(R.id.lblDurationInfo).visibility = View.INVISIBLE
        optionDurationSelected = -1
    }


    /**
     * Reads the five AM boxes in weekday order and joins the ticked names with commas. Example:
     * Monday and Wednesday ticked gives "monday,wednesday"; none ticked gives "".
     */
    private fun processTextDaysAM(){
        var txt = ""
        if(findViewById<CheckBox>(R.id.chkMondayAM).isChecked){
            txt = "monday"
        }
        if(findViewById<CheckBox>(R.id.chkTuesdayAM).isChecked){
            txt = if(txt==""){
                "tuesday"
            }else{
                "$txt,tuesday"
            }
        }
        if(findViewById<CheckBox>(R.id.chkWednesdayAM).isChecked){
            txt = if(txt==""){
                "wednesday"
            }else{
                "$txt,wednesday"
            }
        }
        if(findViewById<CheckBox>(R.id.chkThursdayAM).isChecked){
            txt = if(txt==""){
                "thursday"
            }else{
                "$txt,thursday"
            }
        }
        if(findViewById<CheckBox>(R.id.chkFridayAM).isChecked){
            txt = if(txt==""){
                "friday"
            }else{
                "$txt,friday"
            }
        }
        textDaysAM = txt
    }
    /**
     * Same build as for AM, using the PM boxes, and the result goes to `textDaysPM`.
     */
    private fun processTextDaysPM(){
        var txt = ""
        if(findViewById<CheckBox>(R.id.chkMondayPM).isChecked){
            txt = "monday"
        }
        if(findViewById<CheckBox>(R.id.chkTuesdayPM).isChecked){
            txt = if(txt==""){
                "tuesday"
            }else{
                "$txt,tuesday"
            }
        }
        if(findViewById<CheckBox>(R.id.chkWednesdayPM).isChecked){
            txt = if(txt==""){
                "wednesday"
            }else{
                "$txt,wednesday"
            }
        }
        if(findViewById<CheckBox>(R.id.chkThursdayPM).isChecked){
            txt = if(txt==""){
                "thursday"
            }else{
                "$txt,thursday"
            }
        }
        if(findViewById<CheckBox>(R.id.chkFridayPM).isChecked){
            txt = if(txt==""){
                "friday"
            }else{
                "$txt,friday"
            }
        }
        textDaysPM = txt
    }



    /**
     * Shows the parts of the form that match the route type. Type 2 shows both days sections and
     * both route/stop sections. Types 0 and 1 keep only the first days section, relabelled "WEEK
     * DAYS", and the route/stop section of their own direction. With -1 nothing changes.
     */
    private fun compressUncompressViews(){
        if (indexRouteTypeSelected == 2){
            findViewById<TextView>(R.id.lblWeekdaysAM).text = "WEEK DAYS AM"
            findViewById<TextView>(R.id.lblWeekdaysPM).visibility = View.VISIBLE
            findViewById<ConstraintLayout>(R.id.clWeekDaysPM).visibility = View.VISIBLE
            findViewById<ConstraintLayout>(R.id.clRouteStopAM).visibility = View.VISIBLE
            findViewById<ConstraintLayout>(R.id.clRouteStopPM).visibility = View.VISIBLE
        }else if (indexRouteTypeSelected == 0){
            findViewById<TextView>(R.id.lblWeekdaysAM).text = "WEEK DAYS"
            findViewById<TextView>(R.id.lblWeekdaysPM).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.clWeekDaysPM).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.clRouteStopAM).visibility = View.VISIBLE
            findViewById<ConstraintLayout>(R.id.clRouteStopPM).visibility = View.GONE
        }else if (indexRouteTypeSelected == 1){
            findViewById<TextView>(R.id.lblWeekdaysAM).text = "WEEK DAYS"
            findViewById<TextView>(R.id.lblWeekdaysPM).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.clWeekDaysPM).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.clRouteStopAM).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.clRouteStopPM).visibility = View.VISIBLE
        }
    }



    /**
     * Collects one line per missing choice instead of stopping at the first one. The lines are
     * joined with newlines into one toast. Example: no student and no duration gives "- No student
     * selected\n- No duration option selected".
     */
    private fun isCorrectData():Boolean{
        var errors = ""
        if(indexChildSelected == -1){
            errors = if(errors ==""){
                "- No student selected"
            }else{
                "$errors\n- No student selected"
            }
        }
        // The AM day string is required for every route type, because single-direction bookings,
        // outbound included, take their days from the first days section.
        if(textDaysAM == ""){
            errors = if(errors ==""){
                "- No day selected"
            }else{
                "$errors\n- No day selected"
            }
        }
        // PM days are only required when both directions are booked.
        if (indexRouteTypeSelected == 2 && textDaysPM == ""){
            errors = if(errors ==""){
                "- No day PM selected"
            }else{
                "$errors\n- No day PM selected"
            }
        }
        if(optionDurationSelected == -1){
            errors = if(errors ==""){
                "- No duration option selected"
            }else{
                "$errors\n- No duration option selected"
            }
        }
        // Only the indices of the directions used by the chosen route type must be set.
        if((indexRouteTypeSelected != 1 && indexRouteAMSelected == -1) || (indexRouteTypeSelected != 0 && indexRoutePMSelected == -1)){
            errors = if(errors ==""){
                "- No route selected"
            }else{
                "$errors\n- No route selected"
            }
        }
        // The stop check uses the same direction rule as the route check. A route without stops
        // leaves its stop index at -1 and fails here.
        if((indexRouteTypeSelected != 1 && indexStopAMSelected == -1) || (indexRouteTypeSelected != 0 && indexStopPMSelected == -1)){
            errors = if(errors ==""){
                "- No stop selected"
            }else{
                "$errors\n- No stop selected"
            }
        }
        return if(errors == ""){
            true
        }else{
            showFailToast(this, errors)
            false
        }
    }

    /**
     * Counts the ticked AM boxes, and adds the PM boxes only when both directions are booked.
     * Example: five AM days plus Monday and Tuesday PM gives 7, which `book` sends as
     * `journeysPerWeek`.
     */
    private fun countDaysSelected():Int{
        var res = 0
        if(findViewById<CheckBox>(R.id.chkMondayAM).isChecked){
            res += 1
        }
        if(findViewById<CheckBox>(R.id.chkTuesdayAM).isChecked){
            res += 1
        }
        if(findViewById<CheckBox>(R.id.chkWednesdayAM).isChecked){
            res += 1
        }
        if(findViewById<CheckBox>(R.id.chkThursdayAM).isChecked){
            res += 1
        }
        if(findViewById<CheckBox>(R.id.chkFridayAM).isChecked){
            res += 1
        }
        if (indexRouteTypeSelected == 2) {
            if(findViewById<CheckBox>(R.id.chkMondayPM).isChecked){
                res += 1
            }
            if(findViewById<CheckBox>(R.id.chkTuesdayPM).isChecked){
                res += 1
            }
            if(findViewById<CheckBox>(R.id.chkWednesdayPM).isChecked){
                res += 1
            }
            if(findViewById<CheckBox>(R.id.chkThursdayPM).isChecked){
                res += 1
            }
            if(findViewById<CheckBox>(R.id.chkFridayPM).isChecked){
                res += 1
            }
        }
        return res
    }

    /**
     * Builds a form body using bracketed keys. Both directions produce two bookings, AM at index 0
     * and PM at index 1, which share the student and the dates. A single direction produces only
     * index 0. The indices are expected to have passed `isCorrectData` first.
     */
    private fun book(){
        val body = hashMapOf<String, String>()
        if (indexRouteTypeSelected == 2){
            body["bookings[0][idStudent]"] = allChildren[indexChildSelected].idStudent.toString()
            body["bookings[0][period]"] = "day"
            // `date` is always today in `yyyy-MM-dd` form, separate from the booking's start and
            // end.
            body["bookings[0][date]"] =  dateFormatterBD.format(Date())
            body["bookings[0][postcode]"] = ""
            body["bookings[0][idRoute]"] = allRouteAM[indexRouteAMSelected].idRoute.toString()
            body["bookings[0][idStop]"] = allRouteAM[indexRouteAMSelected].stops[indexStopAMSelected].idStop.toString()
            body["bookings[0][days]"] = textDaysAM
            body["bookings[0][dateStart]"] = startDateBooking
            body["bookings[0][dateEnd]"] = endDateBooking

            body["bookings[1][idStudent]"] = allChildren[indexChildSelected].idStudent.toString()
            body["bookings[1][period]"] = "day"
            body["bookings[1][date]"] =  dateFormatterBD.format(Date())
            body["bookings[1][postcode]"] = ""
            body["bookings[1][idRoute]"] = allRoutePM[indexRoutePMSelected].idRoute.toString()
            body["bookings[1][idStop]"] = allRoutePM[indexRoutePMSelected].stops[indexStopPMSelected].idStop.toString()
            body["bookings[1][days]"] = textDaysPM
            body["bookings[1][dateStart]"] = startDateBooking
            body["bookings[1][dateEnd]"] = endDateBooking
        }else{
            // Type 0 takes the AM route and stop; any other type reaching here takes the PM ones.
            // In both cases the days come from `textDaysAM`.
            val routeId = if(indexRouteTypeSelected == 0) allRouteAM[indexRouteAMSelected].idRoute else allRoutePM[indexRoutePMSelected].idRoute
            val stopId =   if(indexRouteTypeSelected == 0) allRouteAM[indexRouteAMSelected].stops[indexStopAMSelected].idStop else allRoutePM[indexRoutePMSelected].stops[indexStopPMSelected].idStop
            body["bookings[0][idStudent]"] = allChildren[indexChildSelected].idStudent.toString()
            body["bookings[0][period]"] = "day"
            body["bookings[0][date]"] =  dateFormatterBD.format(Date())
            body["bookings[0][postcode]"] = ""
            body["bookings[0][idRoute]"] = routeId.toString()
            body["bookings[0][idStop]"] = stopId.toString()
            body["bookings[0][days]"] = textDaysAM
            body["bookings[0][dateStart]"] = startDateBooking
            body["bookings[0][dateEnd]"] = endDateBooking
        }
        body["campus"] = ""
        body["journeysPerWeek"] = countDaysSelected().toString()
        body["durationBooking"] = optionDurationSelected.toString()
        // The button stays disabled and the progress bar visible until either callback runs, so a
        // second tap cannot send a duplicate request while one is pending.
        findViewById<Button>(R.id.btnBook).isEnabled = false
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        buildApiClient(this@BookingHurstActivity)?.postInsertBookingHD(body)?.enqueue(object:
            Callback<ResponseBody> {
            override fun onResponse(
                call: Call<ResponseBody>,
                response: Response<ResponseBody>
            ) {
                // Both the response and failure paths restore the button and progress bar before
                // showing any message.
                findViewById<Button>(R.id.btnBook).isEnabled = true
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                // Only 402, 410 and 411 have a dedicated message. Any other non-success code shows
                // a general failure message.
                if (response.isSuccessful){
                    // Every call in this class passes false as `goHome`, so OK only dismisses the
                    // popup and the form stays open.
                    showPopupMessageConfirm(false, "Booking request confirmed", true)
                }else if (response.code() == 402){
                    showPopupMessageConfirm(false, "Bus capacity is full for some of the days requested and no booking has been made. Please contact the transport department for assistance", false)
                }else if (response.code() == 410){
                    showPopupMessageConfirm(false, "The booking could not be completed because your child has a scheduled absence within the date range you have selected in the booking. Please go to SchoolBustracker and enter 'Journey Cancellations' to manage your absences or contact the transport department for assistance", false)
                }else if (response.code() == 411){
                    showPopupMessageConfirm(false, "The days of the week you have selected are not valid for the dates you have selected", false)
                }else{
                    showFailToast(this@BookingHurstActivity, getString(R.string.connect_error))
                }
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                showFailToast(this@BookingHurstActivity, getString(R.string.connect_error))
                findViewById<Button>(R.id.btnBook).isEnabled = true
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
            }

        })
    }

    @SuppressLint("SetTextI18n")
    private fun showChooseDates() {
        // Opens a dialog where the user picks a start and an end date. Each picker writes
        // `dd/MM/yyyy` text into a label. Assign parses both labels, checks their order, and
        // stores them as the booking dates.
        val dialogo = Dialog(this)
        dialogo.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialogo.setContentView(R.layout.dialog_choose_date)

        val formatter = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
        // Only this end-date label is set in code; the others keep their layout text.
        dialogo.findViewById<TextView>(R.id.lblEndDateChangeRouteSbt).text = "End Date:"

        //SAVE CHANGES
        dialogo.findViewById<Button>(R.id.btnAssign).setOnClickListener {
            // The label text is parsed back to a `Date` and reformatted as `yyyy-MM-dd`. Because
            // year, month and day are zero-padded in that order, comparing the strings compares
            // the dates.
            val dateStartTxt = dateFormatterBD.format(dateFormatterPretty.parse(dialogo.findViewById<TextView>(R.id.spnStartDateChooseDatesSbt).text.toString())!!)
            val dateEndTxt = dateFormatterBD.format(dateFormatterPretty.parse(dialogo.findViewById<TextView>(R.id.spnEndDateChangeRouteSbt).text.toString())!!)
            // A reversed range shows a toast and keeps the dialog open without storing anything.
            // Equal dates pass.
            if (dateEndTxt < dateStartTxt) {
                showFailToast(this, getString(R.string.end_date_cannot_earlier_start_date))
                return@setOnClickListener
            }
            startDateBooking = dateStartTxt
            //endDate
            endDateBooking= dateEndTxt
            // The label shows the range in the `dd/MM/yyyy` form the user picked, while the stored
            // fields keep the API form.
            findViewById<TextView>(R.id.lblDurationInfo).text = String.format("From %s to %s", dialogo.findViewById<TextView>(R.id.spnStartDateChooseDatesSbt).text.toString(), dialogo.findViewById<TextView>(R.id.spnEndDateChangeRouteSbt).text.toString())
            findViewById<TextView>(R.id.lblDurationInfo).visibility = View.VISIBLE
            dialogo.dismiss()
        }


        // Each listener updates the shared calendar first, so reopening a picker starts at the
        // last chosen day, and then shows that day in its label.
        startDate =
            DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
                startDayCalendar.set(Calendar.YEAR, year)
                startDayCalendar.set(Calendar.MONTH, month)
                startDayCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
                dialogo.findViewById<TextView>(R.id.spnStartDateChooseDatesSbt).text = formatter.format(startDayCalendar.time)
            }
        endDate = DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
            endDayCalendar.set(Calendar.YEAR, year)
            endDayCalendar.set(Calendar.MONTH, month)
            endDayCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
            dialogo.findViewById<TextView>(R.id.spnEndDateChangeRouteSbt).text = formatter.format(endDayCalendar.time)
        }

        // Both labels are filled from the calendars before any pick, so Assign always has text it
        // can parse.
        dialogo.findViewById<TextView>(R.id.spnStartDateChooseDatesSbt).text = formatter.format(startDayCalendar.time)
        dialogo.findViewById<TextView>(R.id.spnStartDateChooseDatesSbt).setOnClickListener {
            val datePickerDialog = DatePickerDialog( this,
                R.style.AppThemeDatePicker, startDate, startDayCalendar.get(Calendar.YEAR), startDayCalendar.get(Calendar.MONTH), startDayCalendar.get(Calendar.DAY_OF_MONTH))
            // The floor is today, so a start moved later can be moved back again.
            datePickerDialog.datePicker.minDate = System.currentTimeMillis()
            datePickerDialog.show()
        }
        dialogo.findViewById<TextView>(R.id.spnEndDateChangeRouteSbt).setOnClickListener {
            val datePickerDialog = DatePickerDialog( this,
                R.style.AppThemeDatePicker, endDate, endDayCalendar.get(Calendar.YEAR), endDayCalendar.get(Calendar.MONTH), endDayCalendar.get(Calendar.DAY_OF_MONTH))
            // The floor is the date currently held in endDayCalendar.
            datePickerDialog.datePicker.minDate = endDayCalendar.timeInMillis
            datePickerDialog.show()
        }
        dialogo.findViewById<TextView>(R.id.spnEndDateChangeRouteSbt).text = formatter.format(endDayCalendar.time)

        //CLOSE
        dialogo.findViewById<ImageView>(R.id.imgClosePopup).setOnClickListener {
            resetOptionDuration()
            dialogo.dismiss()
        }
        // Outside taps and back do not close the dialog. Leaving goes through Assign or the close
        // icon, which clears the duration choice.
        dialogo.setCancelable(false)

        val window: Window = dialogo.window!!
        val wlp: WindowManager.LayoutParams = window.attributes

        wlp.width = WindowManager.LayoutParams.MATCH_PARENT
        wlp.height = WindowManager.LayoutParams.WRAP_CONTENT
        // The transparent window background lets the layout's own shape show at the edges.
        dialogo.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogo.show()
    }

    /**
     * Shows a message popup with a success or failure icon. OK finishes the activity only when
     * `goHome` is true; the close icon only dismisses.
     */
    private fun showPopupMessageConfirm(goHome: Boolean, text: String, isSuccess: Boolean) {
        val dialogo = Dialog(this)
        dialogo.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialogo.setContentView(R.layout.dialog_message_booking)
        val imgvStatus = dialogo.findViewById<ImageView>(R.id.imgStatus)
        val lblMessage = dialogo.findViewById<TextView>(R.id.lblText)
        val btnOk = dialogo.findViewById<Button>(R.id.btnOk)
        lblMessage.text = text
        if (isSuccess){
            imgvStatus.setImageDrawable(this.getDrawable(R.drawable.icon_check_success))
        }else{
            imgvStatus.setImageDrawable(this.getDrawable(R.drawable.icon_error_fail))
        }
        btnOk.setOnClickListener {
            if (goHome) finish() else { dialogo.dismiss() }
        }
        dialogo.findViewById<ImageView>(R.id.imgClose).setOnClickListener {
            dialogo.dismiss()
        }
        // The size is applied after `show`, and `attributes` is assigned back so the full-width,
        // wrap-height values take effect on the visible window.
        dialogo.show()
        val window: Window = dialogo.window!!
        val wlp: WindowManager.LayoutParams = window.attributes
        wlp.width = WindowManager.LayoutParams.MATCH_PARENT
        wlp.height = WindowManager.LayoutParams.WRAP_CONTENT
        window.attributes = wlp
        dialogo.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

}
