/*
 * Runs the booking screen where a parent or student picks children, a route type, a stop, a period
 * and weekdays, then collects priced bookings and submits them. A stop comes from a postcode
 * search shown in a list and on a map, or from route and stop spinners. Each chosen stop becomes
 * an OrderBooking, and addToList sends it for pricing. The checkout screen receives ordersBooking
 * and returns it edited, and insertBookings sends the list as indexed form fields. Many steps
 * branch on BuildConfig.idSchool, which changes visible views, labels, route-type codes and the
 * popups shown after submission.
 */
package com.obvaria.sbt_integration.ui.sbt

import android.app.Activity
import android.app.DatePickerDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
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

import com.obvaria.sbt_integration.BuildConfig
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.model.Login
import com.obvaria.sbt_integration.model.OrderBooking
import com.obvaria.sbt_integration.model.ResponseBooking
import com.obvaria.sbt_integration.model.RouteBooking
import com.obvaria.sbt_integration.ui.health.model.ChildHealth
import com.obvaria.sbt_integration.ui.sbt.model.RouteShort
import com.obvaria.sbt_integration.ui.sbt.model.StudentDays
import com.obvaria.sbt_integration.utils.UserTypes
import com.obvaria.sbt_integration.utils.askForDate
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.getUserLogged
import com.obvaria.sbt_integration.utils.showFailToast
import com.obvaria.sbt_integration.utils.textToVoice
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
import java.util.HashMap
import java.util.Locale

import kotlin.jvm.internal.Ref

import kotlinx.android.synthetic.main.activity_booking_service.*
import kotlinx.android.synthetic.main.dialog_choose_date.*
import kotlinx.android.synthetic.main.dialog_show_days.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Implements OnMapReadyCallback so the map in the postcode dialog can hand its GoogleMap back
 * through onMapReady, which stores it in gmap for drawRoutes to add markers.
 */
class BookingServiceActivity : AppCompatActivity(), OnMapReadyCallback {

    /**
     * Child spinner choice: -1 means every child in childs, otherwise an index into childs;
     * setupSpnChilds maps spinner positions onto this value.
     */
    private var childSelected = 0
    /**
     * Set only by onMapReady and cleared when the postcode dialog is dismissed, so markers are
     * drawn only while that dialog's map is alive and ready.
     */
    var gmap: GoogleMap?    = null
    /**
     * Index into routesNear of the stop used to build bookings; reset to 0 whenever routesNear is
     * replaced by a manual pick.
     */
    var indexRouteSelection = 0
    private var mAdapter : RecyclerAdapter<ViewHolderImpl>? = null
    var prefs : SharedPreferences? = null
    /**
     * Assigned each time the postcode dialog opens; drawRoutes reads it, so drawRoutes must not
     * run before that dialog has been shown once.
     */
    private lateinit var mapViewActivity:MapView
    var childs               = ArrayList<ChildHealth>()
    /**
     * Route direction code sent with route searches: 1 for the first entry of the route-type
     * spinner, 2 for the second.
     */
    private var routeSelected   = 1
    /**
     * Format used for every date sent to the API; the US locale keeps digits and separators fixed
     * whatever the device locale.
     */
    var simpleDB            = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    /**
     * Format of dates shown on screen; on-screen text is parsed with it and re-formatted with
     * simpleDB, so dd/MM/yyyy text becomes yyyy-MM-dd.
     */
    var simplePretty        = SimpleDateFormat("dd/MM/yyyy")
    var routesNear          = ArrayList<RouteBooking>()
    var ordersBooking       = ArrayList<OrderBooking>()
    /**
     * Period code sent as typeDate and period: "1" to "3" follow rb1 to rb3, and rb4 sets "4", or
     * "day" when idSchool is 37.
     */
    private var dateType        = "1"
    /**
     * Comma-joined lowercase weekday names, rebuilt by checkWeekDays just before a booking is
     * built.
     */
    private var days            = ""
    /**
     * Filled from the postcode search box and copied into every OrderBooking built afterwards, so
     * a manual pick keeps the last searched postcode.
     */
    private var currentPostcode = "" //Postcode to save in booking
    var priceTerm           = 300
    val PREFS_FILENAME      = "SHARED_PREFERENCES"
    /**
     * These calendars are fields, so a date picked in one date-range dialog is the starting value,
     * and for the start picker also the minimum, the next time the dialog opens.
     */
    var startDayCalendar : Calendar = Calendar.getInstance() // this will hold the selected date range
    var endDayCalendar : Calendar = Calendar.getInstance() // this will hold the selected date range
    /**
     * Range sent with bookings when dateType is "4"; an empty dateStart means no range was
     * assigned and the fields are left out.
     */
    private var dateStart = ""
    /**
     * Default sent as dateEnd when the range dialog is confirmed without an end date.
     */
    private var dateEnd = "0000-00-00"

