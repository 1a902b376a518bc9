/*
 * Collects a bus booking for one student and sends it to the server. The user picks the student,
 * route type (AM/PM), campus, weekdays, a duration and a route stop. Spinner and dialog listeners
 * write these choices into activity fields, and book() reads those fields. Changing the student or
 * the route type calls resetDurationAndRoute, so the duration and route must be chosen after those
 * two. A route stop comes from one of two dialogs: a postcode search that lists nearby stops and
 * marks them on a map, or two linked spinners of routes and their stops. isCorrectData must pass
 * before book() posts the request, and the server's reply is shown in a result popup.
 */
package com.obvaria.sbt_integration.ui.sbt

import android.app.DatePickerDialog
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.model.RouteBooking
import com.obvaria.sbt_integration.ui.sbt.model.RouteShort
import com.obvaria.sbt_integration.ui.sbt.model.StudentSimple
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.showFailToast
import com.obvaria.sbt_integration.utils.userLogged
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions

import es.alesagal.recycleradapter.RecyclerAdapter

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Implements OnMapReadyCallback so that the MapView in the postcode dialog can hand its GoogleMap
 * back through onMapReady into gmap.
 */
class BookingBSGActivity : AppCompatActivity(), OnMapReadyCallback {

    /**
     * dateFormatterBD builds the yyyy-MM-dd strings sent to the server. dateFormatterPretty parses
     * the dd/MM/yyyy text shown in the date dialog, so a picked day goes from label text to
     * request text by parsing with one and formatting with the other.
     */
    var dateFormatterBD = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    var dateFormatterPretty = SimpleDateFormat("dd/MM/yyyy")
    /**
     * Holds the results of the last postcode search. drawRoutes reads it for both the list rows
     * and the map markers.
     */
    private var routesNear = ArrayList<RouteBooking>()
    /**
     * Null until onMapReady runs, and set back to null when the postcode dialog is dismissed.
     * Every use goes through ?., so map calls made while it is null do nothing.
     */
    private var gmap:GoogleMap? = null
    private var mAdapter: RecyclerAdapter<ViewHolderImpl>? = null
    /**
     * Filled by getChildren in server order, so a spinner position is also an index into this
     * list. indexChildSelected of -1 means no student chosen, and both isCorrectData and
     * processOptionDuration check for it.
     */
    var allChildren = ArrayList<StudentSimple>()
    var indexChildSelected = -1

    /**
     * Comma-joined weekday names in Monday-to-Friday order, rebuilt by processTextDays whenever a
     * day checkbox changes. An empty string means no day, which isCorrectData rejects.
     */
    var textDays = "monday,tuesday,wednesday,thursday,friday"
    /**
     * -1 means no duration, 1 means the current-year option and 2 means chosen dates. Only
     * processOptionDuration and the close button of the date dialog change it, and
     * resetDurationAndRoute sets it back to -1.
     */
    var optionDurationSelected = -1
    /**
     * yyyy-MM-dd strings sent as dateStart and dateEnd. They are empty while no duration is set.
     */
    var startDateBooking = ""
    var endDateBooking = ""

    /**
     * Assigned again each time showChooseDates opens, so each listener writes into the dialog that
     * is currently open.
     */
    lateinit var startDate: DatePickerDialog.OnDateSetListener
    lateinit var endDate: DatePickerDialog.OnDateSetListener

    /**
     * Points at the MapView of the latest postcode dialog. drawRoutes uses it, and drawRoutes is
     * only reached from that dialog's search callback, after this field has been assigned.
     */
    private lateinit var mapViewActivity: MapView
    /**
     * The highlighted row in the postcode results. It starts at 0, so the first result is
     * highlighted and the camera moves to it. It is not reset between searches.
     */
    private var indexRouteNearSelection = 0

    /**
     * Spinner labels by position: 0 is AM and 1 is PM. Route lookups send position + 1, so picking
     * "Outbound (PM)" at position 1 sends 2.
     */
    var allRouteType = arrayOf("Inbound (AM)", "Outbound (PM)")
    var indexRouteTypeSelected = -1

    /**
     * The label at indexCampusSelected is sent as the campus value itself, not its index.
     */
    var allCampus = arrayOf("Kings Campus", "Castle Campus")
    var indexCampusSelected = -1

    /**
     * -1 means no route or stop picked. Both route dialogs set these four fields together, and
     * resetDurationAndRoute clears them together.
     */
    var idStop = -1
    var idRoute = -1
    var route = ""
    var stop = ""

    /**
     * Both calendars start at the current moment. They are fields, so a picked day is kept when
     * the date dialog is opened again. The end picker uses startDayCalendar as its minimum.
     */
    var startDayCalendar = Calendar.getInstance()
    var endDayCalendar = Calendar.getInstance()

