/*
 * Loads the booking data once and fills the route, stop and student pickers from it. Each pick
 * then updates shared selection fields, where -1 marks nothing chosen and an empty start date
 * marks no option range. A student pick refilters the option list and clears the chosen option.
 * The option list's adapter receives this activity and the shared list, and showChooseDates sets
 * the range for an option that needs one. Each pick handled here ends in calculatePrice, and the
 * Book button posts only after isCorrectData passes.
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
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.sbt.model.DataElite
import com.obvaria.sbt_integration.ui.sbt.model.OptionElite
import com.obvaria.sbt_integration.ui.sbt.model.RouteElite
import com.obvaria.sbt_integration.ui.sbt.model.StudentElite
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.showFailToast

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
 * Booking screen of idSchool 71. getEliteServicesBookingData brings the students, the duration
 * options of every school and the routes with their stops. The user picks a student, one of the
 * options of the student's school (type 4 asks for the dates), a route type, routes and stops; the
 * price is the stop's price for each weekday of the option's range, and the booking is posted.
 */
class BookingEliteActivity : AppCompatActivity() {

    /**
     * Server date form: option dates are kept in it, parsed back in calculatePrice and sent in
     * book, which also uses it for the booking date.
     */
    var dateFormatterBD = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    /**
     * Display form for the dialog's date labels. It uses the default locale, and Assign parses the
     * label text back with it, so the labels must keep this exact pattern.
     */
    var dateFormatterPretty = SimpleDateFormat("dd/MM/yyyy")
    /**
     * Locale.ENGLISH makes weekday names match textDays on any device language, so a Monday
     * formats to "Monday" and is lowercased to "monday".
     */
    var dateFormatterDayOfWeek = SimpleDateFormat("EEEE", Locale.ENGLISH)
    /**
     * Rebuilt on each showChooseDates call. They write into the two calendars and into that
     * dialog's labels.
     */
    lateinit var startDate: DatePickerDialog.OnDateSetListener
    lateinit var endDate: DatePickerDialog.OnDateSetListener
    /**
     * Kept across dialogs, so reopening the date dialog shows the dates last picked. Both
     * calendars start at the current day.
     */
    var startDayCalendar = Calendar.getInstance()
    var endDayCalendar = Calendar.getInstance()

    var allStudents = arrayListOf<StudentElite>()
    /**
     * Spinner position into allStudents. Like every index field here, -1 means nothing chosen.
     */
    var indexStudentSelected = -1

    var allOptions = arrayListOf<OptionElite>()
    /**
     * The options of the selected student's school. The adapter is built on this very list, so it
     * is refilled in place.
     */
    var allOptionsFiltered = arrayListOf<OptionElite>()
    var indexOptionSelected = -1
    /**
     * Sent as durationBooking. It is -1 whenever no option is chosen.
     */
    var typeOptionSelected = -1
    /**
     * In yyyy-MM-dd form. An empty start makes calculatePrice show no total and makes
     * isCorrectData report that no duration option is selected.
     */
    var dateStartOptionSelected = ""
    var dateEndOptionSelected = ""
    lateinit var mAdapter: RecyclerAdapter<ViewHolderImpl>

    /**
     * Positions act as codes: 0 is AM only, 1 is PM only and 2 is both. AM is wanted for any value
     * but 1, and PM for any value but 0.
     */
    var allRouteType = arrayOf("Inbound (AM)", "Outbound (PM)", "Both (AM & PM)")
    var indexRouteTypeSelected = -1
    var allRouteAM = arrayListOf<RouteElite>()
    var indexRouteAMSelected = -1
    var indexStopAMSelected = -1
    var allRoutePM = arrayListOf<RouteElite>()
    var indexRoutePMSelected = -1
    var indexStopPMSelected = -1
    /**
     * These are the route and stop spinners' own adapter lists. They are cleared or appended in
     * place and then notified, never replaced.
     */
    val namesRouteAM = arrayListOf<String>()
    val namesStopAM = arrayListOf<String>()
    val namesRoutePM = arrayListOf<String>()
    val namesStopPM = arrayListOf<String>()

