/*
 * Books a bus seat for a student. The activity loads the students and the AM/PM stop lists from
 * the API, then collects the route type, weekdays, stop and duration from spinners, checkboxes and
 * a date dialog. It asks the server for a price before it allows a booking. Every input change
 * goes through calculateAndShowPrice, which marks the price unknown (-1.0) and bumps
 * priceRequestId, so only a successful price response for the latest inputs turns the Book button
 * into "BOOK". The next press opens a confirmation dialog whose left button calls book, which
 * posts the same fields plus the price.
 */
package com.obvaria.sbt_integration.ui.sbt

import android.app.DatePickerDialog
import android.app.DatePickerDialog.OnDateSetListener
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
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.sbt.model.AllStopsHD
import com.obvaria.sbt_integration.ui.sbt.model.PriceAPIHD
import com.obvaria.sbt_integration.ui.sbt.model.RoutePriceHD
import com.obvaria.sbt_integration.ui.sbt.model.StudentSimple
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.showFailToast
import com.obvaria.sbt_integration.utils.userLogged

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import kotlinx.android.synthetic.main.activity_booking_hd.*
import kotlinx.android.synthetic.main.dialog_choose_date.*

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class BookingHDActivity : AppCompatActivity() {
    /**
     * yyyy-MM-dd string used as the end date for the "current year" option and for a blank end
     * date in the date dialog; checkEndOfYear stops all bookings once the current moment is past
     * it.
     */
    private val END_DAY_YEAR = "2024-07-05"

    /**
     * Reassigned each time showChooseDates runs; each listener writes the picked day into its
     * Calendar field and into that dialog's label.
     */
    lateinit var endDate: DatePickerDialog.OnDateSetListener
    lateinit var startDate: DatePickerDialog.OnDateSetListener

    /**
     * -1.0 means the price must be requested again; the Book button checks for exactly this value
     * to choose between pricing and confirming.
     */
    var totalPrice = 0.0
    /**
     * Generation counter: each input change increments it, and calculatePriceByAPI captures its
     * value so a response arriving after a later change is ignored.
     */
    private var priceRequestId = 0
    /**
     * Locale.US keeps the yyyy-MM-dd text sent to the server in ASCII digits whatever the device
     * locale.
     */
    var dateFormatterBD: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    /**
     * Parses the dialog labels back, which showChooseDates writes with the same dd/MM/yyyy
     * pattern.
     */
    var dateFormatterPretty: SimpleDateFormat = SimpleDateFormat("dd/MM/yyyy")

    /**
     * Filled in the order the API returns, so a spinner position indexes this list directly;
     * indexChildSelected stays -1 until the spinner reports a selection.
     */
    var allChildren = arrayListOf<StudentSimple>()
    var indexChildSelected = -1

    /**
     * Comma-separated lowercase day names in Monday-to-Friday order, sent as the booking's days;
     * an empty string means no box is checked, which isCorrectData rejects.
     */
    var textDaysAM = "monday,tuesday,wednesday,thursday,friday"
    var textDaysPM = "monday,tuesday,wednesday,thursday,friday"

    /**
     * 1 = from today to END_DAY_YEAR, 2 = dates chosen in the dialog, -1 = none; sent as
     * durationBooking and it also picks the confirmation text.
     */
    var optionDurationSelected = -1
    /**
     * Both hold yyyy-MM-dd text, or empty while no duration is chosen.
     */
    var startDateBooking = ""
    var endDateBooking = ""

    /**
     * Positions carry meaning everywhere below: 0 is AM only, 1 is PM only, 2 is both.
     */
    var allRouteType = arrayOf("Inbound (AM)", "Outbound (PM)", "Both (AM & PM)")
    var indexRouteTypeSelected = -1

    /**
     * After the stops load, each list holds one route built from the stop list; only element 0 is
     * ever read.
     */
    var allRouteAM = arrayListOf<RoutePriceHD>()
    var indexRouteAMSelected = -1
    var indexStopAMSelected = -1

    var allRoutePM = arrayListOf<RoutePriceHD>()
    var indexRoutePMSelected = -1
    var indexStopPMSelected = -1
    /**
     * The stop adapters are built over these same list objects, so clearing and refilling them and
     * then calling notifyDataSetChanged updates the spinners.
     */
    val namesRouteAM = arrayListOf<String>()
    val namesStopAM = arrayListOf<String>()

    val namesRoutePM = arrayListOf<String>()
    val namesStopPM = arrayListOf<String>()

    /**
     * Fields rather than locals, so a reopened date dialog starts from the last picked days.
     */
    var startDayCalendar = Calendar.getInstance()
    var endDayCalendar = Calendar.getInstance()

    /**
     * Listeners are wired before the route-type spinner gets its adapter and default selection,
     * and the student request runs last because the stop lists are only requested after it
     * succeeds.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_booking_hd)
        click()
        // A student books for themselves: the child spinner is disabled, so it keeps the entry it
        // first selects from the returned list.
        if (userLogged?.permission == "student") {
            lblSelectChild.text = "YOUR NAME"

            imgSpinnerChild.visibility = View.INVISIBLE
            spnChild.isEnabled = false
        }

        // Position 2 makes "Both (AM & PM)" the starting route type.
        setupSpnRouteType()
        spnRouteType.setSelection(2)

        getChildren()
    }

    private fun click() {
        imgClose.setOnClickListener { finish() }
        // One button both prices and books: the date check, then validation, then either a price
        // request (price unknown) or the confirmation dialog.
        btnBook.setOnClickListener {
            if (checkEndOfYear()) {
                if (isCorrectData()) {
                    if (totalPrice == -1.0) calculatePriceByAPI()
                    else popupConfirmBook("Ok", "Cancel")
                }
            }
        }

        // Each weekday box rebuilds its period's day text and invalidates the price; the other
        // nine boxes below follow the same pattern.
        chkMondayAM.setOnCheckedChangeListener { _, _ ->
            processTextDaysAM()
            calculateAndShowPrice()
        }
        chkTuesdayAM.setOnCheckedChangeListener { _, _ ->
            processTextDaysAM()
            calculateAndShowPrice()
        }
        chkWednesdayAM.setOnCheckedChangeListener { _, _ ->
            processTextDaysAM()
            calculateAndShowPrice()
        }
        chkThursdayAM.setOnCheckedChangeListener { _, _ ->
            processTextDaysAM()
            calculateAndShowPrice()
        }
        chkFridayAM.setOnCheckedChangeListener { _, _ ->
            processTextDaysAM()
            calculateAndShowPrice()
        }
        chkMondayPM.setOnCheckedChangeListener { _, _ ->
            processTextDaysPM()
            calculateAndShowPrice()
        }
        chkTuesdayPM.setOnCheckedChangeListener { _, _ ->
            processTextDaysPM()
            calculateAndShowPrice()
        }
        chkWednesdayPM.setOnCheckedChangeListener { _, _ ->
            processTextDaysPM()
            calculateAndShowPrice()
        }
        chkThursdayPM.setOnCheckedChangeListener { _, _ ->
            processTextDaysPM()
            calculateAndShowPrice()
        }
        chkFridayPM.setOnCheckedChangeListener { _, _ ->
            processTextDaysPM()
            calculateAndShowPrice()
        }

        // 1 and 2 are the duration codes stored in optionDurationSelected.
        chCurrentYear.setOnClickListener { processOptionDuration(1) }
        chSelectDates.setOnClickListener { processOptionDuration(2) }
    }


    /**
     * Fetches the students; on success it fills the child spinner and only then starts the stop
     * lookup, while any failure shows the connection toast and leaves the stop spinners without
     * adapters.
     */
    private fun getChildren() {
        buildApiClient(this)?.getStudentsSimple()?.enqueue(object : Callback<ArrayList<StudentSimple>> {
            override fun onResponse(
                call: Call<ArrayList<StudentSimple>>,
                response: Response<ArrayList<StudentSimple>>
            ) {
                if (response.isSuccessful) {
                    // Replaces the whole list, so spinner positions line up with the new entries.
                    allChildren = response.body()!!

                    setupSpnChilds()
                    prepareRouteStopPickers()
                } else showFailToast(this@BookingHDActivity, getString(R.string.connect_error))
            }

            override fun onFailure(call: Call<ArrayList<StudentSimple>>, t: Throwable) {
                showFailToast(this@BookingHDActivity, getString(R.string.connect_error))
            }
        })
    }

    /**
     * Spinner labels are added in allChildren order, keeping position and list index equal.
     */
    private fun setupSpnChilds() {
        val options = arrayListOf<String>()
        for (item in allChildren) options.add(item.name)

        val adapter = ArrayAdapter(this, R.layout.item_spinner, R.id.lblTextSpinner, options)
        adapter?.setDropDownViewResource(R.layout.item_spinner)
        // Only records the position; the price is not invalidated when the student changes.
        spnChild.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, pos: Int, l: Long) {
                indexChildSelected = pos
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        spnChild.adapter = adapter
    }

    private fun setupSpnRouteType() {
        val options = arrayListOf<String>()
        for (item in allRouteType) options.add(item)

        val adapter = ArrayAdapter(this, R.layout.item_spinner, R.id.lblTextSpinner, options)
        adapter?.setDropDownViewResource(R.layout.item_spinner)
        // A route-type change shows or hides the AM/PM sections and invalidates the price.
        spnRouteType.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, pos: Int, l: Long) {
                indexRouteTypeSelected = pos
                compressUncompressViews()
                calculateAndShowPrice()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        spnRouteType.adapter = adapter
    }

    /**
     * Binds both stop spinners to their name lists first, then requests the stops and refills
     * those lists in place when the response arrives.
     */
    private fun prepareRouteStopPickers() {
        val adapterSpnStopAM = ArrayAdapter(this, R.layout.item_spinner, R.id.lblTextSpinner, namesStopAM)
        adapterSpnStopAM.setDropDownViewResource(R.layout.item_spinner)
        spnStopAM.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, pos: Int, id: Long) {
                indexStopAMSelected = pos
                calculateAndShowPrice()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        spnStopAM.adapter = adapterSpnStopAM

        val adapterSpnStopPM = ArrayAdapter(this, R.layout.item_spinner, R.id.lblTextSpinner, namesStopPM)
        adapterSpnStopPM.setDropDownViewResource(R.layout.item_spinner)
        spnStopPM.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, pos: Int, id: Long) {
                indexStopPMSelected = pos
                calculateAndShowPrice()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        spnStopPM.adapter = adapterSpnStopPM

        // A successful response whose AM and PM lists are both empty changes nothing, so both stop
        // indices stay at -1.
        buildApiClient(this)?.getAllStops()?.enqueue(object : Callback<AllStopsHD> {
            override fun onResponse(
                call: Call<AllStopsHD>,
                response: Response<AllStopsHD>
            ) {
                if (response.isSuccessful) {
                    // Stops load when the AM or the PM list is non-empty. An empty list leaves its
                    // stop index at -1 and isCorrectData reports "No stop selected" for that period.
                    if (response.body()!!.stopsAM.isNotEmpty() || response.body()!!.stopsPM.isNotEmpty()) {
                        allRouteAM.clear()
                        allRoutePM.clear()

                        // The ids -1 and -2 are never sent; the request builders take idRoute and
                        // idStop from each stop entry.
                        allRouteAM.add(RoutePriceHD(-1, "Route AM", response.body()!!.stopsAM, 1))
                        allRoutePM.add(RoutePriceHD(-2, "Route PM", response.body()!!.stopsPM, 2))

                        namesRouteAM.clear()
                        namesRoutePM.clear()
                        indexRouteAMSelected = 0
                        indexRoutePMSelected = 0
                        for (item in allRouteAM) namesRouteAM.add(item.route)
                        for (item in allRoutePM) namesRoutePM.add(item.route)

                        //prepare AM stops
                        namesStopAM.clear()
                        // Names follow the stop order, so indexStopAMSelected indexes
                        // allRouteAM[0].stops directly.
                        for (item in allRouteAM[0].stops) namesStopAM.add(item.stop)
                        // Selects the first stop by default, or -1 when the period has no stops.
                        indexStopAMSelected = if (namesStopAM.isEmpty()) -1 else 0
                        adapterSpnStopAM.notifyDataSetChanged()
                        spnStopAM.setSelection(indexStopAMSelected)

                        //prepare PM stops
                        namesStopPM.clear()
                        // PM labels append the expected time, e.g. a stop "X" with expectedTime
                        // "16:05" shows as "X - 16:05"; the index still maps to
                        // allRoutePM[0].stops.
                        for (item in allRoutePM[0].stops) namesStopPM.add(item.stop + ' ' + '-' + ' ' + item.expectedTime)
                        indexStopPMSelected = if (namesStopPM.isEmpty()) -1 else 0
                        adapterSpnStopPM.notifyDataSetChanged()
                        spnStopPM.setSelection(indexStopPMSelected)
                    }
                }
            }

            override fun onFailure(call: Call<AllStopsHD>, t: Throwable) {
                showFailToast(this@BookingHDActivity, getString(R.string.connect_error))
            }
        })
    }


    /**
     * Switches the duration option: everything is cleared first, then the clicked chip is turned
     * on and its dates are set or the dialog is opened.
     */
    private fun processOptionDuration(tag: Int) {
        resetOptionDuration()

        optionDurationSelected = tag
        // resetOptionDuration has just unchecked both chips, so toggling here always leaves the
        // clicked one checked.
        if (tag == 1) chCurrentYear.isChecked = !chCurrentYear.isChecked
        else chSelectDates.isChecked = !chSelectDates.isChecked

        // Option 1 runs from today until END_DAY_YEAR; option 2 defers its dates and the price
        // reset to the dialog's buttons.
        if (optionDurationSelected == 1) {
            startDateBooking = dateFormatterBD.format(Date())
            endDateBooking = END_DAY_YEAR

            calculateAndShowPrice()
        } else showChooseDates()
    }

    /**
     * Returns the duration to "none": both chips off, dates empty, info label hidden, option -1.
     */
    private fun resetOptionDuration() {
        chCurrentYear.isChecked = false
        chSelectDates.isChecked = false

        startDateBooking = ""
        endDateBooking = ""
        // INVISIBLE rather than GONE, so the layout keeps the label's space.
        lblDurationInfo.visibility = View.INVISIBLE

        optionDurationSelected = -1
    }

    /**
     * Builds the AM day text from the checkboxes, adding a comma only before a name that follows
     * another one.
     */
    private fun processTextDaysAM() {
        var days = if (chkMondayAM.isChecked) "monday" else ""
        // Example: only Tuesday and Thursday checked gives "tuesday" then ",thursday", so
        // textDaysAM becomes "tuesday,thursday".
        days += if (chkTuesdayAM.isChecked) if (days == "") "tuesday" else ",tuesday" else ""
        days += if (chkWednesdayAM.isChecked) if (days == "") "wednesday" else ",wednesday" else ""
        days += if (chkThursdayAM.isChecked) if (days == "") "thursday" else ",thursday" else ""
        days += if (chkFridayAM.isChecked) if (days == "") "friday" else ",friday" else ""

        textDaysAM = days
    }

    private fun processTextDaysPM() {
        var days = if (chkMondayPM.isChecked) "monday" else ""
        days += if (chkTuesdayPM.isChecked) if (days == "") "tuesday" else ",tuesday" else ""
        days += if (chkWednesdayPM.isChecked) if (days == "") "wednesday" else ",wednesday" else ""
        days += if (chkThursdayPM.isChecked) if (days == "") "thursday" else ",thursday" else ""
        days += if (chkFridayPM.isChecked) if (days == "") "friday" else ",friday" else ""

        textDaysPM = days
    }


    /**
     * Shows the sections for the route type. For 0 and 1 the AM weekday boxes stay visible as the
     * only "WEEK DAYS", and single-route requests send textDaysAM even for PM.
     */
    private fun compressUncompressViews() {
        if (indexRouteTypeSelected == 2) { //this is for both
            lblWeekdaysAM.text = "WEEK DAYS AM"

            lblWeekdaysPM.visibility = View.VISIBLE
            clWeekDaysPM.visibility = View.VISIBLE
            clRouteStopAM.visibility = View.VISIBLE
            clRouteStopPM.visibility = View.VISIBLE
        } else if (indexRouteTypeSelected == 0) { //this is for AM
            lblWeekdaysAM.text = "WEEK DAYS"

            lblWeekdaysPM.visibility = View.GONE
            clWeekDaysPM.visibility = View.GONE
            clRouteStopAM.visibility = View.VISIBLE
            clRouteStopPM.visibility = View.GONE
        } else if (indexRouteTypeSelected == 1) { //this is for PM
            lblWeekdaysAM.text = "WEEK DAYS"

            lblWeekdaysPM.visibility = View.GONE
            clWeekDaysPM.visibility = View.GONE
            clRouteStopAM.visibility = View.GONE
            clRouteStopPM.visibility = View.VISIBLE
        }
    }


    /**
     * Does not compute anything: it hides the old total and marks the price unknown, so the next
     * Book press requests a new one.
     */
    private fun calculateAndShowPrice() {
        lblTotal.visibility = View.GONE
        totalPrice = -1.0
        // Any price response still in flight now carries an older id and is dropped.
        priceRequestId++

        btnBook.text = "Calculate price"
    }

    /**
     * Returns false and shows the update toast once END_DAY_YEAR lies before the current moment;
     * each Book press checks this first.
     */
    private fun checkEndOfYear(): Boolean {
        val dateEnd = dateFormatterBD.parse(END_DAY_YEAR)!!
        // The parsed constant is midnight at the start of that day, so the block starts as soon as
        // that day begins.
        if (dateEnd < Date()) {
            showFailToast(
                this@BookingHDActivity,
                "Your app needs updating. Please update the app on the store. (if there is no new version contact technical support)"
            )
            return false
        }
        return true
    }

    /**
     * Gathers every problem into one toast, one "- " line each. PM days are checked only for route
     * type 2. Only the stop indices of the booked periods must be set.
     */
    private fun isCorrectData(): Boolean {
        var errorMessage = if (indexChildSelected == -1) "- No student selected" else ""
        if (textDaysAM == "") errorMessage += if (errorMessage == "") "- No day selected" else "\n- No day selected"
        if (indexRouteTypeSelected == 2 && textDaysPM == "")
            errorMessage += if (errorMessage == "") "- No day PM selected" else "\n- No day PM selected"

        if (optionDurationSelected == -1) errorMessage += if (errorMessage == "") "- No duration option selected" else "\n- No duration option selected"
        // Example: for route type 1 an AM index of -1 passes, while a PM index of -1 fails.
        if ((indexRouteTypeSelected != 1 && indexStopAMSelected == -1) || (indexRouteTypeSelected != 0 && indexStopPMSelected == -1))
            errorMessage += if (errorMessage == "") "- No stop selected" else "\n- No stop selected"

        if (errorMessage == "") return true

        showFailToast(this@BookingHDActivity, errorMessage)
        return false
    }


    /**
     * Counts checked weekday boxes as journeys per week: the AM boxes always count because they
     * hold the days of any single route, and the PM boxes count only for both routes. Example:
     * both routes with Monday and Wednesday AM and Friday PM gives 3.
     */
    private fun countDaysSelected(): Int {
        var count = 0
        if (chkMondayAM.isChecked) count++
        if (chkTuesdayAM.isChecked) count++
        if (chkWednesdayAM.isChecked) count++
        if (chkThursdayAM.isChecked) count++
        if (chkFridayAM.isChecked) count++

        if (indexRouteTypeSelected == 2) {
            if (chkMondayPM.isChecked) count++
            if (chkTuesdayPM.isChecked) count++
            if (chkWednesdayPM.isChecked) count++
            if (chkThursdayPM.isChecked) count++
            if (chkFridayPM.isChecked) count++
        }

        return count
    }


    /**
     * Sends the booking fields as a form map with indexed keys, bookings[n][field]. It relies on
     * isCorrectData having run, because the child and stop indices are used to index the lists
     * directly.
     */
    fun calculatePriceByAPI() {
        val attendances: HashMap<String, String> = HashMap()
        // Both routes produce two entries: entry 0 uses the AM stop and AM days, entry 1 the PM
        // stop and PM days, with the same student and dates.
        if (indexRouteTypeSelected == 2) {
            attendances["bookings[0][idStudent]"] = allChildren[indexChildSelected].idStudent.toString()
            attendances["bookings[0][period]"] = "day"
            attendances["bookings[0][date]"] = dateFormatterBD.format(Date())
            attendances["bookings[0][postcode]"] = ""
            attendances["bookings[0][idRoute]"] = allRouteAM[0].stops[indexStopAMSelected].idRoute.toString()
            attendances["bookings[0][idStop]"] = allRouteAM[0].stops[indexStopAMSelected].idStop.toString()
            attendances["bookings[0][days]"] = textDaysAM
            attendances["bookings[0][dateStart]"] = startDateBooking
            attendances["bookings[0][dateEnd]"] = endDateBooking

            attendances["bookings[1][idStudent]"] = allChildren[indexChildSelected].idStudent.toString()
            attendances["bookings[1][period]"] = "day"
            attendances["bookings[1][date]"] = dateFormatterBD.format(Date())
            attendances["bookings[1][postcode]"] = ""
            attendances["bookings[1][idRoute]"] = allRoutePM[0].stops[indexStopPMSelected].idRoute.toString()
            attendances["bookings[1][idStop]"] = allRoutePM[0].stops[indexStopPMSelected].idStop.toString()
            attendances["bookings[1][days]"] = textDaysPM
            attendances["bookings[1][dateStart]"] = startDateBooking
            attendances["bookings[1][dateEnd]"] = endDateBooking
        } else {
            // A single route produces one entry, with its stop taken from the period chosen by the
            // route type and its days from textDaysAM.
            val idRoute =
                if (indexRouteTypeSelected == 0) allRouteAM[0].stops[indexStopAMSelected].idRoute
                else allRoutePM[0].stops[indexStopPMSelected].idRoute
            val idStop =
                if (indexRouteTypeSelected == 0) allRouteAM[0].stops[indexStopAMSelected].idStop
                else allRoutePM[0].stops[indexStopPMSelected].idStop

            attendances["bookings[0][idStudent]"] = allChildren[indexChildSelected].idStudent.toString()
            attendances["bookings[0][period]"] = "day"
            attendances["bookings[0][date]"] = dateFormatterBD.format(Date())
            attendances["bookings[0][postcode]"] = ""
            attendances["bookings[0][idRoute]"] = idRoute.toString()
            attendances["bookings[0][idStop]"] = idStop.toString()
            attendances["bookings[0][days]"] = textDaysAM
            attendances["bookings[0][dateStart]"] = startDateBooking
            attendances["bookings[0][dateEnd]"] = endDateBooking
        }

        // Sent together with the durationBooking code.
        attendances["journeysPerWeek"] = countDaysSelected().toString()
        attendances["durationBooking"] = optionDurationSelected.toString()

        // Captured before the call so the callback can tell whether the inputs changed while it
        // waited.
        val requestId = priceRequestId
        btnBook.isEnabled = false
        progressBar.visibility = View.VISIBLE

        buildApiClient(this)?.calculatePriceByAPIHD(attendances)?.enqueue(object : Callback<PriceAPIHD> {
            override fun onResponse(call: Call<PriceAPIHD>, response: Response<PriceAPIHD>) {
                // The button and progress bar are restored before the staleness check, so a
                // dropped response still unlocks the UI.
                btnBook.isEnabled = true
                progressBar.visibility = View.GONE
                if (requestId != priceRequestId) return

                if (response.isSuccessful) {
                    // priceAdHoc of -1.0 selects the term breakdown: e.g. terms 100, 120 and 80
                    // with total 300 give four lines, the last "Total: £300.00". Any other value
                    // is shown as the single total.
                    if (response.body()!!.priceAdHoc == -1.0) {
                        totalPrice = response.body()!!.priceTotal
                        lblTotal.text = String.format(
                            "Autumn Term: £%.2f\nSpring Term: £%.2f\nSummer Term: £%.2f\nTotal: £%.2f",
                            response.body()!!.priceTerm1,
                            response.body()!!.priceTerm2,
                            response.body()!!.priceTerm3,
                            totalPrice
                        )
                        lblTotal.visibility = View.VISIBLE
                    } else {
                        totalPrice = response.body()!!.priceAdHoc
                        lblTotal.text = String.format("Total: £%.2f", totalPrice)
                        lblTotal.visibility = View.VISIBLE
                    }

                    // totalPrice is no longer -1.0 here, so the next Book press opens the
                    // confirmation dialog.
                    btnBook.text = "BOOK"
                } else showFailToast(this@BookingHDActivity, getString(R.string.connect_error))
            }

            override fun onFailure(call: Call<PriceAPIHD>, t: Throwable) {
                showFailToast(this@BookingHDActivity, getString(R.string.connect_error))

                btnBook.isEnabled = true
                progressBar.visibility = View.GONE
            }
        })
    }

    /**
     * Posts the booking with the same fields as calculatePriceByAPI plus campus and the priced
     * total. It is reached only from the confirmation dialog, after a price response for the
     * current inputs.
     */
    private fun book() {
        val attendances: HashMap<String, String> = HashMap()
        if (indexRouteTypeSelected == 2) {
            attendances["bookings[0][idStudent]"] = allChildren[indexChildSelected].idStudent.toString()
            attendances["bookings[0][period]"] = "day"
            attendances["bookings[0][date]"] = dateFormatterBD.format(Date())
            attendances["bookings[0][postcode]"] = ""
            attendances["bookings[0][idRoute]"] = allRouteAM[0].stops[indexStopAMSelected].idRoute.toString()
            attendances["bookings[0][idStop]"] = allRouteAM[0].stops[indexStopAMSelected].idStop.toString()
            attendances["bookings[0][days]"] = textDaysAM
            attendances["bookings[0][dateStart]"] = startDateBooking
            attendances["bookings[0][dateEnd]"] = endDateBooking

            attendances["bookings[1][idStudent]"] = allChildren[indexChildSelected].idStudent.toString()
            attendances["bookings[1][period]"] = "day"
            attendances["bookings[1][date]"] = dateFormatterBD.format(Date())
            attendances["bookings[1][postcode]"] = ""
            attendances["bookings[1][idRoute]"] = allRoutePM[0].stops[indexStopPMSelected].idRoute.toString()
            attendances["bookings[1][idStop]"] = allRoutePM[0].stops[indexStopPMSelected].idStop.toString()
            attendances["bookings[1][days]"] = textDaysPM
            attendances["bookings[1][dateStart]"] = startDateBooking
            attendances["bookings[1][dateEnd]"] = endDateBooking
        } else {
            val idRoute =
                if (indexRouteTypeSelected == 0) allRouteAM[0].stops[indexStopAMSelected].idRoute
                else allRoutePM[0].stops[indexStopPMSelected].idRoute
            val idStop =
                if (indexRouteTypeSelected == 0) allRouteAM[0].stops[indexStopAMSelected].idStop
                else allRoutePM[0].stops[indexStopPMSelected].idStop

            attendances["bookings[0][idStudent]"] = allChildren[indexChildSelected].idStudent.toString()
            attendances["bookings[0][period]"] = "day"
            attendances["bookings[0][date]"] = dateFormatterBD.format(Date())
            attendances["bookings[0][postcode]"] = ""
            attendances["bookings[0][idRoute]"] = idRoute.toString()
            attendances["bookings[0][idStop]"] = idStop.toString()
            attendances["bookings[0][days]"] = textDaysAM
            attendances["bookings[0][dateStart]"] = startDateBooking
            attendances["bookings[0][dateEnd]"] = endDateBooking
        }

        attendances["campus"] = ""
        attendances["journeysPerWeek"] = countDaysSelected().toString()
        // Locale.US keeps a dot as the decimal separator, e.g. 300.0 becomes "300.00" on any
        // device.
        attendances["priceBookingHD"] = String.format(Locale.US, "%.2f", totalPrice)
        attendances["durationBooking"] = optionDurationSelected.toString()

        btnBook.isEnabled = false
        progressBar.visibility = View.VISIBLE

        buildApiClient(this)?.postInsertBookingHD(attendances)?.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                btnBook.isEnabled = true
                progressBar.visibility = View.GONE

                // Each outcome popup is called with goHome false, so its OK button only dismisses
                // and the activity stays open; 402 and 411 get their own messages with the error
                // icon, and other codes get the connection toast.
                if (response.isSuccessful) showPopupMessageConfirm(false, "Booking request confirmed", true)
                else if (response.code() == 402) {
                    showPopupMessageConfirm(
                        false,
                        "Bus capacity is full for some of the days requested and no booking has been made. Please contact the transport department for assistance",
                        false
                    )
                } else if (response.code() == 411) {
                    showPopupMessageConfirm(
                        false,
                        "The days of the week you have selected are not valid for the dates you have selected",
                        false
                    )
                } else showFailToast(this@BookingHDActivity, getString(R.string.connect_error))
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                showFailToast(this@BookingHDActivity, getString(R.string.connect_error))

                btnBook.isEnabled = true
                progressBar.visibility = View.GONE
            }
        })
    }


    /**
     * Builds a new date-range dialog on each call. The start and end pickers update the two
     * Calendar fields and their labels, and the assign button copies the chosen range into the
     * booking fields.
     */
    private fun showChooseDates() {
        val dialogDatesDeal = Dialog(this)
        dialogDatesDeal.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialogDatesDeal.setContentView(R.layout.dialog_choose_date)

        // Same pattern as dateFormatterPretty, so the assign button can parse these labels back.
        val simpleDate = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())

        //define properties of popup
        dialogDatesDeal.lblEndDateChangeRouteSbt.text =
            "End Date:\n(Leave blank to repeat the booking until the end of the current year)"

        // Only year, month and day change; the time of day stays as the Calendar already held it.
        startDate = OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
            startDayCalendar.set(Calendar.YEAR, year)
            startDayCalendar.set(Calendar.MONTH, monthOfYear)
            startDayCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)

            dialogDatesDeal.spnStartDateChooseDatesSbt.text = simpleDate.format(startDayCalendar.time)
        }
        endDate = OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
            endDayCalendar.set(Calendar.YEAR, year)
            endDayCalendar.set(Calendar.MONTH, monthOfYear)
            endDayCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)

            dialogDatesDeal.spnEndDateChangeRouteSbt.text = simpleDate.format(endDayCalendar.time)
        }

        //set date to start and end date calendar
        dialogDatesDeal.spnStartDateChooseDatesSbt.text = simpleDate.format(startDayCalendar.time)
        dialogDatesDeal.spnStartDateChooseDatesSbt.setOnClickListener {
            val dateSelect = DatePickerDialog(
                this@BookingHDActivity, R.style.AppThemeDatePicker, startDate,
                startDayCalendar.get(Calendar.YEAR),
                startDayCalendar.get(Calendar.MONTH),
                startDayCalendar.get(Calendar.DAY_OF_MONTH)
            )

            // The start picker's minimum is the current moment, so the start can be moved back to
            // any day from today on. The end picker's minimum is the start.
            dateSelect.datePicker.minDate = System.currentTimeMillis()
            dateSelect.show()
        }
        dialogDatesDeal.spnEndDateChangeRouteSbt.setOnClickListener {
            val dateSelect = DatePickerDialog(
                this@BookingHDActivity, R.style.AppThemeDatePicker, endDate,
                endDayCalendar.get(Calendar.YEAR),
                endDayCalendar.get(Calendar.MONTH),
                endDayCalendar.get(Calendar.DAY_OF_MONTH)
            )

            // The end picker cannot go before the start day chosen so far.
            dateSelect.datePicker.minDate = startDayCalendar.timeInMillis
            dateSelect.show()
        }

        //apply the chosen dates to the booking
        dialogDatesDeal.btnAssign.setOnClickListener {
            // The order check applies only when an end date was picked; an empty end label skips
            // it.
            if (dialogDatesDeal.spnEndDateChangeRouteSbt.text.isNotEmpty() && endDayCalendar.before(startDayCalendar)) {
                showFailToast(this@BookingHDActivity, getString(R.string.end_date_cannot_earlier_start_date))
                return@setOnClickListener
            }
            // The dd/MM/yyyy label text is converted to the yyyy-MM-dd server format.
            startDateBooking =
                dateFormatterBD.format(dateFormatterPretty.parse(dialogDatesDeal.spnStartDateChooseDatesSbt.text.toString())!!)

            // Empty end text means the booking runs until END_DAY_YEAR, and the info label says
            // so.
            if (dialogDatesDeal.spnEndDateChangeRouteSbt.text.isNotEmpty()) {
                lblDurationInfo.text =
                    String.format(
                        "From %s to %s",
                        dialogDatesDeal.spnStartDateChooseDatesSbt.text.toString(),
                        dialogDatesDeal.spnEndDateChangeRouteSbt.text.toString()
                    )

                endDateBooking =
                    dateFormatterBD.format(dateFormatterPretty.parse(dialogDatesDeal.spnEndDateChangeRouteSbt.text.toString())!!)
            } else {
                lblDurationInfo.text =
                    String.format(
                        "From %s to the end of the current year",
                        dialogDatesDeal.spnStartDateChooseDatesSbt.text.toString()
                    )

                endDateBooking = END_DAY_YEAR
            }

            lblDurationInfo.visibility = View.VISIBLE

            // The new range invalidates the price before the dialog closes.
            calculateAndShowPrice()
            dialogDatesDeal.dismiss()
        }
        // Closing without assigning clears the duration, so isCorrectData reports a missing
        // duration until one is chosen again.
        dialogDatesDeal.imgClosePopup.setOnClickListener {
            resetOptionDuration()
            calculateAndShowPrice()
            dialogDatesDeal.dismiss()
        }

        //make and design popup
        dialogDatesDeal.setCancelable(false)
        // The dialog is not cancelable, so only the assign button or the close icon dismisses it,
        // and each of them leaves the duration either assigned or reset.
        val lp: WindowManager.LayoutParams = dialogDatesDeal.window!!.attributes
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        dialogDatesDeal.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        dialogDatesDeal.show()
    }

    /**
     * Confirmation dialog before booking: the left button books, while the right button and the
     * close icon just dismiss.
     */
    private fun popupConfirmBook(stringButtonLeft: String, stringButtonRight: String) {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_confirm_2buttons)

        val imgClose: ImageView = dialog.findViewById(com.obvaria.sbt_integration.brighton.R.id.imgClose)
        val lblText: TextView = dialog.findViewById(R.id.lblText)
        val btnLeft: Button = dialog.findViewById(R.id.btnLeft)
        val btnRight: Button = dialog.findViewById(R.id.btnRight)

        // Option 1 leaves out the sentence that the ticket cannot be cancelled, amended or
        // transferred.
        lblText.text =
            if (optionDurationSelected == 1) "I confirm I have read and understood the coach service Terms & Conditions and Code of Conduct. The fare for this ticket will appear on your next school invoice."
            else "I confirm I have read and understood the coach service Terms & Conditions and Code of Conduct. This ticket cannot be cancelled, amended, or transferred once booked. The fare for this ticket will appear on your next school invoice."
        btnLeft.text = stringButtonLeft
        btnRight.text = stringButtonRight

        // book runs first and is asynchronous; the dialog closes at once while the request
        // continues.
        btnLeft.setOnClickListener {
            book()
            dialog.dismiss()
        }
        btnRight.setOnClickListener {
            dialog.dismiss()
        }
        imgClose.setOnClickListener {
            dialog.dismiss()
        }

        // The window attributes are set after show and then assigned back, which makes the dialog
        // full width.
        dialog.show()
        val lp: WindowManager.LayoutParams = dialog.window!!.attributes
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        dialog.window!!.attributes = lp
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    /**
     * Result popup: isSuccess picks the check or error icon, and goHome decides whether OK
     * finishes the activity or only closes the dialog.
     */
    private fun showPopupMessageConfirm(goHome: Boolean, text: String, isSuccess: Boolean) {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_message_booking)

        val imgClose: ImageView = dialog.findViewById(com.obvaria.sbt_integration.brighton.R.id.imgClose)
        val imgStatus: ImageView = dialog.findViewById(R.id.imgStatus)
        val lblText: TextView = dialog.findViewById(R.id.lblText)
        val btnOk: Button = dialog.findViewById(com.obvaria.sbt_integration.brighton.R.id.btnOk)

        lblText.text = text
        if (isSuccess) imgStatus.setImageDrawable(getDrawable(R.drawable.icon_check_success))
        else imgStatus.setImageDrawable(getDrawable(R.drawable.icon_error_fail))

        // With goHome true the activity finishes without dismissing this dialog first.
        btnOk.setOnClickListener {
            if (goHome) finish()
            else dialog.dismiss()
        }
        imgClose.setOnClickListener {
            dialog.dismiss()
        }

        dialog.show()
        val lp: WindowManager.LayoutParams = dialog.window!!.attributes
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        dialog.window!!.attributes = lp
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }
}