    /**
     * getChildren is asynchronous, so the child spinner is filled only after the route-type and
     * campus spinners exist. loadStudent, run from the child spinner's listener, moves the
     * route-type spinner's selection.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_booking_bsg)

        click()

        // Students book for themselves, so the child spinner is disabled instead of hidden. It is
        // still filled by getChildren, and the spinner's initial selection of its first row sets
        // indexChildSelected without any user action.
        if (userLogged?.permission == "student"){
            findViewById<TextView>(R.id.lblSelectChild).text = "YOUR NAME"
            findViewById<ImageView>(R.id.imgSpinnerChild).visibility = View.INVISIBLE
            findViewById<Spinner>(R.id.spnChild).isEnabled = false
        }

        setupSpnRouteType()
        setupSpnCampus()
        getChildren()
    }

    /**
     * Day checkboxes use checked-change listeners. The two duration checkboxes use click
     * listeners, because processOptionDuration sets isChecked from code. That fires checked-change
     * listeners but not click listeners, so a click listener avoids re-entering the method.
     */
    private fun click(){
        findViewById<ImageView>(R.id.imgClose).setOnClickListener { finish() }
        findViewById<Button>(R.id.btnBook).setOnClickListener {
            if(isCorrectData()){
                book()
            }
        }
        // Every day box rebuilds the whole textDays string instead of adding or removing one name,
        // so the order stays Monday to Friday whatever order the boxes are clicked in.
        findViewById<CheckBox>(R.id.chkMonday).setOnCheckedChangeListener{ buttonView, isChecked ->
            processTextDays()
        }
        findViewById<CheckBox>(R.id.chkTuesday).setOnCheckedChangeListener{ buttonView, isChecked ->
            processTextDays()
        }
        findViewById<CheckBox>(R.id.chkWednesday).setOnCheckedChangeListener{ buttonView, isChecked ->
            processTextDays()
        }
        findViewById<CheckBox>(R.id.chkThursday).setOnCheckedChangeListener{ buttonView, isChecked ->
            processTextDays()
        }
        findViewById<CheckBox>(R.id.chkFriday).setOnCheckedChangeListener{ buttonView, isChecked ->
            processTextDays()
        }
        findViewById<CheckBox>(R.id.chCurrentYear).setOnClickListener{
            processOptionDuration(1)
        }
        findViewById<CheckBox>(R.id.chSelectDates).setOnClickListener{
            processOptionDuration(2)
        }
        findViewById<TextView>(R.id.txtSelectRoute).setOnClickListener{
            showAlertPickRouteStop()
        }
    }

    /**
     * Loads the students the user may book for. If buildApiClient returns null, the ?. chain sends
     * no request and shows no toast. A non-success code and a network failure both show the same
     * connection toast.
     */
    private fun getChildren(){
        buildApiClient(this)
            ?.getStudentsSimple()
            ?.enqueue(object : Callback<ArrayList<StudentSimple>> {
                override fun onResponse(
                    call: Call<ArrayList<StudentSimple>>,
                    response: Response<ArrayList<StudentSimple>>
                ) {
                    if (response.isSuccessful){
                        allChildren = response.body()!!
                        setupSpnChilds()
                    }else{
                        showFailToast(this@BookingBSGActivity,getString(R.string.connect_error))
                    }
                }

                override fun onFailure(call: Call<ArrayList<StudentSimple>>, t: Throwable) {
                    showFailToast(this@BookingBSGActivity,getString(R.string.connect_error))
                }
            })
    }