    /**
     * Position chosen in the term spinner, -1 until the spinner reports a selection.
     */
    private var indexDulwichTermSelected = -1
    /**
     * Order matters: views are adjusted for students before the spinners are configured, then
     * children are fetched asynchronously and click handlers are attached. Route types load only
     * after the children arrive.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_booking_service)

        val userLogged: Login? = getUserLogged()
        // Students book only for themselves, so the child selector, start date and period radio
        // group are hidden, and the period is fixed to "4".
        if(userLogged?.permission == UserTypes.STUDENT.type){
            clChildChangeRouteSbt.visibility    = View.GONE
            lblStartDateChangeRouteSbt.visibility = View.GONE
            dateType = "4"
            radioGroup.visibility = View.GONE
            // With idSchool 11 a student must pick a date range at once; closing that dialog as a
            // student finishes the activity.
            if(BuildConfig.idSchool == 11) showChooseDates()
        }
        // Mode 0 is private mode, so the preferences file is readable only by this app.
        prefs           = getSharedPreferences(PREFS_FILENAME, 0)
        //Check if accessibility feature is enable
        if(prefs?.getBoolean("ACCESSIBILITY_SCREEN_TITTLE_VOICE", false)!!){
            textToVoice(this, "Booking Service")
        }

        if(BuildConfig.isPaymentMethods) btnAddToList.text    = getString(R.string.add_list)
        if(BuildConfig.idSchool == 22) configSpnTermDulwich()
        if(BuildConfig.idSchool == 11) configSpnCampus()
        getChildren()
        clicks()
    }

    var allOptionCampus = ArrayList<String>()
    var valueCampusSelected = ""
    /**
     * Each call appends both campus names again; the choice is kept in valueCampusSelected and
     * sent as the campus field by insertBookings.
     */
    fun configSpnCampus(){
        allOptionCampus.add("Kings Campus")
        allOptionCampus.add("Castle Campus")

        val adapterChilds                           = ArrayAdapter(this, R.layout.item_spinner, R.id.lblTextSpinner, allOptionCampus)
        adapterChilds.setDropDownViewResource(R.layout.item_spinner)
        spnCampus.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapterView: AdapterView<*>, view: View?, position: Int, id: Long) {
                // Stores the label text itself, not the position, because the API receives the
                // campus name.
                val part = allOptionCampus[position]
                valueCampusSelected = part
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        spnCampus.adapter = adapterChilds
        clCampus.visibility = View.VISIBLE
    }

    /**
     * Shows a one-entry term spinner and records the chosen position in indexDulwichTermSelected.
     */
    fun configSpnTermDulwich(){
        val allChilds                           = ArrayList<String>()
        imgSelectTermDulwich.visibility           = View.VISIBLE
        spnSelectTermDulwich.visibility          = View.VISIBLE
        allChilds.add("Current academic year (22/23)")
        val adapterChilds                           = ArrayAdapter(this, R.layout.item_spinner, R.id.lblTextSpinner, allChilds)
        adapterChilds.setDropDownViewResource(R.layout.item_spinner)
        spnSelectTermDulwich.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapterView: AdapterView<*>, view: View?, position: Int, id: Long) {
                indexDulwichTermSelected = position
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        spnSelectTermDulwich.adapter = adapterChilds
    }

    private fun clicks(){
        // The start date shows today in dd/MM/yyyy; bookings parse this text, so it must always
        // hold a date in that format.
        spnStartDateChangeRouteSbt.text = simplePretty.format(Date())
        spnStartDateChangeRouteSbt.setOnClickListener{
            askForDate(this, spnStartDateChangeRouteSbt, R.style.AppThemeDatePickerNote)
        }
        txtRouteChangeRouteSbt.setOnClickListener {
            // Outside idSchool 11 the stop is always found by postcode; 11 first asks whether to
            // search by postcode or pick manually.
            if(BuildConfig.idSchool != 11) showDialogSelectRoute() //Select by postcode
            else showAlertPickRouteStop()
        }
        // The rb1 to rb3 handlers share a pattern: they set the period code, hide the start date,
        // rebuild the route-type spinner, which resets it to its first entry, and clear any chosen
        // date range text.
        rb1.setOnCheckedChangeListener{_, isChecked ->
            if(isChecked) {
                dateType = "1"
                spnStartDateChangeRouteSbt.visibility = View.GONE
                loadRouteTypes()
                //Clear from to date
                lblFromTo.text = ""
            }
        }
        rb2.setOnCheckedChangeListener{_, isChecked ->
            if(isChecked) {
                dateType = "2"
                spnStartDateChangeRouteSbt.visibility = View.GONE
                loadRouteTypes()
                //Clear from to date
                lblFromTo.text = ""
            }
        }
        rb3.setOnCheckedChangeListener{_, isChecked ->
            if(isChecked) {
                dateType = "3"
                loadRouteTypes()
                spnStartDateChangeRouteSbt.visibility = View.GONE
                //Clear from to date
                lblFromTo.text = ""
            }
        }

        // Only rb4 can show the start-date field (idSchool 37) or open the date-range dialog
        // (idSchool 11). Its handler does not clear lblFromTo, so a range chosen earlier stays
        // displayed.
        rb4.setOnCheckedChangeListener{_, isChecked ->
            if(isChecked) {
                if(BuildConfig.idSchool != 37) dateType = "4" else {
                    dateType = "day"
                    spnStartDateChangeRouteSbt.visibility = View.VISIBLE
                }
                loadRouteTypes()
                if(BuildConfig.idSchool == 11) showChooseDates()
            }
        }

        /*BUTTON TO ASSIGN ROUTE TO CHILD - MUST ADD IT TO ARRAY FOR BOOKINGS LATER*/
        btnAddToList.setOnClickListener{
            // The route label is filled only after a postcode or manual pick, so non-empty text is
            // taken to mean routesNear holds a usable entry at indexRouteSelection.
            val route = txtRouteChangeRouteSbt.text
            if(route.isNotEmpty()){
                // Rebuilds days from the checkboxes; with every box unchecked days is empty and no
                // booking is made.
                checkWeekDays()
                if(days.isEmpty()) {
                    showFailToast(this, "You must select some day")
                }else{
                    // Disabled so repeated taps do not request prices twice; insertBookings
                    // re-enables it on a 402 response or a network failure.
                    btnAddToList.isEnabled = false
                    when(childSelected){
                        -1->{ //All the childs selected
                            // With "All" chosen, one booking is built per child with the same
                            // stop, period, days and start date. Each goes through addToList
                            // separately, so two children mean two pricing requests.
                            for(child in childs){
                                // Price starts at 0.0 and date is the on-screen start date
                                // converted to yyyy-MM-dd; the two trailing positional strings are
                                // passed empty.
                                val booking = OrderBooking(
                                    idStop      = routesNear[indexRouteSelection].idStop,
                                    idRoute     = routesNear[indexRouteSelection].idRoute,
                                    idStudent   = child.idStudent,
                                    typeDate    = dateType,
                                    weekDays    = days,
                                    route       = routesNear[indexRouteSelection].route,
                                    stop        = routesNear[indexRouteSelection].stop,
                                    child       = child.name,
                                    price       = 0.0,
                                    date        = simpleDB.format(simplePretty.parse(spnStartDateChangeRouteSbt.text.toString())),
                                    postcode    = currentPostcode,
                                    "",
                                    ""
                                )
                                //After add the route, we must calculate the price
                                addToList(booking)
                            }
                        }
                        else->{ //Only one child selected
                            // childSelected is an index into childs here, as the -1 case is
                            // handled above.
                            val booking = OrderBooking(
                                idStop      = routesNear[indexRouteSelection].idStop,
                                idRoute     = routesNear[indexRouteSelection].idRoute,
                                idStudent   = childs[childSelected].idStudent,
                                typeDate    = dateType,
                                weekDays    = days,
                                route       = routesNear[indexRouteSelection].route,
                                stop        = routesNear[indexRouteSelection].stop,
                                child       = childs[childSelected].name,
                                price       = 0.0,
                                date        = simpleDB.format(simplePretty.parse(spnStartDateChangeRouteSbt.text.toString())),
                                postcode    = currentPostcode,
                                "",
                                ""
                            )
                            // Same pricing path as in the all-children loop, with one request for
                            // this child.
                            addToList(booking)
                        }
                    }
                }
            }
            else{
                val msg = getString(R.string.you_must_select_route)
                showFailToast(this, msg)
            }
        }
        //Booking request button
        btnCheckout.setOnClickListener{
            // Hands the collected orders to checkout; request code 1 is the one onActivityResult
            // reads the edited list back for.
            val intent = Intent(this, GoCheckoutActivity::class.java)
            intent.putExtra("orderRoutes", ordersBooking)
            startActivityForResult(intent, 1)
        }
        // Tapping the range label reopens the date-range dialog, which first resets dateStart and
        // dateEnd.
        lblFromTo.setOnClickListener{
            showChooseDates()
        }
    }

