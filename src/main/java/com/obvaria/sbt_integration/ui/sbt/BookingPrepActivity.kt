/*
 * Runs a booking form where the user picks a student, an AM route, weekdays and a booking
 * duration, then posts one booking request. On creation it wires the click handlers and fetches
 * students. Only after that request succeeds does it build the student spinner and start the route
 * request, so routes always load second. Choices are kept in activity fields: selected indexes, a
 * comma-joined day string, a duration code and yyyy-MM-dd start and end dates. isCorrectData
 * checks these fields, and book turns them into form parameters. Date ranges come from a custom
 * dialog whose two DatePickerDialogs share the start and end Calendar fields.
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
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.sbt.model.RoutePrice
import com.obvaria.sbt_integration.ui.sbt.model.StudentSimple
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.showFailToast
import kotlinx.android.synthetic.main.activity_booking_prep.*
import kotlinx.android.synthetic.main.dialog_choose_date.*
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class BookingPrepActivity: AppCompatActivity() {

    /**
     * True only after the term option is chosen; book() then adds the isTermPrep parameter.
     */
    var isTermBooking = false

    /**
     * Rebuilt on every showChooseDates call, because each listener captures that call's dialog to
     * write its labels.
     */
    lateinit var startDate: DatePickerDialog.OnDateSetListener
    lateinit var endDate: DatePickerDialog.OnDateSetListener

    /**
     * Format sent to the server, and also used by book() to compare the chosen start with today as
     * plain strings.
     */
    var dateFormatterBD = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    /**
     * Parses the dialog labels back into dates, so it must match the dd/MM/yyyy pattern the dialog
     * writes them with.
     */
    var dateFormatterPretty = SimpleDateFormat("dd/MM/yyyy")

    var allChildren = arrayListOf<StudentSimple>()
    /**
     * Stays -1 until the spinner reports a selection, and isCorrectData rejects -1.
     */
    var indexChildSelected = -1

    /**
     * Starts with all five days; processTextDaysAM overwrites it as soon as any weekday checkbox
     * changes.
     */
    var textDaysAM = "monday,tuesday,wednesday,thursday,friday"

    var optionDurationSelected = -1 //1 -> Term
                                    //4 -> Select dates

    var startDateBooking = ""
    /**
     * Both stay empty until a duration is chosen, and resetOptionDuration empties them again.
     */
    var endDateBooking = ""

    var allRoutes = ArrayList<RoutePrice>()

    /**
     * -1 until routes load (then 0) or the spinner reports a selection; it indexes allRoutes.
     */
    var indexRouteAMSelected = -1

    /**
     * Backing list of the route spinner's adapter; it is refilled in place so the adapter sees the
     * new names.
     */
    val namesRouteAM = arrayListOf<String>()
    /**
     * Rebuilt from the selected route's stops on every route selection.
     */
    val namesStopAM = arrayListOf<String>()

    var startDayCalendar = Calendar.getInstance()
    var endDayCalendar = Calendar.getInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_booking_prep)

        // Handlers are wired before the network request starts.
        click()
        getChildren()
    }

    /**
     * Configurar click de los botones
     */
    private fun click() {
        imgClose.setOnClickListener { finish() }

        btnBook.setOnClickListener {
            // isCorrectData shows its own toast on failure, so book() runs only when every check
            // passes.
            if (isCorrectData()) {
                book()
            }
        }

        // Every checkbox change rebuilds the whole day string rather than adding or removing one
        // day.
        chkMondayAM.setOnCheckedChangeListener { _, _ ->
            processTextDaysAM()
        }
        chkTuesdayAM.setOnCheckedChangeListener { _, _ ->
            processTextDaysAM()
        }
        chkWednesdayAM.setOnCheckedChangeListener { _, _ ->
            processTextDaysAM()
        }
        chkThursdayAM.setOnCheckedChangeListener { _, _ ->
            processTextDaysAM()
        }
        chkFridayAM.setOnCheckedChangeListener { _, _ ->
            processTextDaysAM()
        }

        chTerm1.setOnClickListener {
            // The values 1 and 4 become optionDurationSelected and later the durationBooking
            // parameter.
            processOptionDuration(1)
        }

        chSelectDates.setOnClickListener {
            processOptionDuration(4)
        }

    }

    /**
     * Obtener estudiantes
     */
    private fun getChildren() {
        // If buildApiClient returns null, the ?. calls skip the request and no toast appears.
        val call = buildApiClient(this)?.getStudentsPrep()
        call?.enqueue(object : Callback<ArrayList<StudentSimple>?> {
            override fun onResponse(
                call: Call<ArrayList<StudentSimple>?>,
                response: Response<ArrayList<StudentSimple>?>
            ) {
                if (response.isSuccessful) {
                    allChildren = response.body()!!
                    setupSpnChilds()
                    // Route loading is chained here, so it starts only after the students arrive
                    // successfully.
                    prepareRouteStopPickers()
                }
                else {
                    showFailToast(this@BookingPrepActivity, getString(R.string.connect_error))
                }
            }

            override fun onFailure(call: Call<ArrayList<StudentSimple>?>, t: Throwable) {
                showFailToast(this@BookingPrepActivity, getString(R.string.connect_error))
            }

        })
    }

    /**
     * Configurar el spn child con todos los estudiantes
     */
    private fun setupSpnChilds() {
        val namesChild = arrayListOf<String>()

        for (student in allChildren) {
            namesChild.add(student.name)
        }

        // Names are added in the same order as allChildren, so a spinner position is a valid index
        // into that list.
        val spnChildsAdap = ArrayAdapter(this, R.layout.item_spinner, R.id.lblTextSpinner, namesChild)
        spnChildsAdap.setDropDownViewResource(R.layout.item_spinner)


        spnChild.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>,
                view: View?,
                posChild: Int,
                id: Long
            ) {
                // book() uses this position directly as an index into allChildren.
                indexChildSelected = posChild
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }

        }

        spnChild.adapter = spnChildsAdap
    }

    /**
     * Preparar los pickers de las rutas y paradas
     */
    private fun prepareRouteStopPickers() {

        // The adapter wraps namesRouteAM itself, so clearing and refilling that list and then
        // calling notifyDataSetChanged updates the spinner without a new adapter.
        val spnRouteAdapAM = ArrayAdapter(this, R.layout.item_spinner, R.id.lblTextSpinner, namesRouteAM)
        spnRouteAdapAM.setDropDownViewResource(R.layout.item_spinner)

        spnRouteAM.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, posStop: Int, id: Long) {

                // Position matches allRoutes because the names were added in the same order.
                indexRouteAMSelected = posStop

                namesStopAM.clear()
                for (stop in allRoutes[indexRouteAMSelected].stops) {
                    namesStopAM.add(stop.stop)
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }

        }
        spnRouteAM.adapter = spnRouteAdapAM


        // The listener is attached before the request, so selections made in the refreshed spinner
        // update the index.
        val call = buildApiClient(this)?.getAllPrepRoutes(-1)
        call?.enqueue(object : Callback<ArrayList<RoutePrice>?> {
            @SuppressLint("SetTextI18n")
            override fun onResponse(
                call: Call<ArrayList<RoutePrice>?>,
                response: Response<ArrayList<RoutePrice>?>
            ) {
                if (response.isSuccessful) {
                    // An empty list leaves routes and index untouched, so with nothing loaded
                    // before, the index stays -1 and validation reports "No route selected". A
                    // non-successful status shows no message here.
                    if (response.body()!!.isNotEmpty()) {
                        allRoutes.clear()
                        for (routePrice in response.body()!!) {
                            allRoutes.add(routePrice)
                        }

                        namesRouteAM.clear()
                        // Preselects the first route so validation can pass before the spinner
                        // reports a selection; the listener overwrites it later.
                        indexRouteAMSelected = 0
                        for (routePrice in allRoutes) {
                            namesRouteAM.add(routePrice.route)
                        }

                        spnRouteAdapAM.notifyDataSetChanged()
                    }
                }
            }

            override fun onFailure(call: Call<ArrayList<RoutePrice>?>, t: Throwable) {
                showFailToast(this@BookingPrepActivity, getString(R.string.connect_error))
            }

        })

    }


    /**
     * Procesar opción de la duración de la reserva
     */
    private fun processOptionDuration(tag: Int) {
        // The reset unchecks both chips, so the toggle below always leaves the tapped chip
        // checked, even when it was already checked.
        resetOptionDuration()
        optionDurationSelected = tag
        if (tag == 1) {
            chTerm1.isChecked = !chTerm1.isChecked
        }
        else {
            chSelectDates.isChecked = !chSelectDates.isChecked
        }

        if (optionDurationSelected == 1) {
            // A term booking sends today's date as both the start and the end.
            isTermBooking = true
            startDateBooking = dateFormatterBD.format(Date())
            endDateBooking = dateFormatterBD.format(Date())
        }
        else {
            isTermBooking = false
            // The dialog can undo this choice: its close icon calls resetOptionDuration.
            showChooseDates()
        }

    }

    /**
     * Reiniciar la opción de duración seleccionada
     */
    private fun resetOptionDuration() {
        chTerm1.isChecked = false
        chSelectDates.isChecked = false

        startDateBooking = ""
        endDateBooking = ""
        // Hides the range label, which only the dialog's Assign button fills and shows.
        lblDurationInfo.visibility = View.INVISIBLE

        optionDurationSelected = -1
    }

    /**
     * Procesar los días de AM Check
     */
    private fun processTextDaysAM() {
        // Days are always joined in Monday-to-Friday order, whatever order they were clicked in.
        // With Monday and Thursday checked the result is "monday,thursday". With none checked it
        // is "", which isCorrectData reports as "No day selected".
        var newValue = ""

        if (chkMondayAM.isChecked) {
            newValue = "monday"
        }
        if (chkTuesdayAM.isChecked) {
            if (newValue == "") {
                newValue = "tuesday"
            }
            else {
                newValue += ",tuesday"
            }
        }
        if (chkWednesdayAM.isChecked) {
            if (newValue == "") {
                newValue = "wednesday"
            }
            else {
                newValue += ",wednesday"
            }
        }
        if (chkThursdayAM.isChecked) {
            if (newValue == "") {
                newValue = "thursday"
            }
            else {
                newValue += ",thursday"
            }
        }
        if (chkFridayAM.isChecked) {
            if (newValue == "") {
                newValue = "friday"
            }
            else {
                newValue += ",friday"
            }
        }

        textDaysAM = newValue
    }

    /**
     * Verificar que los datos ingresados son correctos
     */
    private fun isCorrectData(): Boolean {
        // Collects every failed check into one newline-separated message shown in a single toast.
        // For example, no student and no day give "- No student selected\n- No day selected".
        var message = ""

        if (indexChildSelected == -1) {
            if (message == "") {
                message = "- No student selected"
            }
            else {
                message += "\n- No student selected"
            }
        }

        if (textDaysAM == "") {
            if (message == "") {
                message = "- No day selected"
            }
            else {
                message += "\n- No day selected"
            }
        }

        if (optionDurationSelected == -1) {
            if (message == "") {
                message = "- No duration option selected"
            }
            else {
                message += "\n- No duration option selected"
            }
        }

        if (indexRouteAMSelected == -1) {
            if (message == "") {
                message = "- No route selected"
            }
            else {
                message += "\n- No route selected"
            }
        }
        else if (allRoutes[indexRouteAMSelected].stops.isEmpty()) {
            if (message == "") {
                message = "- No stop selected"
            }
            else {
                message += "\n- No stop selected"
            }
        }

        // Only an empty message counts as valid.
        return if (message == "") {
            true
        } else {
            showFailToast(this, message)
            false
        }
    }

    /**
     * Contar días seleccionados
     */
    private fun countDaysSelected(): Int {

        // Counted from the checkboxes, not parsed from textDaysAM; three checked days give 3.
        var count = 0
        if (chkMondayAM.isChecked) {
            count += 1
        }
        if (chkTuesdayAM.isChecked) {
            count += 1
        }
        if (chkWednesdayAM.isChecked) {
            count += 1
        }
        if (chkThursdayAM.isChecked) {
            count += 1
        }
        if (chkFridayAM.isChecked) {
            count += 1
        }
        return count
    }

    /**
     * Realizar reserva
     */
    private fun book() {

        // Only a chosen-dates booking is checked here. A term booking's start is always today, so
        // it must skip this check.
        if (optionDurationSelected == 4) {
            // Both sides are yyyy-MM-dd strings, so a start of today is refused while any later
            // day passes.
            if (dateFormatterBD.format(Date()) == startDateBooking) {
                showPopupMessageConfirm(false, "All bookings must be made on the previous school day", false)
                return
            }
        }

        // Keys use bracket notation describing a single booking at index 0, plus top-level fields.
        val parametersBookings = HashMap<String, String>()

        // Both indexes were checked as not -1 by isCorrectData before book() could run.
        parametersBookings["bookings[0][idStudent]"] = allChildren[indexChildSelected].idStudent.toString()
        parametersBookings["bookings[0][period]"] = "day"
        // The date field is always today, whatever duration was chosen.
        parametersBookings["bookings[0][date]"] = dateFormatterBD.format(Date())
        parametersBookings["bookings[0][postcode]"] = ""
        parametersBookings["bookings[0][idRoute]"] = allRoutes[indexRouteAMSelected].idRoute.toString()
        // Only the route's first stop is sent; namesStopAM plays no part here.
        parametersBookings["bookings[0][idStop]"] = allRoutes[indexRouteAMSelected].stops.first().idStop.toString()
        parametersBookings["bookings[0][days]"] = textDaysAM
        parametersBookings["bookings[0][dateStart]"] = startDateBooking
        parametersBookings["bookings[0][dateEnd]"] = endDateBooking
        parametersBookings["campus"] = ""
        // For example, Monday and Friday checked give "2".
        parametersBookings["journeysPerWeek"] = countDaysSelected().toString()
        parametersBookings["durationBooking"] = optionDurationSelected.toString()
        if (isTermBooking) {
            parametersBookings["isTermPrep"]= "true"
        }


        // The button stays disabled until the response or failure callback re-enables it, so a
        // second tap cannot start another request.
        btnBook.isEnabled = false
        progressBar.visibility = View.VISIBLE
        val call = buildApiClient(this)?.postInsertBookingHD(parametersBookings)

        call?.enqueue(object : Callback<ResponseBody?> {
            override fun onResponse(call: Call<ResponseBody?>, response: Response<ResponseBody?>) {
                btnBook.isEnabled = true
                progressBar.visibility = View.GONE
                if (response.isSuccessful) {
                    // Other failing status codes show the connection error toast.
                    showPopupMessageConfirm(false, "Booking request confirmed", true)
                }
                else if (response.code() == 402) {
                    // A 402 status shows the capacity message with the error icon and keeps the
                    // form as it is.
                    showPopupMessageConfirm(false, "Bus capacity is full for some of the days requested and no booking has been made. Please contact the transport department for assistance", false)
                }
                else if (response.code() == 410) {
                    showPopupMessageConfirm(false, "The booking could not be completed because your child has a scheduled absence within the date range you have selected in the booking. Please go to SchoolBustracker and enter 'Journey Cancellations' to manage your absences or contact the transport department for assistance", false)

                }
                else {
                    // Any other non-successful status ends up in this generic toast.
                    showFailToast(this@BookingPrepActivity, getString(R.string.connect_error))
                }
            }

            override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                showFailToast(this@BookingPrepActivity, getString(R.string.connect_error))
                // Re-enabled on failure too, so the user can retry.
                btnBook.isEnabled = true
                progressBar.visibility = View.GONE
            }

        })
    }


    private fun showChooseDates() {
        // Each call builds a new dialog, and the listeners below are rebound to it.
        val dialogShowMap = Dialog(this)
        dialogShowMap.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialogShowMap.setContentView(R.layout.dialog_choose_date)

        val myFormat = "dd/MM/yyyy"
        // Same pattern as dateFormatterPretty, so the labels written here can be parsed back when
        // Assign is pressed.
        val sdf = SimpleDateFormat(myFormat, Locale.getDefault())

        dialogShowMap.lblEndDateChangeRouteSbt.text = "End Date:"

        // monthOfYear is zero-based, like Calendar.MONTH, so it is stored without adjustment.
        startDate = DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
            startDayCalendar[Calendar.YEAR] = year
            startDayCalendar[Calendar.MONTH] = monthOfYear
            startDayCalendar[Calendar.DAY_OF_MONTH] = dayOfMonth

            dialogShowMap.spnStartDateChooseDatesSbt.text = sdf.format(startDayCalendar.time)

            // Pushing the end forward keeps the range from inverting: with the end on day 3 and a
            // new start on day 10, the end also becomes day 10.
            if (endDayCalendar.before(startDayCalendar)) {
                endDayCalendar.timeInMillis = startDayCalendar.timeInMillis
                dialogShowMap.spnEndDateChangeRouteSbt.text = sdf.format(endDayCalendar.time)
            }
        }

        // No comparison is needed here because the end picker's minDate is already the start.
        endDate = DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
            endDayCalendar[Calendar.YEAR] = year
            endDayCalendar[Calendar.MONTH] = monthOfYear
            endDayCalendar[Calendar.DAY_OF_MONTH] = dayOfMonth

            dialogShowMap.spnEndDateChangeRouteSbt.text = sdf.format(endDayCalendar.time)
        }

        // Labels are preset from the calendars, so pressing Assign without picking anything sends
        // the currently held dates.
        dialogShowMap.spnStartDateChooseDatesSbt.text = sdf.format(startDayCalendar.time)
        dialogShowMap.spnStartDateChooseDatesSbt.setOnClickListener {
            val d = DatePickerDialog(
                this, R.style.AppThemeDatePicker, startDate, startDayCalendar[Calendar.YEAR], startDayCalendar[Calendar.MONTH],
                startDayCalendar[Calendar.DAY_OF_MONTH]
            )
            // The earliest pickable date is today, so the start can be moved back after a later
            // choice. The calendars are fields and keep their values across dialog openings.
            d.datePicker.minDate = System.currentTimeMillis()
            d.show()
        }

        dialogShowMap.spnEndDateChangeRouteSbt.setOnClickListener {
            val d = DatePickerDialog(
                this, R.style.AppThemeDatePicker, endDate, endDayCalendar[Calendar.YEAR], endDayCalendar[Calendar.MONTH],
                endDayCalendar[Calendar.DAY_OF_MONTH]
            )
            // The end cannot be picked before the current start; together with the check in the
            // start listener, end is never earlier than start.
            d.datePicker.minDate = startDayCalendar.timeInMillis
            d.show()
        }

        dialogShowMap.spnEndDateChangeRouteSbt.text = sdf.format(endDayCalendar.time)

        dialogShowMap.btnAssign.setOnClickListener {

            // Reads the dialog labels rather than the calendars, converting dd/MM/yyyy to the
            // yyyy-MM-dd server format.
            startDateBooking = dateFormatterBD.format(dateFormatterPretty.parse(dialogShowMap.spnStartDateChooseDatesSbt.text.toString()))
            endDateBooking = dateFormatterBD.format(dateFormatterPretty.parse(dialogShowMap.spnEndDateChangeRouteSbt.text.toString()))

            lblDurationInfo.text = String.format("From %s to %s", dialogShowMap.spnStartDateChooseDatesSbt.text.toString(), dialogShowMap.spnEndDateChangeRouteSbt.text.toString())
            lblDurationInfo.visibility = View.VISIBLE

            dialogShowMap.dismiss()
        }


        dialogShowMap.imgClosePopup.setOnClickListener {
            // Closing without assigning clears the duration, so validation later reports "No
            // duration option selected".
            resetOptionDuration()
            dialogShowMap.dismiss()
        }


        // Not cancelable, so only the close icon or Assign dismiss it.
        dialogShowMap.setCancelable(false)
        dialogShowMap.window!!.attributes.width = ViewGroup.LayoutParams.MATCH_PARENT
        dialogShowMap.window!!.attributes.height = ViewGroup.LayoutParams.WRAP_CONTENT
        dialogShowMap.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogShowMap.show()

    }

    @SuppressLint("SetTextI18n")
    private fun showPopupMessageConfirm(goHome: Boolean, message: String, isOk: Boolean) {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_message_booking)

        val btnClose: ImageView = dialog.findViewById(com.obvaria.sbt_integration.brighton.R.id.imgClose)
        val imgStatus: ImageView = dialog.findViewById(R.id.imgStatus)
        val lblText: TextView = dialog.findViewById(R.id.lblText)
        val btnOk : Button = dialog.findViewById(com.obvaria.sbt_integration.brighton.R.id.btnOk)

        lblText.text = message
        if (isOk) {
            imgStatus.setImageDrawable(getDrawable(R.drawable.icon_check_success))
        }
        else {
            imgStatus.setImageDrawable(getDrawable(R.drawable.icon_error_fail))
        }

        btnOk.setOnClickListener {
            if (goHome) {
                finish()
            }
            else {
                dialog.dismiss()
            }
        }

        btnClose.setOnClickListener {
            dialog.dismiss()
        }

        dialog.show()

        // These are set after show(). Assigning attributes back to the window on the next line
        // applies the new width and height.
        dialog.window!!.attributes.width = ViewGroup.LayoutParams.MATCH_PARENT
        dialog.window!!.attributes.height = ViewGroup.LayoutParams.WRAP_CONTENT
        dialog.window!!.attributes = dialog.window!!.attributes
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

}