    /**
     * Names are added in allChildren order, so a spinner position maps directly to a student
     * index. The listener is set before the adapter so that the spinner's first selection event is
     * handled.
     */
    private fun setupSpnChilds(){
        val childNames = ArrayList<String>()
        allChildren.forEach {
            childNames.add(it.name)
        }

        val spnItems = ArrayAdapter(this, R.layout.item_spinner, R.id.lblTextSpinner, childNames)
        spnItems.setDropDownViewResource(R.layout.item_spinner)

        findViewById<Spinner>(R.id.spnChild).onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {

                // The allowed duration options depend on the student's travel type, so a new
                // student clears any chosen duration and route before loadStudent shows the type
                // and sets the route type.
                override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                    indexChildSelected = position

                    resetDurationAndRoute()
                    loadStudent()
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                }
            }
        findViewById<Spinner>(R.id.spnChild).adapter = spnItems
    }

    /**
     * The array is copied into an ArrayList for the adapter, and positions match allRouteType
     * indexes.
     */
    private fun setupSpnRouteType(){
        val allRouteType = ArrayList<String>()
        this.allRouteType.forEach {
            allRouteType.add(it)
        }

        val spnItems = ArrayAdapter(this, R.layout.item_spinner, R.id.lblTextSpinner, allRouteType)
        spnItems.setDropDownViewResource(R.layout.item_spinner)

        findViewById<Spinner>(R.id.spnRouteType).onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {

                override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                    // The listener also fires when loadStudent sets the selection from code. The
                    // reset runs only on a real change: if the index is 0 and 0 is set again,
                    // nothing is cleared. If it moves to 1, the route chosen from the AM list is
                    // cleared, because route lists are fetched per route type.
                    if(indexRouteTypeSelected != position){
                        resetDurationAndRoute()
                    }
                    indexRouteTypeSelected = position
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                }
            }
        findViewById<Spinner>(R.id.spnRouteType).adapter = spnItems
    }

    /**
     * Changing the campus only records the index and clears nothing.
     */
    private fun setupSpnCampus(){
        val allCampus = ArrayList<String>()
        this.allCampus.forEach {
            allCampus.add(it)
        }

        val spnItems = ArrayAdapter(this, R.layout.item_spinner, R.id.lblTextSpinner, allCampus)
        spnItems.setDropDownViewResource(R.layout.item_spinner)

        findViewById<Spinner>(R.id.spnCampus).onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {

                override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                    indexCampusSelected = position
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                }
            }
        findViewById<Spinner>(R.id.spnCampus).adapter = spnItems
    }

    /**
     * Uses the student at indexChildSelected, so it runs only after a spinner selection. An empty
     * travel type is shown as "BAYG". "PM Only Season Ticket" moves the route type to PM, and
     * every other type moves it to AM.
     */
    private fun loadStudent(){
        if(allChildren[indexChildSelected].currentTravelType == ""){
            findViewById<TextView>(R.id.lblValueCurrentType).text = "BAYG"
        }else{
            findViewById<TextView>(R.id.lblValueCurrentType).text = allChildren[indexChildSelected].currentTravelType
        }

        if(allChildren[indexChildSelected].currentTravelType == "PM Only Season Ticket"){
            findViewById<Spinner>(R.id.spnRouteType).setSelection(1)
        }else{
            findViewById<Spinner>(R.id.spnRouteType).setSelection(0)
        }
    }

    /**
     * Collects one "- " line for each missing choice and shows them together in one toast. For
     * example, no days and no route gives "- No day selected\n- No route selected". It returns
     * true only when no line was added.
     */
    private fun isCorrectData():Boolean{
        var textAlert = ""
        if(indexChildSelected == -1){
            if(textAlert == ""){
                textAlert = "- No student selected"
            }else{
                textAlert += "\n- No student selected"
            }
        }
        if(textDays == ""){
            if(textAlert == ""){
                textAlert = "- No day selected"
            }else{
                textAlert += "\n- No day selected"
            }
        }
        if(optionDurationSelected == -1){
            if(textAlert == ""){
                textAlert = "- No duration option selected"
            }else{
                textAlert += "\n- No duration option selected"
            }
        }
        if(idRoute == -1){
            if(textAlert == ""){
                textAlert = "- No route selected"
            }else{
                textAlert += "\n- No route selected"
            }
        }

        if(textAlert == ""){
            return true
        }else{
            showFailToast(this,textAlert)
            return false
        }
    }

    /**
     * Sends one booking in bracketed form-field names under index 0. date is today in yyyy-MM-dd,
     * days is the comma list, and dateStart and dateEnd come from the duration choice. The request
     * runs only after isCorrectData has passed.
     */
    private fun book(){
        val params = HashMap<String, String>()
        params["bookings[0][idStudent]"] = allChildren[indexChildSelected].idStudent.toString()
        params["bookings[0][period]"] = "day"
        params["bookings[0][date]"] = dateFormatterBD.format(Date())
        params["bookings[0][postcode]"] = ""
        params["bookings[0][idRoute]"] = idRoute.toString()
        params["bookings[0][idStop]"] = idStop.toString()
        params["bookings[0][days]"] = textDays
        params["bookings[0][dateStart]"] = startDateBooking
        params["bookings[0][dateEnd]"] = endDateBooking
        // The campus text is taken from allCampus by indexCampusSelected.
        params["campus"] = allCampus[indexCampusSelected]

        // The button stays disabled and the spinner visible until a callback runs. Both callbacks
        // turn them back, so a second tap cannot send the same request twice while one is pending.
        findViewById<Button>(R.id.btnBook).isEnabled = false
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE

        buildApiClient(this)
            ?.postInsertBookingBSG(params)
            ?.enqueue(object : Callback<ResponseBody> {
                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    findViewById<Button>(R.id.btnBook).isEnabled = true
                    findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE

                    // On success, the chosen-dates option (2) gets a longer message about
                    // tracking, and any other option gets a short confirmation. goHome is false,
                    // so the activity stays open after OK.
                    if (response.isSuccessful){
                        if(optionDurationSelected == 2){
                            showPopupMessageConfirm(false, "Booking completed successfully. Remember that if the route has already been started you will only have tracking once the passenger has boarded the vehicle", true)
                        }else {
                            showPopupMessageConfirm(false, "Booking request confirmed", true)
                        }
                    }else{
                        // 402 gets its own message; any other non-success code gets a general one.
                        if(response.code() == 402){
                            showPopupMessageConfirm(false, "Bus capacity is full for some of the days requested and no booking has been made. Please contact the transport department for assistance", false)
                        }else{
                            showFailToast(this@BookingBSGActivity,getString(R.string.connect_error))
                        }
                    }
                }
                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    showFailToast(this@BookingBSGActivity,getString(R.string.connect_error))
                    findViewById<Button>(R.id.btnBook).isEnabled = true
                    findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                }
            })
    }

    /**
     * Reads all five boxes each time. For example, Tuesday and Thursday checked gives
     * "tuesday,thursday", and no box checked gives "", which blocks booking.
     */
    private fun processTextDays(){
        var textDate = ""

        if(findViewById<CheckBox>(R.id.chkMonday).isChecked){
            textDate = "monday"
        }
        if(findViewById<CheckBox>(R.id.chkTuesday).isChecked){
            textDate = if(textDate == ""){
                "tuesday"
            } else{
                "$textDate,tuesday"
            }
        }
        if(findViewById<CheckBox>(R.id.chkWednesday).isChecked){
            textDate = if(textDate == ""){
                "wednesday"
            } else{
                "$textDate,wednesday"
            }
        }
        if(findViewById<CheckBox>(R.id.chkThursday).isChecked){
            textDate = if(textDate == ""){
                "thursday"
            } else{
                "$textDate,thursday"
            }
        }
        if(findViewById<CheckBox>(R.id.chkFriday).isChecked){
            textDate = if(textDate == ""){
                "friday"
            } else{
                "$textDate,friday"
            }
        }

        textDays = textDate
    }

    /**
     * Clears the duration choice (both boxes, option, dates, info label) and the route choice
     * (ids, names, route label), leaving no duration or route from an earlier student or route
     * type.
     */
    private fun resetDurationAndRoute(){
        findViewById<CheckBox>(R.id.chCurrentYear).isChecked = false
        findViewById<CheckBox>(R.id.chSelectDates).isChecked = false
        optionDurationSelected = -1
        startDateBooking = ""
        endDateBooking = ""
        findViewById<TextView>(R.id.lblDurationInfo).visibility = View.INVISIBLE


        idRoute = -1
        idStop = -1
        route = ""
        stop = ""
        findViewById<TextView>(R.id.txtSelectRoute).text = ""
    }

    /**
     * Both boxes and all duration state are cleared first, so the two boxes act like radio buttons
     * and a refused choice leaves neither checked. Only option 1 is checked against the student's
     * travel type. Option 2 goes straight to the date dialog.
     */
    private fun processOptionDuration(optionSelected: Int){
        findViewById<CheckBox>(R.id.chCurrentYear).isChecked = false
        findViewById<CheckBox>(R.id.chSelectDates).isChecked = false
        startDateBooking = ""
        endDateBooking = ""
        findViewById<TextView>(R.id.lblDurationInfo).visibility = View.INVISIBLE
        optionDurationSelected = -1

        // Every branch tests optionSelected == 1 first, and the missing-student branch comes
        // before the rest. Because && stops early, allChildren is never indexed with -1 here.
        if(optionSelected == 1 && indexChildSelected == -1){
            showFailToast(this,"- No student selected")
        }else if(optionSelected == 1 && (allChildren[indexChildSelected].currentTravelType == "" || allChildren[indexChildSelected].currentTravelType == "BAYG")){
            showFailToast(this,"Your 'BAYG' travel type does not allow 'Current Term' bookings")
        }else if(optionSelected == 1 && allChildren[indexChildSelected].currentTravelType == "AM Only Season Ticket" && indexRouteTypeSelected == 1){
            showFailToast(this,"Your current travel type does not allow 'Current Year' bookings on PM routes.")
        }else if(optionSelected == 1 && allChildren[indexChildSelected].currentTravelType == "PM Only Season Ticket" && indexRouteTypeSelected == 0){
            showFailToast(this,"Your current travel type does not allow 'Current Year' bookings on AM routes.")
        }else {

            optionDurationSelected = optionSelected

            if (optionSelected == 1) {
                // Both boxes were unchecked just above, so toggling here always leaves the chosen
                // box checked.
                findViewById<CheckBox>(R.id.chCurrentYear).isChecked =!findViewById<CheckBox>(R.id.chCurrentYear).isChecked
            } else {
                findViewById<CheckBox>(R.id.chSelectDates).isChecked = !findViewById<CheckBox>(R.id.chSelectDates).isChecked
            }


            // The current-year option starts today and ends on the fixed end date in the literal
            // below. Chosen dates stay empty until the dialog's Assign button fills them.
            if (optionDurationSelected == 1) {
                startDateBooking = dateFormatterBD.format(Date())
                endDateBooking = "2024-07-05"
            } else {
                showChooseDates()
            }
        }
    }

    /**
     * The dialog shows the start and end days as dd/MM/yyyy text. Assign checks their order,
     * converts them to yyyy-MM-dd into startDateBooking and endDateBooking, and shows the info
     * label. The close icon undoes the duration choice instead.
     */
    private fun showChooseDates(){
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_choose_date)

        val myFormatDay = "dd/MM/yyyy"
        val dateFormatDay = SimpleDateFormat(myFormatDay, Locale.getDefault())

        dialog.findViewById<TextView>(R.id.lblEndDateChangeRouteSbt).text = "End Date:\n(Leave blank to repeat the booking until the end of the current year)"

        startDate =
            DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
                startDayCalendar[Calendar.YEAR] = year
                // DatePicker months are zero-based like Calendar.MONTH, so the value is copied
                // without adjustment.
                startDayCalendar[Calendar.MONTH] = monthOfYear
                startDayCalendar[Calendar.DAY_OF_MONTH] = dayOfMonth
                dialog.findViewById<TextView>(R.id.spnStartDateChooseDatesSbt).text = dateFormatDay.format(startDayCalendar.time)
            }

        endDate =
            DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
                endDayCalendar[Calendar.YEAR] = year
                endDayCalendar[Calendar.MONTH] = monthOfYear
                endDayCalendar[Calendar.DAY_OF_MONTH] = dayOfMonth
                dialog.findViewById<TextView>(R.id.spnEndDateChangeRouteSbt).text = dateFormatDay.format(endDayCalendar.time)
            }

        // The start label is filled at once, so Assign can parse a start day even if the user
        // never opens the start picker.
        dialog.findViewById<TextView>(R.id.spnStartDateChooseDatesSbt).text = dateFormatDay.format(startDayCalendar.time)
        dialog.findViewById<TextView>(R.id.spnStartDateChooseDatesSbt).setOnClickListener {
            val datePickerDialog = DatePickerDialog(this, R.style.AppThemeDatePicker,startDate,
                startDayCalendar[Calendar.YEAR],
                startDayCalendar[Calendar.MONTH],
                startDayCalendar[Calendar.DAY_OF_MONTH])
            // The start picker cannot go before now. The end picker below cannot go before the
            // chosen start.
            datePickerDialog.datePicker.minDate = System.currentTimeMillis()
            datePickerDialog.show()
        }

        dialog.findViewById<TextView>(R.id.spnEndDateChangeRouteSbt).setOnClickListener {
            val datePickerDialog = DatePickerDialog(this, R.style.AppThemeDatePicker,endDate,
                endDayCalendar[Calendar.YEAR],
                endDayCalendar[Calendar.MONTH],
                endDayCalendar[Calendar.DAY_OF_MONTH])
            datePickerDialog.datePicker.minDate = startDayCalendar.timeInMillis
            datePickerDialog.show()
        }

        dialog.findViewById<Button>(R.id.btnAssign).setOnClickListener {
            // The end picker's minimum applies only when it opens, so a start moved later
            // afterwards could pass the end day. This check catches that, shows a toast and keeps
            // the dialog open. A blank end label skips the check.
            if(dialog.findViewById<TextView>(R.id.spnEndDateChangeRouteSbt).text.isNotEmpty() && dateFormatterPretty.parse(dialog.findViewById<TextView>(R.id.spnEndDateChangeRouteSbt).text.toString()).before(dateFormatterPretty.parse(dialog.findViewById<TextView>(R.id.spnStartDateChooseDatesSbt).text.toString()))){
                showFailToast(this,getString(R.string.end_date_cannot_earlier_start_date))
                return@setOnClickListener
            }
            startDateBooking = dateFormatterBD.format(dateFormatterPretty.parse(dialog.findViewById<TextView>(R.id.spnStartDateChooseDatesSbt).text.toString()))

            // With an end day, both dates are shown and the end is converted. With a blank end,
            // the booking runs to the fixed end literal below.
            if(dialog.findViewById<TextView>(R.id.spnEndDateChangeRouteSbt).text.isNotEmpty()){
                findViewById<TextView>(R.id.lblDurationInfo).text = String.format("From %s to %s",dialog.findViewById<TextView>(R.id.spnStartDateChooseDatesSbt).text.toString(),dialog.findViewById<TextView>(R.id.spnEndDateChangeRouteSbt).text.toString())
                endDateBooking = dateFormatterBD.format(dateFormatterPretty.parse(dialog.findViewById<TextView>(R.id.spnEndDateChangeRouteSbt).text.toString()))
            }else{
                findViewById<TextView>(R.id.lblDurationInfo).text = String.format("From %s to the end of the current year",dialog.findViewById<TextView>(R.id.spnStartDateChooseDatesSbt).text.toString())
                endDateBooking = "2024-07-05"
            }
            findViewById<TextView>(R.id.lblDurationInfo).visibility = View.VISIBLE

            dialog.dismiss()
        }

        // Closing without Assign clears the option and dates, so the checked box never stands for
        // dates that were never set.
        dialog.findViewById<ImageView>(R.id.imgClosePopup).setOnClickListener {
            findViewById<CheckBox>(R.id.chCurrentYear).isChecked = false
            findViewById<CheckBox>(R.id.chSelectDates).isChecked = false
            optionDurationSelected = -1
            startDateBooking = ""
            endDateBooking = ""
            findViewById<TextView>(R.id.lblDurationInfo).visibility = View.INVISIBLE
            dialog.dismiss()
        }

        // Not cancelable, so Back and outside taps do nothing, and only Assign or the close icon
        // can end the dialog and settle the duration state.
        dialog.setCancelable(false)
        dialog.window!!.attributes.width = WindowManager.LayoutParams.MATCH_PARENT
        dialog.window!!.attributes.height = WindowManager.LayoutParams.WRAP_CONTENT
        dialog.window!!.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        dialog.show()
    }

    /**
     * which is the tapped row index. Row 2 (Cancel) matches no branch, so the list dialog just
     * closes.
     */
    private fun showAlertPickRouteStop(){
        val items = arrayOf<CharSequence>(
            "By Postcode",
            "By Manual search",
            "Cancel")
        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.how_select_route)
            .setItems(items) { dialog, which ->

                when (which) {
                    0 -> {
                        showDialogSelectRoute()
                    }

                    1 -> {
                        showDialogManuallySelectRoute()
                    }
                }
            }
        builder.create()
        builder.show()
    }

    /**
     * The local index and list variables are captured by the listeners below and by the save
     * button. The route spinner is filled by an asynchronous request, and the stop spinner is
     * rebuilt each time a route is selected.
     */
    private fun showDialogManuallySelectRoute(){
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_select_route_manually)
        val imgClose = dialog.findViewById<ImageView>(R.id.imgClose)
        val spnRoute = dialog.findViewById<Spinner>(R.id.spnRoute)
        val spnStop = dialog.findViewById<Spinner>(R.id.spnStop)
        val btnSavePickRouteManually = dialog.findViewById<Button>(R.id.btnSavePickRouteManually)

        // Both indexes stay -1 until the routes arrive, so an early save fails the range check.
        var indexRouteSelected = -1
        var indexStopSelected = -1
        var routes =  ArrayList<RouteShort>()

        //setup spn route
        val allRoutesSpn = ArrayList<String>()
        val allStopSpn = ArrayList<String>()

        // The stop adapter is built before the route listener because that listener refills
        // allStopSpn and notifies this adapter.
        val spnItemsStops = ArrayAdapter(this, R.layout.item_spinner, R.id.lblTextSpinner, allStopSpn)
        spnItemsStops.setDropDownViewResource(R.layout.item_spinner)
        spnStop.onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {

                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    indexStopSelected = position
                }
                override fun onNothingSelected(parent: AdapterView<*>?) {
                }
            }
        spnStop.adapter = spnItemsStops

        val spnItemsRoutes = ArrayAdapter(this, R.layout.item_spinner, R.id.lblTextSpinner, allRoutesSpn)
        spnItemsRoutes.setDropDownViewResource(R.layout.item_spinner)
        spnRoute.onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {

                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    indexRouteSelected = position
                    // The stop list belongs to the chosen route, so it is rebuilt on every route
                    // change. Its index goes back to 0, and the stop spinner shows its first row.
                    allStopSpn.clear()
                    routes[position].stops.forEach {
                        allStopSpn.add(it.stop)
                    }

                    indexStopSelected = 0
                    spnItemsStops.notifyDataSetChanged()
                    spnStop.setSelection(0)
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                }
            }
        spnRoute.adapter = spnItemsRoutes

        // Sends the route type as indexRouteTypeSelected + 1, so the list matches the current
        // AM/PM choice. A non-success response has no branch, so both spinners stay empty.
        buildApiClient(this)
            ?.getAllRoutes(indexRouteTypeSelected + 1)
            ?.enqueue(object : Callback<ArrayList<RouteShort>> {
                override fun onResponse(
                    call: Call<ArrayList<RouteShort>>,
                    response: Response<ArrayList<RouteShort>>
                ) {
                    if (response.isSuccessful){
                        routes = response.body()!!
                        allRoutesSpn.clear()
                        routes.forEach {
                            allRoutesSpn.add(it.route)
                        }
                        // The route list is replaced and the adapter notified. The stop list is
                        // filled by the route listener when the spinner reports its selection.
                        indexRouteSelected = 0

                        spnItemsRoutes.notifyDataSetChanged()

                    }
                }

                override fun onFailure(call: Call<ArrayList<RouteShort>>, t: Throwable) {
                    showFailToast(this@BookingBSGActivity,getString(R.string.connect_error))
                }
            })

        imgClose.setOnClickListener {
            dialog.dismiss()
        }
        btnSavePickRouteManually.setOnClickListener {
            // Both indexes must fall in range. This rejects a save before routes load, with an
            // empty route list, or for a route that has no stops.
            if(indexRouteSelected !in routes.indices || indexStopSelected !in routes[indexRouteSelected].stops.indices){
                showFailToast(this,"- No route selected")
                return@setOnClickListener
            }
            // Copies the picked route and stop into the activity fields that isCorrectData and
            // book read, and shows them as "route: stop".
            findViewById<TextView>(R.id.txtSelectRoute).text = String.format("%s: %s",routes[indexRouteSelected].route,routes[indexRouteSelected].stops[indexStopSelected].stop)
            idStop = routes[indexRouteSelected].stops[indexStopSelected].idStop
            idRoute = routes[indexRouteSelected].idRoute
            route = routes[indexRouteSelected].route
            stop = routes[indexRouteSelected].stops[indexStopSelected].stop
            dialog.dismiss()
        }

        dialog.show()
        // The attributes are assigned back after changing them so that the new width and height
        // take effect on the shown window.
        dialog.window!!.attributes.width = WindowManager.LayoutParams.MATCH_PARENT
        dialog.window!!.attributes.height = WindowManager.LayoutParams.WRAP_CONTENT
        dialog.window!!.attributes = dialog.window!!.attributes
        dialog.window!!.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
    }

    /**
     * A MapView outside a fragment needs its lifecycle calls made by hand, so they are called here
     * and undone on dismiss. Search posts the postcode with the route type, stores the results in
     * routesNear and calls drawRoutes.
     */
    private fun showDialogSelectRoute(){
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_select_route)
        val imgClose = dialog.findViewById<ImageView>(R.id.imgClose)
        val txtPostCode = dialog.findViewById<EditText>(R.id.txtPostCode)
        val btnSearch = dialog.findViewById<Button>(R.id.btnSearch)
        val recyRoutes = dialog.findViewById<RecyclerView>(R.id.recyRoutes)
        mapViewActivity = dialog.findViewById<MapView>(R.id.mapView)
        val progressBar = dialog.findViewById<ProgressBar>(R.id.progressBar)

        //list of routes found for the postcode
        val layoutManager = LinearLayoutManager(this,
            LinearLayoutManager.VERTICAL, false)
        recyRoutes.layoutManager = layoutManager
        recyRoutes.addItemDecoration(
            DividerItemDecoration(
                this,
                layoutManager.orientation
            )
        )

        //setup google maps
        MapsInitializer.initialize(this)
        // onCreate and onResume must run before getMapAsync can deliver the map to onMapReady.
        mapViewActivity.onCreate(dialog.onSaveInstanceState())
        mapViewActivity.onResume()
        mapViewActivity.getMapAsync(this)
        // The view is copied into a local value so the dismiss listener destroys this dialog's map
        // even if a later dialog reassigns mapViewActivity.
        val dialogMapView = mapViewActivity
        dialog.setOnDismissListener {
            dialogMapView.onPause()
            dialogMapView.onDestroy()
            // Clearing gmap stops later calls from reaching a destroyed map, since every use goes
            // through ?..
            gmap = null
        }


        imgClose.setOnClickListener {
            dialog.dismiss()
        }
        btnSearch.setOnClickListener {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(txtPostCode.windowToken, 0)
            // An empty postcode only shows a toast and sends nothing.
            if(txtPostCode.text.isNotEmpty()) {
                // The field cannot be focused during the request. Both callbacks set
                // isFocusableInTouchMode back, which also makes it focusable again.
                txtPostCode.isFocusable = false
                progressBar.visibility = View.VISIBLE
                buildApiClient(this)
                    ?.postGetRoutesBookingParent(txtPostCode.text.toString(),indexRouteTypeSelected+1,"a","a")
                    ?.enqueue(object : Callback<ArrayList<RouteBooking>>{
                        override fun onResponse(call: Call<ArrayList<RouteBooking>>, response: Response<ArrayList<RouteBooking>>) {
                            // Only a successful reply replaces routesNear, so a failure leaves the
                            // previous list and markers.
                            if (response.isSuccessful){
                                routesNear = response.body()!!
                                drawRoutes(recyRoutes,dialog)
                            }
                            progressBar.visibility = View.GONE
                            txtPostCode.isFocusableInTouchMode = true
                        }
                        override fun onFailure(call: Call<ArrayList<RouteBooking>>, t: Throwable) {
                            progressBar.visibility = View.GONE
                            txtPostCode.isFocusableInTouchMode = true
                        }
                    })

            }else{
                showFailToast(this,getString(R.string.all_fields))
            }
        }

        dialog.show()
        dialog.window!!.attributes.width = WindowManager.LayoutParams.MATCH_PARENT
        dialog.window!!.attributes.height = WindowManager.LayoutParams.WRAP_CONTENT
        dialog.window!!.attributes = dialog.window!!.attributes
        dialog.window!!.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
    }

    /**
     * Hides the map when there are no results, clears old markers, then puts a new adapter over
     * routesNear and adds one marker per result if the map is ready. Choosing a row takes two
     * taps: the first highlights it and moves the camera there, and a second tap on the
     * highlighted row takes that stop and closes the dialog.
     */
    private fun drawRoutes(recyRoutes: RecyclerView, dialog: Dialog) {

        if(routesNear.isEmpty()){
            mapViewActivity.visibility = View.GONE
        }else{
            mapViewActivity.visibility = View.VISIBLE
        }

        gmap?.clear()

        mAdapter = object : RecyclerAdapter<ViewHolderImpl>(
            routesNear,
            R.layout.item_exam,
            ViewHolderImpl::class.java
        ){
            override fun onBindViewHolder(viewHolder: ViewHolderImpl, position: Int) {
                // pos is captured by the click lambda below, so the handler acts on the row this
                // holder was bound to.
                val pos = viewHolder.adapterPosition
                viewHolder.lblRoute.text = routesNear[pos].route
                viewHolder.lblStop.text = String.format("%s: %s",getString(R.string.stop),routesNear[pos].stop)
                viewHolder.lblTime.text = String.format("Estimated arrival: %s",routesNear[pos].expectedTime)

                // The camera moves while the highlighted row is being bound, so each rebind of
                // that row moves the map to its stop at zoom 18.
                if(indexRouteNearSelection == pos){
                    viewHolder.view.background = resources.getDrawable(R.color.Bluelight)
                    gmap?.animateCamera(CameraUpdateFactory.newLatLngZoom(
                        LatLng(routesNear[pos].latitude,routesNear[pos].longitude), 18f))
                }else{
                    viewHolder.view.background = resources.getDrawable(R.color.white)
                }

                viewHolder.view.setOnClickListener {
                    if(indexRouteNearSelection == pos){
                        findViewById<TextView>(R.id.txtSelectRoute).text = String.format("%s: %s",routesNear[pos].route,routesNear[pos].stop)
                        idStop = routesNear[pos].idStop
                        idRoute = routesNear[pos].idRoute
                        route = routesNear[pos].route
                        stop = routesNear[pos].stop
                        dialog.dismiss()
                    }else{
                        indexRouteNearSelection = pos
                        // notifyDataSetChanged rebinds every row, which moves the highlight colour
                        // and the camera to the new row.
                        notifyDataSetChanged()
                    }
                }

            }
        }

        recyRoutes.adapter = mAdapter

        // Markers are added after gmap?.clear(), so only this search's stops are shown. While gmap
        // is null, no markers are drawn.
        routesNear.forEach {
            gmap?.addMarker(MarkerOptions()
                .position(LatLng(it.latitude,it.longitude))
                .title(String.format("%s - %s",it.route,it.stop)))
        }
    }

    /**
     * goHome decides whether OK finishes the activity or only closes the popup, and every call in
     * this activity passes false. The close icon always just dismisses. isGoodMessage picks the
     * success or error icon.
     */
    private fun showPopupMessageConfirm(goHome: Boolean, message: String, isGoodMessage: Boolean){
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_message_booking)
        val imgClose = dialog.findViewById<ImageView>(R.id.imgClose)
        val lblText = dialog.findViewById<TextView>(R.id.lblText)
        val btnOk = dialog.findViewById<Button>(R.id.btnOk)

        lblText.text = message

        val imgStatus = dialog.findViewById<ImageView>(R.id.imgStatus)
        if(isGoodMessage){
            imgStatus.setImageDrawable(getDrawable(R.drawable.icon_check_success))
        }else{
            imgStatus.setImageDrawable(getDrawable(R.drawable.icon_error_fail))
        }

        btnOk.setOnClickListener {
            if(goHome){
                finish()
            } else {
                dialog.dismiss()
            }
        }
        imgClose.setOnClickListener {
            dialog.dismiss()
        }

        dialog.show()
        dialog.window!!.attributes.width = WindowManager.LayoutParams.MATCH_PARENT
        dialog.window!!.attributes.height = WindowManager.LayoutParams.WRAP_CONTENT
        dialog.window!!.attributes = dialog.window!!.attributes
        dialog.window!!.setBackgroundDrawable(
            ColorDrawable(
                Color.TRANSPARENT
            )
        )
    }

    /**
     * Binds the row views of R.layout.item_exam: the stop text goes into the lblDate view. The !!
     * makes holder creation fail if any of the three ids is missing from the layout.
     */
    class ViewHolderImpl(val view: View) : RecyclerView.ViewHolder(view) {
        val lblRoute = view.findViewById<TextView>(R.id.lblTitle)!!
        val lblStop = view.findViewById<TextView>(R.id.lblDate)!!
        val lblTime = view.findViewById<TextView>(R.id.lblTime)!!
    }

    /**
     * The map arrives asynchronously. A search that finishes before this runs fills the list but
     * draws no markers and moves no camera.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        gmap = googleMap
    }
}