    /**
     * Returns the form to its defaults: all weekdays on, first period, today as start date, no
     * route text and the first stop index.
     */
    fun resetFields(){
        chkMondayChangeRouteSbt.isChecked = true
        chkTuesdayChangeRouteSbt.isChecked = true
        chkWednesdayChangeRouteSbt.isChecked = true
        chkThursdayChangeRouteSbt.isChecked = true
        chkFridayChangeRouteSbt.isChecked = true

        rb1.isChecked = true
        spnStartDateChangeRouteSbt.text = simplePretty.format(Date())
        txtRouteChangeRouteSbt.text = ""
        indexRouteSelection = 0
    }

    /**
     * Listeners rebuilt by showChooseDates each time the dialog opens, so they write into that
     * dialog's views.
     */
    lateinit var startDate: DatePickerDialog.OnDateSetListener
    lateinit var endDate: DatePickerDialog.OnDateSetListener

    private fun showAlertPickRouteStop(){
        // Item index 0 opens the postcode search, 1 opens manual route and stop selection, and 2
        // matches no branch, so the list just closes.
        val items = arrayOf<CharSequence>("By Postcode", "By Manual search", "Cancel")
        val builder: AlertDialog.Builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.how_select_route).setItems(items){
            dialog, which ->
            when (which){
                0 -> showDialogSelectRoute()
                1 ->{
                    showDialogManuallySelectRoute()
                }
            }
        }
        builder.create()
        builder.show()
    }

    /**
     * Requests a price for the booking's stop, period code and weekdays; AddToListCallback
     * receives the booking and this activity to handle the result.
     */
    private fun addToList(booking: OrderBooking){
        progressBar.visibility = View.VISIBLE
        val apiInterface = buildApiClient(this)
        val bookingObject = apiInterface?.postCalculatePriceBookingParent(booking.idStop, booking.typeDate, booking.weekDays)
        bookingObject?.enqueue(AddToListCallback(booking, this))
    }

    /**
     * Flattens ordersBooking into form keys such as bookings[0][idStudent], bookings[0][days],
     * bookings[1][idStudent]. Each key holds the order's position, so a list of two orders
     * produces two complete index groups.
     */
    fun insertBookings(){
        val map = HashMap<String, String>()
        var index = 0
        for(order in ordersBooking){
            map["bookings[$index][idStudent]"]   = order.idStudent.toString()
            map["bookings[$index][period]"]      = order.typeDate
            map["bookings[$index][date]"]        = order.date
            map["bookings[$index][postcode]"]    = order.postcode
            map["bookings[$index][idRoute]"]     = order.idRoute.toString()
            map["bookings[$index][idStop]"]      = order.idStop.toString()
            map["bookings[$index][days]"]        = order.weekDays

            // idSchool 22 always sends its own fixed term start and end. Other schools send the
            // chosen range only for period "4" and only after a start has been assigned, so the
            // server gets no range fields otherwise.
            if(BuildConfig.idSchool == 22) {
                map["bookings[$index][dateStart]"]        = "2022-09-02"
                map["bookings[$index][dateEnd]"]        = "2023-07-06"
            }
            else {
                if (dateStart.isNotEmpty() && dateType == "4") {
                    map["bookings[$index][dateStart]"] = dateStart
                    map["bookings[$index][dateEnd]"] = dateEnd
                }
            }
            index++
        }

        // Sent once for the whole request, empty unless the campus spinner has reported a
        // selection.
        map["campus"] = valueCampusSelected

        val apiInterface        = buildApiClient(this)
        val bookingObject: Call<ResponseBooking>? = apiInterface?.postInsertBookingParent(map)
        bookingObject?.enqueue(object: Callback<ResponseBooking>{
            // The spinner is hidden on any reply. Only the success path and code 402 change the
            // screen.
            override fun onResponse(call: Call<ResponseBooking?>, response: Response<ResponseBooking?>) {
                progressBar.visibility = View.GONE

                if(response.isSuccessful){
                        // For the schools listed here the response's daysCalendar names, per
                        // student, the requested days that have no trip. An empty list means
                        // everything was booked.
                        if(BuildConfig.idSchool == 28 || BuildConfig.idSchool == 11 ||
                                BuildConfig.idSchool == 37 || BuildConfig.idSchool == -1 || BuildConfig.idSchool == 45
                                || BuildConfig.idSchool == 48 || BuildConfig.idSchool == 49) {
                        //Some requested days have no trips: show them per student
                        if(response.body()?.daysCalendar!!.isNotEmpty()){
                            //Show alert
                            for(studentWithDates in response.body()?.daysCalendar!!){
                                // Entries whose idStudent matches the first entry get the flag
                                // that makes their popup finish the activity when dismissed; the
                                // others only close themselves. Several popups can be stacked at
                                // once.
                                if(response.body()?.daysCalendar!!.first().idStudent == studentWithDates.idStudent){
                                    showPopUpWithDates(studentWithDates, true)
                                }
                                else{
                                    showPopUpWithDates(studentWithDates, false)
                                }
                            }
                        }
                        else{
                            // The first argument makes OK finish the activity after the
                            // confirmation.
                            showPopupMessageConfirm(true, "Booking request confirmed", true)
                        }
                    }
                    else if(BuildConfig.idSchool == 22) {
                            // idSchool 22 stays on the screen: orders and route text are cleared
                            // so a second booking, such as the other direction, can be made. The
                            // OK button only closes the message.
                            ordersBooking.clear()
                            txtRouteChangeRouteSbt.text = ""
                            showPopupMessageConfirm(false, "Your booking is now confirmed. \n\n" +
                                    "If your child is using both the AM and PM routes, you need to make two separate bookings. " +
                                    "Make sure you select the appropriate route type when making each of them. Thank you.", true)
                        return
                    }
                    else{
                        showPopupMessageConfirm(true, "Booking done successfully!", true)
                    }
                }
                else{
                    // 402 means nothing was booked because of bus capacity; the add button is
                    // enabled again so the user can try other choices.
                    if(response.code() == 402){
                        btnAddToList.isEnabled = true
                        progressBar.visibility = View.GONE
                        showPopupMessageConfirm(false, "Bus capacity is full for some of the days requested and no booking has been made. Please contact the transport department for assistance", false)
                    }
                }
            }

            // On a network failure the add button is enabled again and a connection-error toast is
            // shown.
            override fun onFailure(call: Call<ResponseBooking?>, t: Throwable) {
                btnAddToList.isEnabled = true
                progressBar.visibility = View.GONE
                val msg = getString(R.string.connect_error)
                showFailToast(this@BookingServiceActivity, msg)
            }
        })
    }

    /**
     * Lists the days from one StudentDays entry full screen. The dialog cannot be cancelled, so it
     * closes only through OK, and dismissing it finishes the activity when isLastStudent is true.
     */
    private fun showPopUpWithDates(datesBlock: StudentDays, isLastStudent: Boolean){
        val dialog = Dialog(this@BookingServiceActivity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_show_days)
        dialog.lblTitle.text    = "Alert for " + datesBlock.name

        //Set adapter to list
        dialog.recyDays.layoutManager           = LinearLayoutManager(this@BookingServiceActivity, LinearLayoutManager.VERTICAL, false)
        dialog.recyDays.adapter                 = DaysAdapter(
            this@BookingServiceActivity,
            datesBlock,
            datesBlock.days,
            ViewHolderImplDays::class.java
        )

        dialog.btnOk.setOnClickListener{
            dialog.dismiss()
        }
        dialog.setOnDismissListener{
            if(isLastStudent){
                finish()
            }
        }
        dialog.setCancelable(false)
        val window = dialog.window
        val lp = window!!.attributes
        lp.width    = WindowManager.LayoutParams.MATCH_PARENT
        lp.height   = WindowManager.LayoutParams.MATCH_PARENT
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()
    }

    /**
     * Clears any earlier range before showing the picker, so cancelling through the close icon
     * leaves no range to be sent.
     */
    private fun showChooseDates(){
        dateStart = ""
        dateEnd = "0000-00-00"
        val dialog = Dialog(this@BookingServiceActivity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_choose_date)

        val dateString = "dd/MM/yyyy"
        val sdf = SimpleDateFormat(dateString, Locale.getDefault())

        // Updates the start calendar. A non-empty end label is rewritten from endDayCalendar,
        // which keeps the same text, so choosing a start never clears a chosen end.
        startDate = DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
            startDayCalendar.set(Calendar.YEAR, year)
            startDayCalendar.set(Calendar.MONTH, monthOfYear)
            startDayCalendar.set(Calendar.DATE, dayOfMonth)
            dialog.spnStartDateChooseDatesSbt?.text = sdf.format(startDayCalendar.time)
            if(!dialog.spnEndDateChangeRouteSbt?.text.isNullOrEmpty()) dialog.spnEndDateChangeRouteSbt?.text = sdf.format(endDayCalendar.time)
        }

        // Rewrites both labels; picking an end is what makes the end label non-empty, and the
        // Assign button checks for that.
        endDate = DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
            endDayCalendar.set(Calendar.YEAR, year)
            endDayCalendar.set(Calendar.MONTH, monthOfYear)
            endDayCalendar.set(Calendar.DATE, dayOfMonth)
            dialog.spnStartDateChooseDatesSbt?.text = sdf.format(startDayCalendar.time)
            dialog.spnEndDateChangeRouteSbt?.text = sdf.format(endDayCalendar.time)
        }

        dialog.spnStartDateChooseDatesSbt?.text = sdf.format(startDayCalendar.time)
        dialog.spnStartDateChooseDatesSbt?.setOnClickListener {
            val dpd = DatePickerDialog(
                this@BookingServiceActivity, R.style.AppThemeDatePicker, startDate,
                startDayCalendar.get(Calendar.YEAR),
                startDayCalendar.get(Calendar.MONTH),
                startDayCalendar.get(Calendar.DAY_OF_MONTH)
            )
            // The start picker's minimum is the start already held, so a start can only move
            // later, even across dialog openings.
            dpd.datePicker.minDate = startDayCalendar.timeInMillis
            dpd.show()
        }

        dialog.spnEndDateChangeRouteSbt?.setOnClickListener {
            val dpd = DatePickerDialog(
                this@BookingServiceActivity, R.style.AppThemeDatePicker, endDate,
                endDayCalendar.get(Calendar.YEAR),
                endDayCalendar.get(Calendar.MONTH),
                endDayCalendar.get(Calendar.DAY_OF_MONTH)
            )
            // The end picker cannot go before the chosen start.
            dpd.datePicker.minDate = startDayCalendar.timeInMillis
            dpd.show()
        }

        dialog.btnAssign.setOnClickListener {
            // The label was written with the default locale in dd/MM/yyyy, and simplePretty parses
            // that same pattern.
            dateStart = simpleDB.format(simplePretty.parse(dialog.spnStartDateChooseDatesSbt?.text.toString()))

            //If user not select date, the date end is not set and the booking lasts to the end of the current term
            val endDay = dialog.spnEndDateChangeRouteSbt?.text
            // An empty end label keeps dateEnd at its default and shows an open-ended range.
            if(endDay!!.isNotEmpty()){
                //Set value as from - to
                lblFromTo.text = String.format("From %s to %s", dialog.spnStartDateChooseDatesSbt?.text.toString(), dialog.spnEndDateChangeRouteSbt?.text.toString())
                dateEnd = simpleDB.format(simplePretty.parse(dialog.spnEndDateChangeRouteSbt?.text.toString()))
            }
            else{
                lblFromTo.text = String.format("From %s to the end of the current term", dialog.spnStartDateChooseDatesSbt?.text.toString())
            }
            dialog.dismiss()
        }

        // Closing without assigning: a student, who cannot book without a range, leaves the
        // screen; anyone else is returned to rb1, whose handler clears the range label.
        dialog.imgClosePopup.setOnClickListener{
            val userLogged: Login? = getUserLogged()
            if(userLogged?.permission == "student"){
                finish()
            }
            else{
                rb1.performClick()
                dialog.dismiss()
            }
        }

        dialog.setCancelable(false) //Disable cancel
        val window      = dialog.window
        val lp          = window!!.attributes
        lp.width        = WindowManager.LayoutParams.MATCH_PARENT
        lp.height       = WindowManager.LayoutParams.WRAP_CONTENT
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()

    }

    /**
     * Builds days in Monday to Friday order whatever order the boxes were ticked; for example,
     * with only Monday and Wednesday checked, days becomes "monday,wednesday".
     */
    fun checkWeekDays(){
        days = ""
        if(chkMondayChangeRouteSbt.isChecked)      days += if(days.isEmpty()) "monday" else ",monday"
        if(chkTuesdayChangeRouteSbt.isChecked)    days += if(days.isEmpty()) "tuesday" else ",tuesday"
        if(chkWednesdayChangeRouteSbt.isChecked)    days += if(days.isEmpty()) "wednesday" else ",wednesday"
        if(chkThursdayChangeRouteSbt.isChecked)    days += if(days.isEmpty()) "thursday" else ",thursday"
        if(chkFridayChangeRouteSbt.isChecked)     days += if(days.isEmpty()) "friday" else ",friday"
    }

    /**
     * goHome decides whether OK finishes the activity or only closes the dialog; the close icon
     * always just closes it. isSuccess only picks the icon.
     */
    private fun showPopupMessageConfirm(goHome: Boolean, msg: String, isSuccess: Boolean){
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_message_booking)
        val imgClose: ImageView = dialog.findViewById(R.id.imgClose)
        val imgStatus: ImageView = dialog.findViewById(R.id.imgStatus)
        val lblMessage: TextView = dialog.findViewById(R.id.lblText)
        val btnOk: Button = dialog.findViewById(R.id.btnOk)
        lblMessage.text = msg
        if(isSuccess){
            imgStatus.setImageDrawable(getDrawable(R.drawable.icon_check_success))
        }else{
            imgStatus.setImageDrawable(getDrawable(R.drawable.icon_error_fail))
        }
        btnOk.setOnClickListener{
            if(goHome){
                finish()
            }
            else{
                dialog.dismiss()
            }
        }
        imgClose.setOnClickListener{
            dialog.dismiss()
        }

        dialog.show()
        // The window size is changed after show(), by editing the attributes object the window
        // already holds.
        val window  = dialog.window
        val lp      = window!!.attributes
        lp.width    = WindowManager.LayoutParams.MATCH_PARENT
        lp.height   = WindowManager.LayoutParams.WRAP_CONTENT
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    /**
     * Opens the postcode search dialog with a results list and a map. The MapView inside the
     * dialog gets no lifecycle calls from the activity, so they are made here by hand.
     */
    private fun showDialogSelectRoute(){
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_select_route)
        val imgClose: ImageView                     = dialog.findViewById(R.id.imgClose)
        val txtPostCode: EditText                   = dialog.findViewById(R.id.txtPostCode)
        val btnSearch: Button                       = dialog.findViewById(R.id.btnSearch)
        val recyRoutes: RecyclerView                = dialog.findViewById(R.id.recyRoutes)
        // Stored in the field so drawRoutes can show or hide the map for the results.
        mapViewActivity                             = dialog.findViewById<View>(R.id.mapView) as MapView
        val progressBar: ProgressBar                = dialog.findViewById(R.id.progressBar)
        val layoutManager                           = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        recyRoutes.layoutManager                    = layoutManager
        recyRoutes.addItemDecoration(DividerItemDecoration(this, layoutManager.orientation))
        MapsInitializer.initialize(this)
        // The MapView lifecycle is started by hand, and getMapAsync later delivers the map to
        // onMapReady.
        mapViewActivity.onCreate(dialog.onSaveInstanceState())
        mapViewActivity.onResume()
        mapViewActivity.getMapAsync(this)
        val dialogMapView = mapViewActivity
        // Captures this dialog's MapView so that, after the field has been reassigned by a later
        // dialog, the right map is still paused and destroyed. gmap is nulled so no markers go to
        // a destroyed map.
        dialog.setOnDismissListener{
            dialogMapView.onPause()
            dialogMapView.onDestroy()
            gmap = null
        }

        imgClose.setOnClickListener{
            dialog.dismiss()
        }
        btnSearch.setOnClickListener{
            //Hide keyboard
            val inputManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputManager.hideSoftInputFromWindow(txtPostCode.windowToken, 0)

            if(txtPostCode.text.isNotEmpty()){
                // The box becomes unfocusable after the first search, so later searches reuse the
                // same postcode text.
                txtPostCode.isFocusable = false
                currentPostcode = txtPostCode.text.toString()
                progressBar.visibility = View.VISIBLE
                val apiInterface = buildApiClient(this)
                // routeSelected limits the search to the chosen direction; RouteSearchCallback
                // receives the dialog's views so it can fill the list and stop the spinner.
                val getRoutes = apiInterface?.postGetRoutesBookingParent(txtPostCode.text.toString(), routeSelected, "a", "a")
                getRoutes?.enqueue(RouteSearchCallback(this, recyRoutes, dialog, progressBar, txtPostCode))
            }
            else{
                val msg = getString(R.string.all_fields)
                showFailToast(this, msg)
            }

        }
        dialog.show()
        val window = dialog.window
        val lp = window!!.attributes
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
        window.attributes = lp
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    /**
     * Shows the results list of routesNear in this dialog and one marker per stop, titled "route -
     * stop". If the map is not ready yet, gmap is null, so the list still appears but no markers
     * are added.
     */
    fun drawRoutes(recyRoutes: RecyclerView, dialog: Dialog){
        if(routesNear.isEmpty()){
            mapViewActivity.visibility = View.GONE
        }
        else{
            mapViewActivity.visibility = View.VISIBLE
        }
        // Removes markers from a previous search before adding the new ones.
        gmap?.clear()
        mAdapter = RouteAdapter(
            this,
            dialog,
            routesNear,
            ViewHolderImpl::class.java
        )
        recyRoutes.adapter = mAdapter
        for(l in routesNear){
            val myLocation = gmap
            myLocation?.addMarker(
                MarkerOptions()
                    .position(
                        LatLng(
                            l.latitude,
                            l.longitude
                        )
                    ).title(String.format("%s - %s", l.route, l.stop))
            )
        }
    }

    /**
     * Manual route and stop choice. The spinners and the route loading callback run at different
     * times and share state through these holders rather than through fields.
     */
    private fun showDialogManuallySelectRoute(){
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_select_route_manually)
        val imgClose: ImageView = dialog.findViewById(R.id.imgClose)
        val spnRoute: Spinner   = dialog.findViewById(R.id.spnRoute)
        val spnStop: Spinner    = dialog.findViewById(R.id.spnStop)
        val btnSavePickRouteManually: Button    = dialog.findViewById(R.id.btnSavePickRouteManually)

        //Shared holders: the spinner listeners and the routes callback update them
        val routeIndex = Ref.IntRef()
        // -1 marks nothing chosen yet; the Save button checks these indices against the loaded
        // data before using them.
        routeIndex.element = -1
        val stopIndex = Ref.IntRef()
        stopIndex.element = -1
        val routes = Ref.ObjectRef<ArrayList<RouteShort>>()
        routes.element = ArrayList()
        val allRoutesNames  = ArrayList<String>()
        val allStopsNames  = ArrayList<String>()

        //Create adapters
        val adapterStop = ArrayAdapter(this, R.layout.item_spinner, R.id.lblTextSpinner, allStopsNames)
        adapterStop.setDropDownViewResource(R.layout.item_spinner)
        // Declared before the route spinner, because RouteSelectListener refills allStopsNames
        // through adapterStop and resets stopIndex when the route changes.
        spnStop.onItemSelectedListener = StopSelectListener(stopIndex)
        spnStop.adapter = adapterStop

        val adapterRoute = ArrayAdapter(this, R.layout.item_spinner, R.id.lblTextSpinner, allRoutesNames)
        adapterRoute.setDropDownViewResource(R.layout.item_spinner)
        spnRoute.onItemSelectedListener = RouteSelectListener(routeIndex, allStopsNames, routes, stopIndex, adapterStop, spnStop)
        spnRoute.adapter = adapterRoute

        val apiInterface = buildApiClient(this)
        val getRoutes = apiInterface?.getAllRoutes(routeSelected)
        // Loads all routes for the chosen direction into routes and allRoutesNames; until the
        // reply arrives both lists are empty and Save is refused.
        getRoutes?.enqueue(RoutesLoadCallback(routes, allRoutesNames, routeIndex, adapterRoute))

        imgClose.setOnClickListener{
            dialog.dismiss()
        }

        btnSavePickRouteManually.setOnClickListener{
            // Needs both a route and a stop chosen. Without them, nothing is saved.
            if(routeIndex.element !in routes.element.indices || stopIndex.element !in routes.element[routeIndex.element].stops.indices){
                showFailToast(this, getString(R.string.you_must_select_route))
                return@setOnClickListener
            }
            // Shown as "route: stop"; non-empty text is what btnAddToList checks.
            txtRouteChangeRouteSbt.text = String.format("%s: %s", routes.element[routeIndex.element].route, routes.element[routeIndex.element].stops[stopIndex.element].stop)
            // Replaces routesNear with a single entry and resets the index to 0, so new bookings
            // use this stop. Latitude and longitude are 0.0 because no map is involved, and the
            // orders collected so far are discarded.
            ordersBooking.clear()
            routesNear.clear()
            indexRouteSelection = 0
            routesNear.add(RouteBooking(routes.element[routeIndex.element].stops[stopIndex.element].idStop, routes.element[routeIndex.element].idRoute, routes.element[routeIndex.element].route, routes.element[routeIndex.element].stops[stopIndex.element].stop, 0.0, 0.0, ""))
            dialog.dismiss()
        }
        dialog.show()
        val window = dialog.window
        val lp = window!!.attributes
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
        window.attributes = lp
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    /**
     * Reads the weekdays the selected child already has on the selected route and ticks them.
     * Nothing happens when no route has been chosen yet.
     */
    fun getWeekdaysAssignments(){
        if(routesNear.isNotEmpty()){
            val apiInterface = buildApiClient(this)
            val actualAssign = apiInterface?.getActualAssign(routesNear[indexRouteSelection].idRoute, childs[childSelected].idStudent)
            actualAssign?.enqueue(object: Callback<ArrayList<String>>{
                override fun onResponse(
                    call: Call<ArrayList<String>?>,
                    response: Response<ArrayList<String>?>
                ) {
                    if(response.isSuccessful){
                        // An empty reply leaves the checkboxes as they are instead of clearing
                        // them.
                        if(response.body()!!.isNotEmpty()){
                            checkDaysFromArray(response.body()!!)
                        }
                    }
                }

                override fun onFailure(call: Call<ArrayList<String>?>, t: Throwable) {}
            })
        }
    }

    /**
     * Clears every box first, so only the listed days end up checked; names other than monday to
     * friday are ignored.
     */
    private fun checkDaysFromArray(weekdays: ArrayList<String>){
        checkDays(false)
        for(day in weekdays){
            when(day){
                "monday"      -> chkMondayChangeRouteSbt.isChecked = true
                "tuesday"     -> chkTuesdayChangeRouteSbt.isChecked = true
                "wednesday"   -> chkWednesdayChangeRouteSbt.isChecked = true
                "thursday"    -> chkThursdayChangeRouteSbt.isChecked = true
                "friday"      -> chkFridayChangeRouteSbt.isChecked = true
            }
        }
    }

    /**
     * Shows a service-day notice for the route ids listed below; any other id leaves msg empty and
     * no dialog appears.
     */
    fun showMessageRoutes(idRoute: Int){
        var msg = ""
        when(idRoute){
            662, 678, 680, 699 -> msg = "This service is available on Friday evenings only."
            661, 677, 679, 698 -> msg = "This service is available on Monday mornings only."
            700 -> msg = "This chaperoned train service is available on Monday mornings only."
            701 -> msg = "This chaperoned train service is available on Friday evenings only."
            694, 696 -> msg = "This service is available on Monday and Thursday mornings only."
            695, 697 -> msg = "This service is available on Wednesday and Friday evenings only."
            673 -> msg = "This service is available on Tuesday to Friday mornings only, please use Route 13 AM for Monday mornings"
        }

        if(msg.isNotEmpty()) {
            AlertDialog.Builder(this)
                .setTitle(getString(R.string.alert))
                .setMessage(msg)
                .setPositiveButton("OK", null)
                .create()
                .show()
        }
    }

    /**
     * Fetches the children. The child spinner, and through it the route types, are set up only
     * after a successful reply.
     */
    private fun getChildren(){
        val apiInterface            = buildApiClient(this)
        val childrenHealth: Call<ArrayList<ChildHealth>>? = apiInterface?.getChildrenHealthParent()
        childrenHealth?.enqueue(object: Callback<ArrayList<ChildHealth>> {
            override fun onResponse(call: Call<ArrayList<ChildHealth>>, response: Response<ArrayList<ChildHealth>>) {
                if(response.isSuccessful){
                    // Replaces the list wholesale; childSelected refers to positions in this new
                    // list.
                    childs = response.body()!!
                    setupSpnChilds()
                }
            }

            override fun onFailure(call: Call<ArrayList<ChildHealth>>, t: Throwable) {
                showFailToast(this@BookingServiceActivity, getString(R.string.connect_error))
            }
        })
    }

    private fun setupSpnChilds(){
        //Add all the childs to its spn
        val allChilds                           = ArrayList<String>()
        // idSchool 28 has no "All" entry. For the others the first spinner row is "All", which
        // shifts the child rows down by one.
        if(BuildConfig.idSchool != 28){
            allChilds.add(getString(R.string.all))
        }
        for(child in childs){
            allChilds.add(child.name)
        }
        //CHILDS
        val adapterChilds                           = ArrayAdapter(this, R.layout.item_spinner, R.id.lblTextSpinner, allChilds)
        adapterChilds.setDropDownViewResource(R.layout.item_spinner)
        spnSelectChildChangeRouteSbt.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapterView: AdapterView<*>, view: View?, position: Int, id: Long) {
                if(BuildConfig.idSchool != 28){
                    // With "All" first, position 0 gives -1 and position 2 gives childs index 1.
                    childSelected = if(position == 0) -1 else position - 1
                }
                else{
                    childSelected = position
                    // For idSchool 28, every child change reloads that child's current weekdays
                    // for the chosen route.
                    getWeekdaysAssignments()
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        spnSelectChildChangeRouteSbt.adapter = adapterChilds
        // Called here rather than in onCreate, so the route-type spinner is filled only after the
        // children have loaded.
        loadRouteTypes()
    }

    private fun checkDays(check: Boolean){
        chkMondayChangeRouteSbt.isChecked = check
        chkTuesdayChangeRouteSbt.isChecked = check
        chkWednesdayChangeRouteSbt.isChecked = check
        chkThursdayChangeRouteSbt.isChecked = check
        chkFridayChangeRouteSbt.isChecked = check
    }

    /**
     * Adjusts the screen for the school and rebuilds the route-type spinner. The period radio
     * handlers call it as well, so it runs again each time the period changes.
     */
    private fun loadRouteTypes(){
        val routeTypes = ArrayList<String>()

        // idSchool 48 keeps only the term option and hides the weekday checkboxes, so the days
        // sent are whatever the boxes hold.
        if(BuildConfig.idSchool == 48){
            //Remove days selector
            rb1.text = "Term (Select a route to see the price)"
            rb2.visibility = View.GONE
            rb3.visibility = View.GONE
            rb4.visibility = View.GONE
            clWeekdaysChangeRouteSbt.visibility = View.GONE
        }

        if(BuildConfig.idSchool != 11) lblInfo.visibility = View.GONE
        if(BuildConfig.idSchool == 45 || BuildConfig.idSchool == 22) {
            //Hide start date selection
            lblStartDateChangeRouteSbt.visibility = View.GONE
            radioGroup.visibility = View.GONE
        }
        if(BuildConfig.idSchool != 28){
            if(BuildConfig.idSchool != 49) {
                routeTypes.add("To School (AM)")
                routeTypes.add("Home (PM)")
            }
            else{
                routeTypes.add("To School")
                routeTypes.add("From School")
            }
            val adapterRouteTypes       = ArrayAdapter(this, R.layout.item_spinner, R.id.lblTextSpinner, routeTypes)
            adapterRouteTypes.setDropDownViewResource(R.layout.item_spinner)
            spnNewRouteChangeRouteSbt.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(adapterView: AdapterView<*>, view: View?, position: Int, id: Long) {
                    // The code is 1 only for the exact label "To School (AM)", so any other label
                    // gives 2, for example "Home (PM)".
                    routeSelected = if(routeTypes[position] == "To School (AM)") 1 else 2
                    // idSchool 49 uses its own labels and recomputes the code from them. The first
                    // direction books every weekday with the boxes hidden; the second shows the
                    // boxes.
                    if(BuildConfig.idSchool == 49){
                        routeSelected = if(routeTypes[position] == "To School") 1 else 2
                        if(routeSelected == 1) {
                            checkDays(true)
                            clWeekdaysChangeRouteSbt.visibility = View.GONE
                        }
                        else{
                            clWeekdaysChangeRouteSbt.visibility = View.VISIBLE
                        }
                        lblStartDateChangeRouteSbt.visibility = View.GONE
                        radioGroup.visibility = View.GONE
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }
            spnNewRouteChangeRouteSbt.adapter = adapterRouteTypes
        }
        else{
            lblStartDateChangeRouteSbt.visibility = View.GONE
            radioGroup.visibility = View.GONE
            // idSchool 28 hides the period choice and offers its own two directions; the first
            // maps to 1 and the second to 2.
            routeTypes.add("Morning to Oakridge")
            routeTypes.add("Evening from Oakridge")
            val adapterRouteTypes       = ArrayAdapter(this, R.layout.item_spinner, R.id.lblTextSpinner, routeTypes)
            adapterRouteTypes.setDropDownViewResource(R.layout.item_spinner)
            spnNewRouteChangeRouteSbt.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(adapterView: AdapterView<*>, view: View?, position: Int, id: Long) {
                    routeSelected = if(routeTypes[position] == "Morning to Oakridge") 1 else 2
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }
            spnNewRouteChangeRouteSbt.adapter = adapterRouteTypes
        }
    }

    /**
     * Only a RESULT_OK reply to request code 1 replaces ordersBooking. If the extra is missing,
     * the cast of null to a non-null list throws.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Check which request we're responding to
        if (resultCode == Activity.RESULT_OK) {
            // Get the result orders from intent
            when (requestCode) {
                1 -> {
                    //Orders returned by the checkout screen
                    ordersBooking = data?.getSerializableExtra("orderRoutes") as ArrayList<OrderBooking>
                }
            }
        }
    }

    /**
     * Row views for RouteAdapter: route name, stop and time text views.
     */
    class ViewHolderImpl(val view: View) : RecyclerView.ViewHolder(view){
        val lblRoute: TextView  = view.findViewById(R.id.lblTitle)
        val lblStop: TextView   = view.findViewById(R.id.lblDate)
        val lblTime: TextView   = view.findViewById(R.id.lblTime)
    }
    /**
     * One text view per row for DaysAdapter in the missing-days popup.
     */
    class ViewHolderImplDays(val view: View) : RecyclerView.ViewHolder(view){
        val lblDate: TextView   = view.findViewById(R.id.lblTextSpinner)
    }

    /**
     * Called after getMapAsync in the postcode dialog; drawRoutes adds markers only once this has
     * run.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        gmap = googleMap
    }
}