    /**
     * Weekdays only are booked and priced.
     */
    val textDays = "monday,tuesday,wednesday,thursday,friday"
    /**
     * Rebuilt from zero on each calculatePrice and sent as priceBookingHD.
     */
    var totalPrice = 0.0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_booking_elite)
        findViewById<ImageView>(R.id.imgClose).setOnClickListener { finish() }
        findViewById<Button>(R.id.btnBook).setOnClickListener {
            if (isCorrectData()) {
                book()
            }
        }
        @Suppress("UNCHECKED_CAST")
        mAdapter = BookingEliteConfigTableAdapter(this, allOptionsFiltered as ArrayList<RouteElite>, ViewHolderImpl::class.java)
        findViewById<RecyclerView>(R.id.recyOptions).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recyOptions).adapter = mAdapter
        // Position 2 selects Both, so the AM and PM pickers both start visible.
        setupSpnRouteType()
        findViewById<Spinner>(R.id.spnRouteType).setSelection(2)
        // The call is asynchronous. Until its reply arrives, the student, route and stop spinners
        // are empty and their indices stay -1.
        getData()
    }

    private fun getData() {
        buildApiClient(this)?.getEliteServicesBookingData()?.enqueue(object : Callback<DataElite> {
            override fun onResponse(call: Call<DataElite>, response: Response<DataElite>) {
                if (response.isSuccessful) {
                    allStudents = response.body()!!.students
                    allOptions = response.body()!!.options
                    // Type 1 routes are the AM ones and type 2 the PM ones.
                    response.body()!!.routes.forEach {
                        // Routes of any other type go into neither list and are never offered.
                        if (it.type == 1) allRouteAM.add(it) else if (it.type == 2) allRoutePM.add(it)
                    }
                    // prepareRouteStopPickers appends to the name lists without clearing them, so
                    // this reply must be handled only once or the names would repeat.
                    prepareRouteStopPickers()
                    setupSpnStudents()
                } else {
                    showFailToast(this@BookingEliteActivity, getString(R.string.connect_error))
                }
            }

            override fun onFailure(call: Call<DataElite>, t: Throwable) {
                showFailToast(this@BookingEliteActivity, getString(R.string.connect_error))
            }
        })
    }

    private fun setupSpnStudents() {
        val data = arrayListOf<String>()
        // Spinner positions match allStudents indices, which filterOptions relies on.
        allStudents.forEach { data.add(it.name + " " + it.surname) }
        val adap = ArrayAdapter(this, R.layout.item_spinner, R.id.lblTextSpinner, data)
        adap.setDropDownViewResource(R.layout.item_spinner)
        // Once the adapter is set, the spinner selects position 0 on its own, so the first
        // student's options appear without a tap.
        findViewById<Spinner>(R.id.spnChild).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, pos: Int, l: Long) {
                indexStudentSelected = pos
                filterOptions()
            }
            override fun onNothingSelected(parent: AdapterView<*>) {}
        }
        findViewById<Spinner>(R.id.spnChild).adapter = adap
    }

    /**
     * Shows the options of the selected student's school; any option chosen before is dropped.
     */
    private fun filterOptions() {
        allOptionsFiltered.clear()
        allOptions.forEach {
            // Example: with options for schools 3, 5 and 3 and a student at school 3, the first
            // and third options are kept.
            if (it.school == allStudents[indexStudentSelected].school) allOptionsFiltered.add(it)
        }
        // Any student change drops the option, because the old selection pointed into the previous
        // filtered list.
        resetOption()
    }

    private fun resetOption() {
        indexOptionSelected = -1
        typeOptionSelected = -1
        dateStartOptionSelected = ""
        dateEndOptionSelected = ""
        // Redraws the option rows from the refilled list with no option marked.
        mAdapter.notifyDataSetChanged()
        findViewById<LinearLayout>(R.id.llHiddenElements).visibility = View.GONE
        // With the start date empty, calculatePrice only hides the total.
        calculatePrice()
    }

    /**
     * The route type, routes, stops, price and book button stay hidden until an option is chosen.
     */
    fun showHiddenHeightElements() {
        findViewById<LinearLayout>(R.id.llHiddenElements).visibility = View.VISIBLE
    }

    private fun setupSpnRouteType() {
        val adap = ArrayAdapter(this, R.layout.item_spinner, R.id.lblTextSpinner, allRouteType.toList())
        adap.setDropDownViewResource(R.layout.item_spinner)
        findViewById<Spinner>(R.id.spnRouteType).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, pos: Int, l: Long) {
                // The hidden direction's indices are kept. The withAM and withPM tests in
                // calculatePrice, isCorrectData and book make sure they are ignored.
                indexRouteTypeSelected = pos
                findViewById<LinearLayout>(R.id.llRouteStopAM).visibility = if (pos == 1) View.GONE else View.VISIBLE
                findViewById<LinearLayout>(R.id.llRouteStopPM).visibility = if (pos == 0) View.GONE else View.VISIBLE
                calculatePrice()
            }
            override fun onNothingSelected(parent: AdapterView<*>) {}
        }
        findViewById<Spinner>(R.id.spnRouteType).adapter = adap
    }

    /**
     * Fills the route spinners and wires each to its stop spinner: choosing a route refills its
     * stops and moves the stop back to the first one.
     */
    private fun prepareRouteStopPickers() {
        allRouteAM.forEach { namesRouteAM.add(it.name) }
        allRoutePM.forEach { namesRoutePM.add(it.name) }
        setupRouteStop(R.id.spnRouteAM, R.id.spnStopAM, allRouteAM, namesRouteAM, namesStopAM, true)
        setupRouteStop(R.id.spnRoutePM, R.id.spnStopPM, allRoutePM, namesRoutePM, namesStopPM, false)
    }

    /**
     * isAM chooses which pair of index fields the two listeners write. namesRoute and namesStop
     * become the adapters' backing lists.
     */
    private fun setupRouteStop(spnRoute: Int, spnStop: Int, routes: ArrayList<RouteElite>, namesRoute: ArrayList<String>,
                               namesStop: ArrayList<String>, isAM: Boolean) {
        // stopAdap holds namesStop itself, so the route listener can clear and refill that list
        // and then only notify.
        val stopAdap = ArrayAdapter(this, R.layout.item_spinner, R.id.lblTextSpinner, namesStop)
        stopAdap.setDropDownViewResource(R.layout.item_spinner)
        findViewById<Spinner>(spnStop).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, pos: Int, l: Long) {
                if (isAM) indexStopAMSelected = pos else indexStopPMSelected = pos
                calculatePrice()
            }
            override fun onNothingSelected(parent: AdapterView<*>) {}
        }
        findViewById<Spinner>(spnStop).adapter = stopAdap

        val routeAdap = ArrayAdapter(this, R.layout.item_spinner, R.id.lblTextSpinner, namesRoute)
        routeAdap.setDropDownViewResource(R.layout.item_spinner)
        findViewById<Spinner>(spnRoute).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, pos: Int, l: Long) {
                // Example: a route with stops A and B gives the stop list A, B and stop index 0. A
                // route with no stops gives -1, which calculatePrice and isCorrectData treat as no
                // stop.
                namesStop.clear()
                routes[pos].stops.forEach { namesStop.add(it.stop) }
                if (isAM) {
                    indexRouteAMSelected = pos
                    indexStopAMSelected = if (namesStop.isEmpty()) -1 else 0
                } else {
                    indexRoutePMSelected = pos
                    indexStopPMSelected = if (namesStop.isEmpty()) -1 else 0
                }
                stopAdap.notifyDataSetChanged()
                // A spinner does not fire its listener when the position is already 0, which is
                // why the stop index was set directly above.
                findViewById<Spinner>(spnStop).setSelection(0)
                calculatePrice()
            }
            override fun onNothingSelected(parent: AdapterView<*>) {}
        }
        findViewById<Spinner>(spnRoute).adapter = routeAdap
    }

    /**
     * The stop's price times the weekdays from the option's start to its end, both included; with
     * both route types the AM and PM prices add up. Example: Monday 4 to Sunday 10 at 3.00 AM and
     * 2.00 PM gives 5 * 5.00 = 25.00. Without an option, a route or a stop there is no price.
     */
    fun calculatePrice() {
        totalPrice = 0.0
        val lblTotal = findViewById<TextView>(R.id.lblTotal)
        // The total is hidden first, so every early return leaves no old price showing.
        lblTotal.visibility = View.GONE
        val withAM = indexRouteTypeSelected != 1
        val withPM = indexRouteTypeSelected != 0
        // Only the start date is tested, because Assign sets both dates and resetOption clears
        // both. Route indices are not tested: a stop index above -1 is only set once its route is
        // chosen.
        if (dateStartOptionSelected == "" || indexRouteTypeSelected == -1 ||
            (withAM && indexStopAMSelected == -1) || (withPM && indexStopPMSelected == -1)) {
            return
        }
        var days = 0
        val day = Calendar.getInstance()
        day.time = dateFormatterBD.parse(dateStartOptionSelected)!!
        val end = dateFormatterBD.parse(dateEndOptionSelected)!!
        // Steps one day at a time, with both ends included, since !after(end) still counts the end
        // date. An end before the start would count 0 days.
        while (!day.time.after(end)) {
            if (textDays.split(",").contains(dateFormatterDayOfWeek.format(day.time).lowercase())) days++
            day.add(Calendar.DATE, 1)
        }
        // Each wanted direction adds its stop price times the same weekday count.
        if (withAM) totalPrice += allRouteAM[indexRouteAMSelected].stops[indexStopAMSelected].price * days
        if (withPM) totalPrice += allRoutePM[indexRoutePMSelected].stops[indexStopPMSelected].price * days
        // Uses the default locale, so the decimal separator follows the device. The value sent in
        // book is formatted with Locale.ENGLISH instead.
        lblTotal.text = String.format("Total: £%.2f", totalPrice)
        lblTotal.visibility = View.VISIBLE
    }

    private fun isCorrectData(): Boolean {
        // The route and stop tests mirror calculatePrice's AM and PM rule. Every failure is
        // collected and shown together in one toast, one line each.
        val errors = arrayListOf<String>()
        if (indexStudentSelected == -1) errors.add("- No student selected")
        if (indexOptionSelected == -1 || dateStartOptionSelected == "") errors.add("- No duration option selected")
        // While the route type is still -1, both directions count as wanted, since -1 differs from
        // both 0 and 1.
        if ((indexRouteTypeSelected != 1 && indexRouteAMSelected == -1) || (indexRouteTypeSelected != 0 && indexRoutePMSelected == -1)) {
            errors.add("- No route selected")
        }
        if ((indexRouteTypeSelected != 1 && indexStopAMSelected == -1) || (indexRouteTypeSelected != 0 && indexStopPMSelected == -1)) {
            errors.add("- No stop selected")
        }
        if (errors.isEmpty()) return true
        showFailToast(this, errors.joinToString("\n"))
        return false
    }

    /**
     * Posts one booking per direction, as bookings[n][field], over the option's date range.
     */
    private fun book() {
        val body = hashMapOf<String, String>()
        // n counts directions: 1 for AM only or PM only, 2 for both.
        var n = 0
        val directions = arrayListOf<Pair<RouteElite, Int>>()
        // These tests match calculatePrice, and isCorrectData has already checked that the needed
        // route and stop indices are not -1.
        if (indexRouteTypeSelected != 1) directions.add(Pair(allRouteAM[indexRouteAMSelected], indexStopAMSelected))
        if (indexRouteTypeSelected != 0) directions.add(Pair(allRoutePM[indexRoutePMSelected], indexStopPMSelected))
        for ((route, indexStop) in directions) {
            body["bookings[$n][idStudent]"] = allStudents[indexStudentSelected].idStudent.toString()
            body["bookings[$n][period]"] = "day"
            // This is the current day, not the option's start date.
            body["bookings[$n][date]"] = dateFormatterBD.format(Date())
            body["bookings[$n][postcode]"] = ""
            body["bookings[$n][idRoute]"] = route.idRoute.toString()
            body["bookings[$n][idStop]"] = route.stops[indexStop].idStop.toString()
            body["bookings[$n][days]"] = textDays
            body["bookings[$n][dateStart]"] = dateStartOptionSelected
            body["bookings[$n][dateEnd]"] = dateEndOptionSelected
            n++
        }
        body["campus"] = ""
        // Example: both directions give n = 2 and 10 journeys per week, one per weekday each way.
        body["journeysPerWeek"] = (5 * n).toString()
        // Locale.ENGLISH keeps a dot as the decimal separator, as in 25.00.
        body["priceBookingHD"] = String.format(Locale.ENGLISH, "%.2f", totalPrice)
        body["durationBooking"] = typeOptionSelected.toString()
        // The button stays disabled until a reply or failure arrives, so the booking is not posted
        // twice from repeated taps.
        findViewById<Button>(R.id.btnBook).isEnabled = false
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        buildApiClient(this)?.postInsertBookingHD(body)?.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                findViewById<Button>(R.id.btnBook).isEnabled = true
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                // Codes 402, 410 and 411 get their own popup text, and other failing codes get the
                // generic toast. Unlike BookingCallback, a success leaves this screen open.
                if (response.isSuccessful) {
                    showPopupMessageConfirm("Booking request confirmed", true)
                } else if (response.code() == 402) {
                    showPopupMessageConfirm("Bus capacity is full for some of the days requested and no booking has been made. Please contact the transport department for assistance", false)
                } else if (response.code() == 410) {
                    showPopupMessageConfirm("The booking could not be completed because your child has a scheduled absence within the date range you have selected in the booking. Please go to SchoolBustracker and enter 'Journey Cancellations' to manage your absences or contact the transport department for assistance", false)
                } else if (response.code() == 411) {
                    showPopupMessageConfirm("The days of the week you have selected are not valid for the dates you have selected", false)
                } else {
                    showFailToast(this@BookingEliteActivity, getString(R.string.connect_error))
                }
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                showFailToast(this@BookingEliteActivity, getString(R.string.connect_error))
                findViewById<Button>(R.id.btnBook).isEnabled = true
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
            }
        })
    }

    /**
     * Asks for the range of a type 4 option. Assign keeps it and refreshes the list and price;
     * the close icon drops the option.
     */
    fun showChooseDates() {
        // Any earlier range is cleared, so isCorrectData rejects a booking until Assign runs.
        dateStartOptionSelected = ""
        dateEndOptionSelected = ""
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_choose_date)
        dialog.findViewById<TextView>(R.id.lblEndDateChangeRouteSbt).text = "End Date:"
        val lblStart = dialog.findViewById<TextView>(R.id.spnStartDateChooseDatesSbt)
        val lblEnd = dialog.findViewById<TextView>(R.id.spnEndDateChangeRouteSbt)
        startDate = DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
            startDayCalendar.set(year, month, dayOfMonth)
            lblStart.text = dateFormatterPretty.format(startDayCalendar.time)
        }
        endDate = DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
            endDayCalendar.set(year, month, dayOfMonth)
            lblEnd.text = dateFormatterPretty.format(endDayCalendar.time)
        }
        // The labels start from the calendars, showing the last picked dates or the current day.
        lblStart.text = dateFormatterPretty.format(startDayCalendar.time)
        lblEnd.text = dateFormatterPretty.format(endDayCalendar.time)
        lblStart.setOnClickListener {
            val picker = DatePickerDialog(this, R.style.AppThemeDatePicker, startDate, startDayCalendar.get(Calendar.YEAR),
                startDayCalendar.get(Calendar.MONTH), startDayCalendar.get(Calendar.DAY_OF_MONTH))
            // Past days are blocked in both pickers. The end picker is not bound to the start,
            // which is why Assign checks their order.
            picker.datePicker.minDate = Calendar.getInstance().timeInMillis
            picker.show()
        }
        lblEnd.setOnClickListener {
            val picker = DatePickerDialog(this, R.style.AppThemeDatePicker, endDate, endDayCalendar.get(Calendar.YEAR),
                endDayCalendar.get(Calendar.MONTH), endDayCalendar.get(Calendar.DAY_OF_MONTH))
            picker.datePicker.minDate = Calendar.getInstance().timeInMillis
            picker.show()
        }
        dialog.findViewById<Button>(R.id.btnAssign).setOnClickListener {
            // Compares the label texts parsed in the display form. Example: start 10/06/2025 and
            // end 09/06/2025 is refused, while equal dates pass.
            if (dateFormatterPretty.parse(lblEnd.text.toString())!!.before(dateFormatterPretty.parse(lblStart.text.toString()))) {
                showFailToast(this, getString(R.string.end_date_cannot_earlier_start_date))
                return@setOnClickListener
            }
            // Converted to yyyy-MM-dd, the form that calculatePrice parses and book sends.
            dateStartOptionSelected = dateFormatterBD.format(dateFormatterPretty.parse(lblStart.text.toString())!!)
            dateEndOptionSelected = dateFormatterBD.format(dateFormatterPretty.parse(lblEnd.text.toString())!!)
            mAdapter.notifyDataSetChanged()
            showHiddenHeightElements()
            calculatePrice()
            dialog.dismiss()
        }
        dialog.findViewById<ImageView>(R.id.imgClosePopup).setOnClickListener {
            // Closing without Assign drops the option, so no option is left chosen without a
            // range.
            resetOption()
            dialog.dismiss()
        }
        // Back presses and outside taps do not dismiss it, so only Assign or the close icon leaves
        // the dialog.
        dialog.setCancelable(false)
        val wlp: WindowManager.LayoutParams = dialog.window!!.attributes
        wlp.width = WindowManager.LayoutParams.MATCH_PARENT
        wlp.height = WindowManager.LayoutParams.WRAP_CONTENT
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()
    }

    /**
     * OK and close both only dismiss the popup, and the screen stays open either way.
     */
    private fun showPopupMessageConfirm(text: String, isSuccess: Boolean) {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_message_booking)
        dialog.findViewById<TextView>(R.id.lblText).text = text
        dialog.findViewById<ImageView>(R.id.imgStatus).setImageDrawable(
            getDrawable(if (isSuccess) R.drawable.icon_check_success else R.drawable.icon_error_fail))
        dialog.findViewById<Button>(R.id.btnOk).setOnClickListener { dialog.dismiss() }
        dialog.findViewById<ImageView>(R.id.imgClose).setOnClickListener { dialog.dismiss() }
        // The popup is sized after show(), and the changed parameters are assigned back to the
        // window so that it spans the full width.
        dialog.show()
        val wlp: WindowManager.LayoutParams = dialog.window!!.attributes
        wlp.width = WindowManager.LayoutParams.MATCH_PARENT
        wlp.height = WindowManager.LayoutParams.WRAP_CONTENT
        dialog.window!!.attributes = wlp
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    /**
     * Holds an option row's checkbox and duration text for the option list's adapter.
     */
    class ViewHolderImpl(val view: View) : RecyclerView.ViewHolder(view) {
        val chOption: CheckBox = view.findViewById(R.id.chOption)
        val lblDurationInfo: TextView = view.findViewById(R.id.lblDurationInfo)
    }
}
