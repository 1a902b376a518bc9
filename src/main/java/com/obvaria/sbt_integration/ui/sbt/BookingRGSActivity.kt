/*
 * Lets a parent book school transport for one child, collect several bookings in a cart and send
 * them for a capacity check and payment. onCreate starts two asynchronous fetches (children and
 * routes), builds a fixed price table and the spinners, then wires the buttons. Spinner listeners
 * write shared selection fields (route, option, type, hour, child, days) that calculatePrice,
 * showHideOptions and createFieldMap all read. Pressing Go turns those fields into OrderBooking
 * entries, flattens them into an indexed form map and posts it. addOrder adds the result to
 * finalOrdersBooking, and showDialogCart totals it, applies the user's credit and posts everything
 * for payment.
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
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.model.OrderBooking
import com.obvaria.sbt_integration.ui.health.model.ChildHealth
import com.obvaria.sbt_integration.ui.sbt.model.OptionPriceRGS
import com.obvaria.sbt_integration.ui.sbt.model.OrderBookingExtend
import com.obvaria.sbt_integration.ui.sbt.model.Route
import com.obvaria.sbt_integration.ui.sbt.model.RouteChange
import com.obvaria.sbt_integration.ui.sbt.model.RouteRGS
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.showFailToast
import com.obvaria.sbt_integration.utils.userLogged
import kotlinx.android.synthetic.main.activity_booking_r_g_s.*
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class BookingRGSActivity : AppCompatActivity() {
    /**
     * Position in the type spinner: 0 is "Inbound", 1 is "Outbound". showHideOptions and
     * createFieldMap use it only for single options, where the type spinner is shown.
     */
    private var typeSelected = 0
    /**
     * Price of the chosen route and option, already halved for employees by calculatePrice. btnGo,
     * checkDaysSelected and addOrder multiply it by countDaysSelected.
     */
    private var priceOptionSelected = 0.0
    /**
     * Position in the option spinner, 0..6, where 0 is the "Select an option" prompt. Position p
     * maps to entry p - 1 of a route's price list, and 1, 3 and 5 are the return options.
     */
    private var optionSelected = 0
    /**
     * Position in the route spinner, where 0 is the "Select a route" prompt. Position p maps to
     * routeRGS[p - 1], so the value 6 used by INDEX_ROUTE_SHUTTLE is routeRGS[5].
     */
    private var routeSelected = 0
    /**
     * Index into childs, set by the child spinner once the children have loaded.
     */
    private var childSelected = 0
    private var dateStart = ""
    /**
     * Cart sum, and the amounts after credit is applied. All three are reset and recomputed each
     * time showDialogCart opens.
     */
    var totalDialog = 0.0
    var totalWithCredit = 0.0
    var newCredit = 0.0

    /**
     * Price entry for the current route and option. It is assigned only once both spinners are
     * past their prompts, and createFieldMap reads its flags to choose the period and the days of
     * each booking.
     */
    private lateinit var optionSelectedItem : OptionPriceRGS

    /**
     * Last successful routes response. Its inbound and outbound lists are copied into
     * routesInbound and routesOutbound.
     */
    private lateinit var routeChange : RouteChange

    /**
     * Departure time text from the hour spinner. For the shuttle route, createFieldMap keeps only
     * outbound routes whose name contains it. While it is still empty, contains("") matches every
     * name.
     */
    private var hourSelected : String = ""

    /**
     * Children fetched by getChildren. The list stays empty until that call succeeds, and btnGo
     * refuses to book while it is empty.
     */
    private var childs =  ArrayList<ChildHealth>()
    /**
     * Route lists from the server, minus routes without stops. createFieldMap matches their names
     * against the chosen route to find the ids and the first stop to book.
     */
    private var routesInbound =  ArrayList<Route>()
    private var routesOutbound =  ArrayList<Route>()
    /**
     * Local price table, one RouteRGS per selectable route, in the same order as the route spinner
     * labels after the prompt. That order is what lets routeSelected - 1 index it.
     */
    private val routeRGS = ArrayList<RouteRGS>()

    /**
     * Server-side date format. createFieldMap reparses the displayed day/month/year text with sdf
     * and rewrites it in this year-month-day form.
     */
    private var simpleDB = SimpleDateFormat("yyyy-MM-dd", Locale.US)

    /**
     * Date held by the date picker. It starts at the current moment and is updated by the
     * startDate listener.
     */
    var startDayCalendar = Calendar.getInstance()
    /**
     * Display format of spnDate. createFieldMap parses spnDate with this same format, so both must
     * change together.
     */
    private val sdf = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())

    /**
     * Bookings built by createFieldMap for one Go press. The list is cleared and refilled on each
     * press and posted as the form map.
     */
    val orderBookings = ArrayList<OrderBooking>()

    /**
     * Assigned in setupSpnDate before any date dialog can be opened, so the lateinit is set
     * whenever the dialog uses it.
     */
    lateinit var startDate : DatePickerDialog.OnDateSetListener

    /**
     * Comma-separated weekday names, for example "monday,wednesday". Set by setupCheckboxesDays
     * and checkDaysSelected and sent as the days of per-day term bookings.
     */
    var dayWeekSelected = "monday"

    /**
     * Number of weekday boxes ticked, held as a Double so it multiplies the price directly. It is
     * reset to 1.0 on every option change and is 0.0 when no box is ticked.
     */
    private var countDaysSelected = 0.0

    /**
     * Cart contents. Each entry groups the bookings of one accepted Go press with the labels and
     * price shown in the cart.
     */
    var finalOrdersBooking =  ArrayList<OrderBookingExtend>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_booking_r_g_s)

        // Both fetches are asynchronous. Until they answer, childs and the route lists are empty,
        // and pressing Go then reports an error instead of booking.
        getChildren()
        getRoutes()
        // setupSpnRoutes runs before the other spinners so that routeRGS is filled before any
        // listener indexes it with routeSelected - 1.
        setupSpnRoutes()
        setupSpnOptions()
        setupSpnType()
        setupCheckboxesDays()
        setupSpnDate()
        setupSpnHours()

        // clicks runs after setupCheckboxesDays, so the initial Monday tick happens before the
        // checkbox listeners exist and does not trigger checkDaysSelected.
        clicks()
    }

    // Position of "Grange Coach Shuttle" in the route spinner
    private val INDEX_ROUTE_SHUTTLE = 6

    /**
     * Keeps spnDate showing the picker's date in sdf format, starting with today. The per-day
     * options use that text as their date.
     */
    private fun setupSpnDate() {
        // Writes the chosen year, month and day into startDayCalendar, so the next dialog opens on
        // them, and shows the date in the display format.
        startDate = DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
            startDayCalendar[Calendar.YEAR] = year
            startDayCalendar[Calendar.MONTH] = monthOfYear
            startDayCalendar[Calendar.DAY_OF_MONTH] = dayOfMonth
            spnDate.text = sdf.format(startDayCalendar.time)
        }

        // Gives spnDate a parseable value before any pick. createFieldMap parses this text even
        // for options whose date field is hidden.
        spnDate.text = sdf.format(startDayCalendar.time)

        spnDate.setOnClickListener {
            val dialog = DatePickerDialog(this, R.style.AppThemeDatePicker, startDate,
                startDayCalendar[Calendar.YEAR], startDayCalendar[Calendar.MONTH],
                startDayCalendar[Calendar.DAY_OF_MONTH])
            // The floor is the current time, so any date from today onwards can be chosen, even
            // after a later date has been picked.
            dialog.datePicker.minDate = System.currentTimeMillis()
            dialog.show()
        }
    }

    /**
     * Resets the weekday selection to Monday only, with a count of 1. showHideOptions calls it on
     * every option change, so switching options never keeps the previous days. The fields are set
     * directly, because a checkbox listener fires only when the state actually changes.
     */
    private fun setupCheckboxesDays() {
        countDaysSelected = 1.0
        dayWeekSelected = "monday"

        chkMondayChangeRouteSbt.isChecked = true
        chkTuesdayChangeRouteSbt.isChecked = false
        chkWednesdayChangeRouteSbt.isChecked = false
        chkThursdayChangeRouteSbt.isChecked = false
        chkFridayChangeRouteSbt.isChecked = false
    }

    /**
     * Fills the Inbound/Outbound spinner. Its selection drives showHideOptions, because the hour
     * field's visibility depends on the type for single options.
     */
    private fun setupSpnType() {
        val list = ArrayList<String>()
        list.add("Inbound")
        list.add("Outbound")


        val adapter = ArrayAdapter(this, R.layout.item_spinner, R.id.lblTextSpinner, list)
        adapter.setDropDownViewResource(R.layout.item_spinner)

        // Re-running showHideOptions here also resets the weekday boxes to Monday, since every
        // option branch calls setupCheckboxesDays.
        spnType.onItemSelectedListener = (object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                typeSelected = position
                showHideOptions()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        })

        spnType.adapter = adapter
    }

    /**
     * Fetches the bookable routes asynchronously. On failure a toast is shown and both route lists
     * stay empty, so Go later reports that the route is not available.
     */
    private fun getRoutes() {
        val api = buildApiClient(this)
        val call = api!!.getRoutes()
        call.enqueue(object : Callback<RouteChange> {
            override fun onFailure(call: Call<RouteChange>, t: Throwable) {
                showFailToast(this@BookingRGSActivity, getString(R.string.connect_error))
            }

            override fun onResponse(
                call: Call<RouteChange>,
                response: Response<RouteChange>
            ) {
                // An unsuccessful response is ignored without a message, which leaves the previous
                // (initially empty) route lists in place.
                if (response.isSuccessful) {
                    routeChange = response.body()!!
                    // The stop filtering below works on these lists in place, so they must be
                    // mutable ArrayLists.
                    routesInbound = routeChange.inbound as ArrayList<Route>
                    routesOutbound = routeChange.outbound as ArrayList<Route>
                    // Only the first stop of a route is booked, so a route without stops is left out.
                    routesInbound.removeAll { it.stops.isEmpty() }
                    routesOutbound.removeAll { it.stops.isEmpty() }
                }
            }

        })
    }

    /**
     * Wires close, cart, Go and the weekday checkboxes. The checkbox listeners keep
     * countDaysSelected, dayWeekSelected and the shown total in step.
     */
    private fun clicks() {
        imgClose.setOnClickListener {
            finish()
        }

        imgCart.setOnClickListener {
            showDialogCart()
        }

        // Validates the current selection, builds bookings with createFieldMap and posts them for
        // a capacity check. The button stays disabled with a spinner until CheckCapacityCallback
        // handles the result.
        btnGo.setOnClickListener {
            // Both spinners must be past their prompt rows (position 0). Otherwise
            // routeRGS[routeSelected - 1] and optionSelectedItem could not be used.
            if (routeSelected != 0 && optionSelected != 0) {
                // The product is zero when no weekday box is ticked (countDaysSelected 0.0). For
                // example, a 31.0 option with no days gives 0.0 and is refused. With ticked days
                // it is, for example, 31.0 × 2 = 62.0.
                if (priceOptionSelected * countDaysSelected == 0.0) {
                    showFailToast(this, "You must select at least one day")
                } else {
                    // routeSelected - 1 converts the spinner position to a routeRGS index, because
                    // of the prompt row. This route refuses the return options 1, 3 and 5.
                    if (routeRGS.get(routeSelected - 1).name.equals("Droitwich Shuttle AM" +
                                " COACH")) {
                        if (optionSelected == 1 || optionSelected == 3 || optionSelected == 5) {
                            showFailToast(this, "The route 'Droitwich Shuttle AM COACH' is not " +
                                    "compatible with a return option")
                            return@setOnClickListener
                        }
                    }

                    // For the same route, the single options 2, 4 and 6 are allowed only when the
                    // type spinner is on Inbound (typeSelected 0).
                    if (routeRGS.get(routeSelected - 1).name.equals("Droitwich Shuttle AM" +
                                " COACH")) {
                        if (optionSelected == 2 || optionSelected == 4 || optionSelected == 6) {
                            if (typeSelected == 1) {
                                showFailToast(this, "'Droitwich Shuttle AM COACH' only allows " +
                                        "the type Inbound")
                                return@setOnClickListener
                            }
                        }
                    }

                    // Checked before createFieldMap because it indexes childs[childSelected]
                    // without a bounds check.
                    if (childs.isEmpty()) {
                        showFailToast(this, "No children could be loaded. Please, check your " +
                                "connection and reopen this view")
                        return@setOnClickListener
                    }

                    // Rebuilds orderBookings from the current selection. An empty result means no
                    // server route name matched the chosen route.
                    createFieldMap()

                    // progressBar and btnGo are left in their busy state here and are not restored
                    // in this method.
                    if (orderBookings.isNotEmpty()) {
                        progressBar.visibility = View.VISIBLE
                        btnGo.isEnabled = false

                        // The server expects PHP-style indexed array fields. Two bookings, for
                        // example, give keys bookings[0][...] and bookings[1][...], seven fields
                        // each, so 14 entries in all.
                        val mapForm = HashMap<String, String>()

                        var count = 0

                        // count supplies the array index, so the keys for each booking are unique
                        // and keep the list order.
                        for (orderBooking in orderBookings) {
                            mapForm["bookings["+count+"][idStudent]"] = orderBooking.idStudent.toString()
                            mapForm["bookings["+count+"][period]"] = orderBooking.typeDate
                            mapForm["bookings["+count+"][date]"] = orderBooking.date
                            mapForm["bookings["+count+"][postcode]"] = orderBooking.postcode
                            mapForm["bookings["+count+"][idRoute]"] = orderBooking.idRoute.toString()
                            mapForm["bookings["+count+"][idStop]"] = orderBooking.idStop.toString()
                            mapForm["bookings["+count+"][days]"] = orderBooking.weekDays
                            count++
                        }

                        // If buildApiClient returns null, the safe-call chain posts nothing and
                        // the button stays disabled.
                        val api = buildApiClient(this)
                        api?.postCheckCapacityPayment(mapForm)
                            ?.enqueue(CheckCapacityCallback(this))
                    } else {
                        showFailToast(this, "This route is not available. Please, contact with " +
                                "your school administrator")
                        return@setOnClickListener
                    }
                }
            } else {
                showFailToast(this, "You should select a route and an option")
            }
        }

        // Any tick change recomputes the day count, the day list and the shown total from all five
        // boxes, not only the one that changed.
        chkMondayChangeRouteSbt.setOnCheckedChangeListener { _, _ -> checkDaysSelected() }
        chkTuesdayChangeRouteSbt.setOnCheckedChangeListener { _, _ -> checkDaysSelected() }
        chkWednesdayChangeRouteSbt.setOnCheckedChangeListener { _, _ -> checkDaysSelected() }
        chkThursdayChangeRouteSbt.setOnCheckedChangeListener { _, _ -> checkDaysSelected() }
        chkFridayChangeRouteSbt.setOnCheckedChangeListener { _, _ -> checkDaysSelected() }
    }

    /**
     * Turns the current selection into OrderBooking entries, one per matching server route, each
     * booking that route's first stop for the selected child. The choice of route follows the
     * return flag: a return books both inbound and outbound routes, a single books only one
     * direction, chosen by typeSelected. The period is "1" with either the chosen days or all five
     * weekdays when the isPerTerm flag is set, and "day" with all five weekdays otherwise.
     */
    private fun createFieldMap() {
        orderBookings.clear()

        // The shuttle route is matched by the "GS" substring rather than by its full name. Its
        // outbound routes are also narrowed by the departure time text.
        if (routeSelected == INDEX_ROUTE_SHUTTLE) {
            // optionSelectedItem is read directly here. btnGo calls this method only when both
            // spinners are past their prompts, which is when the option listeners assign it.
            if (optionSelectedItem.isReturn) {
                // A return booking adds one entry per matching inbound route, then one per
                // matching outbound route, so a single Go press can produce several bookings.
                for (route in routesInbound) {
                    if (route.name.contains("GS")) {
                        if (optionSelectedItem.isPerTerm) {
                            if (optionSelectedItem.isPerDay) {
                                // The date is always parsed from spnDate, even when that field is
                                // hidden. This works because setupSpnDate always writes it in
                                // sdf's format. Only the first stop of each route is booked; getRoutes
                                // leaves out routes with no stops.
                                orderBookings.add(
                                    OrderBooking(
                                        route.stops[0].idStop, route.idRoute,
                                        childs[childSelected].idStudent, "1", dayWeekSelected,
                                        route.name, route.stops[0].name, childs[childSelected].name,
                                        0.0, simpleDB.format(sdf.parse(spnDate.text.toString())), "A",
                                        "", "")
                                )
                            } else {
                                orderBookings.add(
                                    OrderBooking(
                                        route.stops[0].idStop, route.idRoute,
                                        childs[childSelected].idStudent, "1",
                                        "monday,tuesday,wednesday,thursday,friday", route.name,
                                        route.stops[0].name, childs[childSelected].name,
                                        0.0, simpleDB.format(sdf.parse(spnDate.text.toString())), "A",
                                        "", "")
                                )
                            }
                        } else {
                            orderBookings.add(
                                OrderBooking(
                                    route.stops[0].idStop, route.idRoute,
                                    childs[childSelected].idStudent, "day",
                                    "monday,tuesday,wednesday,thursday,friday", route.name,
                                    route.stops[0].name, childs[childSelected].name,
                                    0.0, simpleDB.format(sdf.parse(spnDate.text.toString())), "A",
                                    "", "")
                            )
                        }
                    }
                }
                // For example, with "16:30" chosen, only outbound routes whose names contain both
                // "GS" and "16:30" are booked.
                for (route in routesOutbound) {
                    // The hour filter applies to outbound routes only. Inbound routes above are
                    // matched on "GS" alone.
                    if (route.name.contains("GS") && route.name.contains(hourSelected)) {
                        if (optionSelectedItem.isPerTerm) {
                            if (optionSelectedItem.isPerDay) {
                                orderBookings.add(
                                    OrderBooking(
                                        route.stops[0].idStop, route.idRoute,
                                        childs[childSelected].idStudent, "1", dayWeekSelected,
                                        route.name, route.stops[0].name, childs[childSelected].name,
                                        0.0, simpleDB.format(sdf.parse(spnDate.text.toString())), "A",
                                        "", "")
                                )
                            } else {
                                orderBookings.add(
                                    OrderBooking(
                                        route.stops[0].idStop, route.idRoute,
                                        childs[childSelected].idStudent, "1",
                                        "monday,tuesday,wednesday,thursday,friday", route.name,
                                        route.stops[0].name, childs[childSelected].name,
                                        0.0, simpleDB.format(sdf.parse(spnDate.text.toString())), "A",
                                        "", "")
                                )
                            }
                        } else {
                            orderBookings.add(
                                OrderBooking(
                                    route.stops[0].idStop, route.idRoute,
                                    childs[childSelected].idStudent, "day",
                                    "monday,tuesday,wednesday,thursday,friday", route.name,
                                    route.stops[0].name, childs[childSelected].name,
                                    0.0, simpleDB.format(sdf.parse(spnDate.text.toString())), "A",
                                    "", "")
                            )
                        }
                    }
                }
            } else {
                // Single shuttle option: Inbound (0) books the matching inbound routes, and any
                // other type books the matching outbound routes filtered by hour.
                if (typeSelected == 0) {
                    for (route in routesInbound) {
                        if (route.name.contains("GS")) {
                            if (optionSelectedItem.isPerTerm) {
                                if (optionSelectedItem.isPerDay) {
                                    orderBookings.add(
                                        OrderBooking(
                                            route.stops[0].idStop, route.idRoute,
                                            childs[childSelected].idStudent, "1", dayWeekSelected,
                                            route.name, route.stops[0].name, childs[childSelected].name,
                                            0.0, simpleDB.format(sdf.parse(spnDate.text.toString())), "A",
                                            "", "")
                                    )
                                } else {
                                    orderBookings.add(
                                        OrderBooking(
                                            route.stops[0].idStop, route.idRoute,
                                            childs[childSelected].idStudent, "1",
                                            "monday,tuesday,wednesday,thursday,friday", route.name,
                                            route.stops[0].name, childs[childSelected].name,
                                            0.0, simpleDB.format(sdf.parse(spnDate.text.toString())), "A",
                                            "", "")
                                    )
                                }
                            } else {
                                orderBookings.add(
                                    OrderBooking(
                                        route.stops[0].idStop, route.idRoute,
                                        childs[childSelected].idStudent, "day",
                                        "monday,tuesday,wednesday,thursday,friday", route.name,
                                        route.stops[0].name, childs[childSelected].name,
                                        0.0, simpleDB.format(sdf.parse(spnDate.text.toString())), "A",
                                        "", "")
                                )
                            }
                        }
                    }
                } else {
                    // The hour spinner is visible only for the Outbound type here, and
                    // hourSelected still holds its last selection.
                    for (route in routesOutbound) {
                        if (route.name.contains("GS") && route.name.contains(hourSelected)) {
                            if (optionSelectedItem.isPerTerm) {
                                if (optionSelectedItem.isPerDay) {
                                    orderBookings.add(
                                        OrderBooking(
                                            route.stops[0].idStop, route.idRoute,
                                            childs[childSelected].idStudent, "1", dayWeekSelected,
                                            route.name, route.stops[0].name, childs[childSelected].name,
                                            0.0, simpleDB.format(sdf.parse(spnDate.text.toString())), "A",
                                            "", "")
                                    )
                                } else {
                                    orderBookings.add(
                                        OrderBooking(
                                            route.stops[0].idStop, route.idRoute,
                                            childs[childSelected].idStudent, "1",
                                            "monday,tuesday,wednesday,thursday,friday", route.name,
                                            route.stops[0].name, childs[childSelected].name,
                                            0.0, simpleDB.format(sdf.parse(spnDate.text.toString())), "A",
                                            "", "")
                                    )
                                }
                            } else {
                                orderBookings.add(
                                    OrderBooking(
                                        route.stops[0].idStop, route.idRoute,
                                        childs[childSelected].idStudent, "day",
                                        "monday,tuesday,wednesday,thursday,friday", route.name,
                                        route.stops[0].name, childs[childSelected].name,
                                        0.0, simpleDB.format(sdf.parse(spnDate.text.toString())), "A",
                                        "", "")
                                )
                            }
                        }
                    }
                }
            }
        } else {
            // Other routes are matched by substring. Any server route whose name contains the
            // local route name is booked, so one local route can map to several server routes.
            if (optionSelectedItem.isReturn) {
                for (route in routesInbound) {
                    // routeRGS[routeSelected - 1].name is the label shown in the route spinner,
                    // because the label list repeats routeRGS in the same order after the prompt.
                    if (route.name.contains(routeRGS.get(routeSelected-1).name)) {
                        if (optionSelectedItem.isPerTerm) {
                            if (optionSelectedItem.isPerDay) {
                                orderBookings.add(
                                    OrderBooking(
                                        route.stops[0].idStop, route.idRoute,
                                        childs[childSelected].idStudent, "1", dayWeekSelected,
                                        route.name, route.stops[0].name, childs[childSelected].name,
                                        0.0, simpleDB.format(sdf.parse(spnDate.text.toString())), "A",
                                        "", "")
                                )
                            } else {
                                orderBookings.add(
                                    OrderBooking(
                                        route.stops[0].idStop, route.idRoute,
                                        childs[childSelected].idStudent, "1",
                                        "monday,tuesday,wednesday,thursday,friday", route.name,
                                        route.stops[0].name, childs[childSelected].name,
                                        0.0, simpleDB.format(sdf.parse(spnDate.text.toString())), "A",
                                        "", "")
                                )
                            }
                        } else {
                            orderBookings.add(
                                OrderBooking(
                                    route.stops[0].idStop, route.idRoute,
                                    childs[childSelected].idStudent, "day",
                                    "monday,tuesday,wednesday,thursday,friday", route.name,
                                    route.stops[0].name, childs[childSelected].name,
                                    0.0, simpleDB.format(sdf.parse(spnDate.text.toString())), "A",
                                    "", "")
                            )
                        }
                    }
                }
                // No hour filter applies outside the shuttle route, so every outbound route that
                // matches the name is added.
                for (route in routesOutbound) {
                    if (route.name.contains(routeRGS.get(routeSelected-1).name)) {
                        if (optionSelectedItem.isPerTerm) {
                            if (optionSelectedItem.isPerDay)
                                orderBookings.add(
                                    OrderBooking(
                                        route.stops[0].idStop, route.idRoute,
                                        childs[childSelected].idStudent, "1", dayWeekSelected,
                                        route.name, route.stops[0].name, childs[childSelected].name,
                                        0.0, simpleDB.format(sdf.parse(spnDate.text.toString())), "A",
                                        "", "")
                                )
                            else
                                orderBookings.add(
                                    OrderBooking(
                                        route.stops[0].idStop, route.idRoute,
                                        childs[childSelected].idStudent, "1",
                                        "monday,tuesday,wednesday,thursday,friday", route.name,
                                        route.stops[0].name, childs[childSelected].name,
                                        0.0, simpleDB.format(sdf.parse(spnDate.text.toString())), "A",
                                        "", "")
                                )
                        } else {
                            orderBookings.add(
                                OrderBooking(
                                    route.stops[0].idStop, route.idRoute,
                                    childs[childSelected].idStudent, "day",
                                    "monday,tuesday,wednesday,thursday,friday", route.name,
                                    route.stops[0].name, childs[childSelected].name,
                                    0.0, simpleDB.format(sdf.parse(spnDate.text.toString())), "A",
                                    "", "")
                            )
                        }
                    }
                }
            } else {
                // Single option on an ordinary route: the type spinner chooses the direction, 0
                // for inbound and 1 for outbound.
                if (typeSelected == 0) {
                    for (route in routesInbound) {
                        if (route.name.contains(routeRGS.get(routeSelected-1).name)) {
                            if (optionSelectedItem.isPerTerm) {
                                if (optionSelectedItem.isPerDay)
                                    orderBookings.add(
                                        OrderBooking(
                                            route.stops[0].idStop, route.idRoute,
                                            childs[childSelected].idStudent, "1", dayWeekSelected,
                                            route.name, route.stops[0].name, childs[childSelected].name,
                                            0.0, simpleDB.format(sdf.parse(spnDate.text.toString())), "A",
                                            "", "")
                                    )
                                else
                                    orderBookings.add(
                                        OrderBooking(
                                            route.stops[0].idStop, route.idRoute,
                                            childs[childSelected].idStudent, "1",
                                            "monday,tuesday,wednesday,thursday,friday", route.name,
                                            route.stops[0].name, childs[childSelected].name,
                                            0.0, simpleDB.format(sdf.parse(spnDate.text.toString())), "A",
                                            "", "")
                                    )
                            } else {
                                orderBookings.add(
                                    OrderBooking(
                                        route.stops[0].idStop, route.idRoute,
                                        childs[childSelected].idStudent, "day",
                                        "monday,tuesday,wednesday,thursday,friday", route.name,
                                        route.stops[0].name, childs[childSelected].name,
                                        0.0, simpleDB.format(sdf.parse(spnDate.text.toString())), "A",
                                        "", "")
                                )
                            }
                        }
                    }
                } else {
                    // Same period and day rules as the other branches, applied only to outbound
                    // routes that match the name.
                    for (route in routesOutbound) {
                        if (route.name.contains(routeRGS.get(routeSelected-1).name)) {
                            if (optionSelectedItem.isPerTerm) {
                                if (optionSelectedItem.isPerDay)
                                    orderBookings.add(
                                        OrderBooking(
                                            route.stops[0].idStop, route.idRoute,
                                            childs[childSelected].idStudent, "1", dayWeekSelected,
                                            route.name, route.stops[0].name, childs[childSelected].name,
                                            0.0, simpleDB.format(sdf.parse(spnDate.text.toString())), "A",
                                            "", "")
                                    )
                                else
                                    orderBookings.add(
                                        OrderBooking(
                                            route.stops[0].idStop, route.idRoute,
                                            childs[childSelected].idStudent, "1",
                                            "monday,tuesday,wednesday,thursday,friday", route.name,
                                            route.stops[0].name, childs[childSelected].name,
                                            0.0, simpleDB.format(sdf.parse(spnDate.text.toString())), "A",
                                            "", "")
                                    )
                            } else {
                                orderBookings.add(
                                    OrderBooking(
                                        route.stops[0].idStop, route.idRoute,
                                        childs[childSelected].idStudent, "day",
                                        "monday,tuesday,wednesday,thursday,friday", route.name,
                                        route.stops[0].name, childs[childSelected].name,
                                        0.0, simpleDB.format(sdf.parse(spnDate.text.toString())), "A",
                                        "", "")
                                )
                            }
                        }
                    }
                }
            }


        }
    }

    /**
     * Loads the parent's children asynchronously and fills the child spinner on success. On
     * failure a toast is shown, childs stays empty, and Go later refuses to book.
     */
    private fun getChildren() {
        val api = buildApiClient(this)
        val call = api?.getChildrenHealthParent()
        call?.enqueue(object : Callback<ArrayList<ChildHealth>> {
            override fun onFailure(call: Call<ArrayList<ChildHealth>>, t: Throwable) {
                showFailToast(this@BookingRGSActivity, getString(R.string.connect_error))
            }

            override fun onResponse(
                call: Call<ArrayList<ChildHealth>>,
                response: Response<ArrayList<ChildHealth>>
            ) {
                if (response.isSuccessful) {
                    // The spinner is built only after the list arrives, so childSelected can never
                    // point past a list that was actually shown.
                    childs = response.body()!!
                    setupSpnChilds()
                }
            }

        })
    }

    /**
     * Shows one spinner row per child, in the order of childs, so a spinner position is directly
     * an index into childs.
     */
    private fun setupSpnChilds() {
        val list = ArrayList<String>()

        for (child in childs) {
            list.add(child.name)
        }

        val adapter = ArrayAdapter(this, R.layout.item_spinner, R.id.lblTextSpinner, list)
        adapter.setDropDownViewResource(R.layout.item_spinner)

        spnChilds.onItemSelectedListener = (object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                // An index into childs. createFieldMap uses it unchecked, so btnGo refuses to book
                // while the child list is empty.
                childSelected = position
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        })

        spnChilds.adapter = adapter
    }

    /**
     * Builds the local price table and the route spinner. Each route gets six prices, in the same
     * order as the option spinner entries after the prompt. The spinner labels must stay in the
     * same order as routeRGS, because positions are mapped with routeSelected - 1.
     */
    private fun setupSpnRoutes() {
        var list = ArrayList<OptionPriceRGS>()
        list.add(OptionPriceRGS(310.0, true, false, true))
        list.add(OptionPriceRGS(155.0, true, false, false))

        list.add(OptionPriceRGS(62.0, true, true, true))
        list.add(OptionPriceRGS(31.0, true, true, false))

        list.add(OptionPriceRGS(5.5, false, true, true))
        list.add(OptionPriceRGS(2.8, false, true, false))
        routeRGS.add(RouteRGS("Alvechurch", list))

        list = ArrayList<OptionPriceRGS>()
        list.add(OptionPriceRGS(310.0, true, false, true))
        list.add(OptionPriceRGS(155.0, true, false, false))

        list.add(OptionPriceRGS(62.0, true, true, true))
        list.add(OptionPriceRGS(31.0, true, true, false))

        list.add(OptionPriceRGS(5.5, false, true, true))
        list.add(OptionPriceRGS(2.8, false, true, false))
        routeRGS.add(RouteRGS("Bromsgrove", list))

        list = ArrayList<OptionPriceRGS>()
        list.add(OptionPriceRGS(310.0, true, false, true))
        list.add(OptionPriceRGS(155.0, true, false, false))

        list.add(OptionPriceRGS(62.0, true, true, true))
        list.add(OptionPriceRGS(31.0, true, true, false))

        list.add(OptionPriceRGS(5.5, false, true, true))
        list.add(OptionPriceRGS(2.8, false, true, false))
        routeRGS.add(RouteRGS("Cofton", list))

        list = ArrayList<OptionPriceRGS>()
        list.add(OptionPriceRGS(130.0, true, false, true))
        list.add(OptionPriceRGS(130.0, true, false, false))

        list.add(OptionPriceRGS(26.0, true, true, true))
        list.add(OptionPriceRGS(26.0, true, true, false))

        list.add(OptionPriceRGS(2.2, false, true, true))
        list.add(OptionPriceRGS(2.2, false, true, false))
        // This route is the one btnGo limits to single Inbound bookings. The checks compare
        // against this exact name, so renaming it here breaks them.
        routeRGS.add(RouteRGS("Droitwich Shuttle AM COACH", list))

        list = ArrayList<OptionPriceRGS>()
        list.add(OptionPriceRGS(64.0, true, false, true))
        list.add(OptionPriceRGS(32.0, true, false, false))

        list.add(OptionPriceRGS(12.8, true, true, true))
        list.add(OptionPriceRGS(6.4, true, true, false))

        list.add(OptionPriceRGS(1.3, false, true, true))
        list.add(OptionPriceRGS(0.7, false, true, false))
        routeRGS.add(RouteRGS("Droitwich Train Station", list))

        list = ArrayList<OptionPriceRGS>()
        list.add(OptionPriceRGS(210.0, true, false, true))
        list.add(OptionPriceRGS(105.0, true, false, false))

        list.add(OptionPriceRGS(42.0, true, true, true))
        list.add(OptionPriceRGS(21.0, true, true, false))

        list.add(OptionPriceRGS(4.0, false, true, true))
        list.add(OptionPriceRGS(2.0, false, true, false))
        // Sixth entry of routeRGS, so spinner position 6. That is the value INDEX_ROUTE_SHUTTLE
        // uses to turn on the "GS" and hour matching.
        routeRGS.add(RouteRGS("Grange Coach Shuttle", list))

        list = ArrayList<OptionPriceRGS>()
        list.add(OptionPriceRGS(274.0, true, false, true))
        list.add(OptionPriceRGS(137.0, true, false, false))

        list.add(OptionPriceRGS(54.8, true, true, true))
        list.add(OptionPriceRGS(27.4, true, true, false))

        list.add(OptionPriceRGS(4.9, false, true, true))
        list.add(OptionPriceRGS(2.5, false, true, false))
        routeRGS.add(RouteRGS("Great Witley", list))

        list = ArrayList<OptionPriceRGS>()
        list.add(OptionPriceRGS(390.0, true, false, true))
        list.add(OptionPriceRGS(195.0, true, false, false))

        list.add(OptionPriceRGS(78.0, true, true, true))
        list.add(OptionPriceRGS(39.0, true, true, false))

        list.add(OptionPriceRGS(6.5, false, true, true))
        list.add(OptionPriceRGS(3.3, false, true, false))
        routeRGS.add(RouteRGS("Inkberrow", list))

        list = ArrayList<OptionPriceRGS>()
        list.add(OptionPriceRGS(310.0, true, false, true))
        list.add(OptionPriceRGS(155.0, true, false, false))

        list.add(OptionPriceRGS(62.0, true, true, true))
        list.add(OptionPriceRGS(31.0, true, true, false))

        list.add(OptionPriceRGS(5.5, false, true, true))
        list.add(OptionPriceRGS(2.8, false, true, false))
        routeRGS.add(RouteRGS("Kidderminster", list))

        list = ArrayList<OptionPriceRGS>()
        list.add(OptionPriceRGS(240.0, true, false, true))
        list.add(OptionPriceRGS(120.0, true, false, false))

        list.add(OptionPriceRGS(48.0, true, true, true))
        list.add(OptionPriceRGS(24.0, true, true, false))

        list.add(OptionPriceRGS(4.3, false, true, true))
        list.add(OptionPriceRGS(2.2, false, true, false))
        routeRGS.add(RouteRGS("Malvern Link", list))

        list = ArrayList<OptionPriceRGS>()
        list.add(OptionPriceRGS(260.0, true, false, true))
        list.add(OptionPriceRGS(130.0, true, false, false))

        list.add(OptionPriceRGS(52.0, true, true, true))
        list.add(OptionPriceRGS(26.0, true, true, false))

        list.add(OptionPriceRGS(4.5, false, true, true))
        list.add(OptionPriceRGS(2.3, false, true, false))
        routeRGS.add(RouteRGS("Malvern Wells", list))

        list = ArrayList<OptionPriceRGS>()
        list.add(OptionPriceRGS(310.0, true, false, true))
        list.add(OptionPriceRGS(155.0, true, false, false))

        list.add(OptionPriceRGS(62.0, true, true, true))
        list.add(OptionPriceRGS(31.0, true, true, false))

        list.add(OptionPriceRGS(5.5, false, true, true))
        list.add(OptionPriceRGS(2.8, false, true, false))
        routeRGS.add(RouteRGS("Pershore", list))

        // Position 0 is a prompt with no routeRGS entry. Positions 1..12 map to routeRGS[0..11].
        val listString = ArrayList<String>()
        listString.add("Select a route")
        listString.add("Alvechurch")
        listString.add("Bromsgrove")
        listString.add("Cofton")
        listString.add("Droitwich Shuttle AM COACH")
        listString.add("Droitwich Train Station")
        listString.add("Grange Coach Shuttle")
        listString.add("Great Witley")
        listString.add("Inkberrow")
        listString.add("Kidderminster")
        listString.add("Malvern Link")
        listString.add("Malvern Wells")
        listString.add("Pershore")

        val adapter = ArrayAdapter(this, R.layout.item_spinner, R.id.lblTextSpinner, listString)
        adapter.setDropDownViewResource(R.layout.item_spinner)

        spnRoute.onItemSelectedListener = (object : AdapterView.OnItemSelectedListener {
            // Reprices before showHideOptions, so the total shows the new price. The later
            // checkbox reset multiplies by a count of 1 and leaves it unchanged.
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                routeSelected = position
                calculatePrice()
                showHideOptions()

                // Refreshes optionSelectedItem when the route changes under an already chosen
                // option, so createFieldMap reads the price entry of the new route.
                if (routeSelected != 0 && optionSelected != 0)
                    optionSelectedItem = routeRGS.get(routeSelected - 1).optionPriceRGS.get(optionSelected - 1)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        })

        spnRoute.adapter = adapter
    }

    /**
     * Fills the option spinner. Its entries after the prompt line up with each route's six-price
     * list, so position p selects optionPriceRGS[p - 1].
     */
    private fun setupSpnOptions() {
        val list = ArrayList<String>()
        list.add("Select an option")
        list.add("PER TERM | 5 DAYS | RETURN")
        list.add("PER TERM | 5 DAYS | SINGLE")

        list.add("PER TERM | PER DAY | RETURN")
        list.add("PER TERM | PER DAY | SINGLE")

        list.add("PER DAY | RETURN")
        list.add("PER DAY | SINGLE")

        val adapter = ArrayAdapter(this, R.layout.item_spinner, R.id.lblTextSpinner, list)
        adapter.setDropDownViewResource(R.layout.item_spinner)

        spnOption.onItemSelectedListener = (object : AdapterView.OnItemSelectedListener {
            // showHideOptions runs first and resets the weekday boxes, which can show a total at
            // the old price. calculatePrice then overwrites the label with the new single price.
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                optionSelected = position
                showHideOptions()
                calculatePrice()

                // position is used directly here because optionSelected has just been set to it.
                // The route prompt (0) is skipped because it has no routeRGS entry.
                if (routeSelected != 0 && position != 0)
                    optionSelectedItem = routeRGS.get(routeSelected - 1).optionPriceRGS.get(position - 1)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        })

        spnOption.adapter = adapter
    }

    /**
     * Fills the departure time spinner. Only the shuttle route uses it, where the text is matched
     * against outbound route names.
     */
    private fun setupSpnHours() {
        val array = ArrayList<String>()
        array.add("16:05")
        array.add("16:30")
        array.add("17:05")

        val adapter = ArrayAdapter(this, R.layout.item_spinner, R.id.lblTextSpinner, array)
        adapter.setDropDownViewResource(R.layout.item_spinner)

        spnHour.onItemSelectedListener = (object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                // Stores the label itself rather than its position, because createFieldMap matches
                // it as a substring of route names.
                hourSelected = array[position]
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        })

        spnHour.adapter = adapter
    }

    /**
     * Last computed price, mirrored into priceOptionSelected.
     */
    private var price = 0.0
    /**
     * Looks up the price of the chosen route and option and halves it when the user's surname1
     * contains "employee" in any letter case. For example, 310.0 becomes 155.0. The total label
     * shows the price for one day; day counts are applied later by checkDaysSelected and addOrder.
     */
    private fun calculatePrice() {
        if (routeSelected != 0 && optionSelected != 0) {
            // When the employee test fails, the full table price is used.
            if (userLogged?.surname1?.toLowerCase()?.contains("employee")!!) {
                price = routeRGS.get(routeSelected-1).optionPriceRGS.get(optionSelected-1).price / 2.0

                lblTotal.text = String.format("Total: £%.2f", price)

                priceOptionSelected = price
            } else {
                price = routeRGS.get(routeSelected - 1).optionPriceRGS.get(optionSelected - 1).price

                lblTotal.text = String.format("Total: £%.2f", price)

                priceOptionSelected = price
            }
        }
    }

    /**
     * Shows the fields each option needs. Options 2, 4 and 6 (single) show the type spinner, 3 and
     * 4 show the weekday boxes, and 5 and 6 show the date. Each branch resets the days to Monday.
     * Position 0 matches no branch, so the visibilities stay as they were.
     */
    private fun showHideOptions() {
        when(optionSelected) {
            // Per term, five days, return: only the hour field can appear, and only for the
            // shuttle route.
            1 -> {
                lblType.visibility = View.GONE
                spnType.visibility = View.GONE
                clWeekdaysChangeRouteSbt.visibility = View.GONE
                setupCheckboxesDays()
                lblDayPicker.visibility = View.GONE
                spnDate.visibility = View.GONE

                // A shuttle return books outbound routes too, so a departure time is needed
                // whenever the shuttle route is chosen.
                if (routeSelected == INDEX_ROUTE_SHUTTLE) {
                    lblHour.visibility = View.VISIBLE
                    spnHour.visibility = View.VISIBLE
                } else {
                    lblHour.visibility = View.GONE
                    spnHour.visibility = View.GONE
                }
            }
            // Single per-term option: the type spinner appears, and the hour field is needed only
            // for an outbound shuttle booking.
            2 -> {
                lblType.visibility = View.VISIBLE
                spnType.visibility = View.VISIBLE
                clWeekdaysChangeRouteSbt.visibility = View.GONE
                setupCheckboxesDays()
                lblDayPicker.visibility = View.GONE
                spnDate.visibility = View.GONE

                // typeSelected 1 is Outbound. Outbound shuttle bookings are filtered by hour in
                // createFieldMap.
                if (routeSelected == INDEX_ROUTE_SHUTTLE && typeSelected == 1) {
                    lblHour.visibility = View.VISIBLE
                    spnHour.visibility = View.VISIBLE
                } else {
                    lblHour.visibility = View.GONE
                    spnHour.visibility = View.GONE
                }
            }
            // Per-term per-day return: the weekday boxes are shown, and the chosen days become
            // dayWeekSelected in the bookings.
            3 -> {
                lblType.visibility = View.GONE
                spnType.visibility = View.GONE
                clWeekdaysChangeRouteSbt.visibility = View.VISIBLE
                setupCheckboxesDays()
                lblDayPicker.visibility = View.GONE
                spnDate.visibility = View.GONE

                if (routeSelected == INDEX_ROUTE_SHUTTLE) {
                    lblHour.visibility = View.VISIBLE
                    spnHour.visibility = View.VISIBLE
                } else {
                    lblHour.visibility = View.GONE
                    spnHour.visibility = View.GONE
                }
            }
            4 -> {
                lblType.visibility = View.VISIBLE
                spnType.visibility = View.VISIBLE
                clWeekdaysChangeRouteSbt.visibility = View.VISIBLE
                setupCheckboxesDays()
                lblDayPicker.visibility = View.GONE
                spnDate.visibility = View.GONE

                if (routeSelected == INDEX_ROUTE_SHUTTLE && typeSelected == 1) {
                    lblHour.visibility = View.VISIBLE
                    spnHour.visibility = View.VISIBLE
                } else {
                    lblHour.visibility = View.GONE
                    spnHour.visibility = View.GONE
                }
            }
            // Per-day return: the date field is shown. addOrder then uses the date text as the
            // cart entry's day description.
            5 -> {
                lblType.visibility = View.GONE
                spnType.visibility = View.GONE
                clWeekdaysChangeRouteSbt.visibility = View.GONE
                setupCheckboxesDays()
                lblDayPicker.visibility = View.VISIBLE
                spnDate.visibility = View.VISIBLE

                if (routeSelected == INDEX_ROUTE_SHUTTLE) {
                    lblHour.visibility = View.VISIBLE
                    spnHour.visibility = View.VISIBLE
                } else {
                    lblHour.visibility = View.GONE
                    spnHour.visibility = View.GONE
                }
            }
            // Per-day single: the date field and the type spinner are shown, with the hour field
            // shown only for an outbound shuttle booking.
            6 -> {
                lblType.visibility = View.VISIBLE
                spnType.visibility = View.VISIBLE
                clWeekdaysChangeRouteSbt.visibility = View.GONE
                setupCheckboxesDays()
                lblDayPicker.visibility = View.VISIBLE
                spnDate.visibility = View.VISIBLE

                if (routeSelected == INDEX_ROUTE_SHUTTLE && typeSelected == 1) {
                    lblHour.visibility = View.VISIBLE
                    spnHour.visibility = View.VISIBLE
                } else {
                    lblHour.visibility = View.GONE
                    spnHour.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Records one accepted booking batch as a cart entry and updates the cart badge. The entry
     * keeps copies of the current route and option labels, price and the visible type, hour and
     * day fields.
     */
    fun addOrder(ordersBookingAPI: ArrayList<OrderBooking>) {

        // The value is the entry's price, not a number of days. For example, 5.5 with three boxes
        // ticked gives 16.5. For options without weekday boxes the count was reset to 1, so the
        // price stays as listed.
        val countDays = priceOptionSelected * countDaysSelected

        // Chooses what the cart shows as the days: the date text when the date field is visible,
        // otherwise the chosen weekday list when the boxes are visible, otherwise all five
        // weekdays.
        val trueDb = if (spnDate.visibility == View.VISIBLE)
            spnDate.text.toString()
        else if (clWeekdaysChangeRouteSbt.visibility == View.VISIBLE)
            dayWeekSelected
        else "monday,tuesday,wednesday,thursday,friday"

        // Hidden fields give empty strings, so the cart shows only what the option actually asked
        // for.
        val type : String = if (spnType.visibility == View.VISIBLE) {
            spnType.selectedItem.toString()
        } else ""

        val hour : String = if (spnHour.visibility == View.VISIBLE) {
            spnHour.selectedItem.toString()
        } else ""

        // Copies the given list into a new one, so later changes to the passed list do not alter
        // this cart entry.
        val orders = ArrayList<OrderBooking>()
        for (order in ordersBookingAPI) {
            orders.add(order)
        }

        // Labels come from the spinners' current selections, so this should run while they still
        // show the batch being added.
        finalOrdersBooking.add(OrderBookingExtend(orders, spnRoute.selectedItem.toString(),
            spnOption.selectedItem.toString(), countDays, type, trueDb, hour))

        if (finalOrdersBooking.isEmpty()) {
            imgCart.visibility = View.GONE
            lblNumberOrders.visibility = View.GONE
        } else {
            imgCart.visibility = View.VISIBLE
            lblNumberOrders.visibility = View.VISIBLE
        }

        // The badge counts cart entries (Go presses), not individual bookings.
        lblNumberOrders.text = finalOrdersBooking.size.toString()
    }

    /**
     * Opens a full-screen cart dialog. It shows the sum of the entry prices, applies the user's
     * credit, lists the entries through CartAdapter, and lets the user post all bookings for
     * payment.
     */
    private fun showDialogCart() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_cart_rgs)

        // These fields are reset on every open. Without that, the credit results of an earlier
        // open would remain when the user has no credit.
        totalWithCredit = 0.0
        newCredit = 0.0

        totalDialog = 0.0

        // Sums the entry prices. For example, entries of 62.0 and 16.5 give a total of 78.5.
        for (orderBooking in finalOrdersBooking) {
            totalDialog += orderBooking.price
        }

        dialog.findViewById<TextView>(R.id.lblTotal).text = String.format("Total: £%.2f",
            totalDialog)

        if (userLogged != null) {
            // Credit is applied only when it is positive. Otherwise the credit label keeps its
            // layout visibility and both credit fields stay at 0.0.
            if (userLogged!!.credit > 0.0) {

                // Amount left to pay, floored at zero. A total of 100.0 with credit 30.0 leaves
                // 70.0, and with credit 130.0 it leaves 0.0.
                if (totalDialog - userLogged!!.credit < 0.0)
                    totalWithCredit = 0.0
                else
                    totalWithCredit = totalDialog - userLogged!!.credit

                // Credit left after paying. With a total of 100.0 it is 0.0 for credit 30.0 and
                // 30.0 for credit 130.0.
                if (totalDialog >= userLogged!!.credit)
                    newCredit = 0.0
                else
                    newCredit = userLogged!!.credit - totalDialog


                // Shows the full credit and the amount left to pay, for example "-£30.00 credit =
                // £70.00".
                dialog.findViewById<TextView>(R.id.lblCredit).text =
                    String.format("-£%.2f credit = £%.2f", userLogged!!.credit, totalWithCredit)

                dialog.findViewById<TextView>(R.id.lblCredit).visibility = View.VISIBLE
            }
        }

        // The dialog's own views are looked up on the dialog, not the activity, because they
        // belong to dialog_cart_rgs.
        dialog.findViewById<RecyclerView>(R.id.recyOrdersRGS).layoutManager =
            LinearLayoutManager(
                this, LinearLayoutManager.VERTICAL,
                false
            )

        dialog.findViewById<RecyclerView>(R.id.recyOrdersRGS).adapter = CartAdapter(
            this, dialog, finalOrdersBooking,
            ViewHolderCart::class.java)

        dialog.findViewById<ImageView>(R.id.imgCloseCart).setOnClickListener {
            dialog.dismiss()
        }

        // Flattens every cart entry's bookings into one list and posts them in the same indexed
        // form format as btnGo. PaymentCallback receives the dialog, this activity and the flat
        // list.
        dialog.findViewById<Button>(R.id.btnGoPayment).setOnClickListener {
            val orderBookingApi = ArrayList<OrderBooking>()
            // Bookings keep the cart order, so form indexes run across entries. For example, two
            // entries with two bookings each give indexes 0 to 3.
            for (bookingExtend in finalOrdersBooking) {
                for (booking in bookingExtend.orders)
                    orderBookingApi.add(booking)
            }

            // An empty flat list happens when the cart has no entries or its entries hold no
            // bookings, and then nothing is posted.
            if (orderBookingApi.isNotEmpty()) {
                dialog.findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
                dialog.findViewById<Button>(R.id.btnGoPayment).isEnabled = false

                val mapForm = HashMap<String, String>()

                var count = 0

                // Same seven fields per booking as in btnGo, so both requests share one server
                // format.
                for (orderBooking in orderBookingApi) {
                    mapForm["bookings[" + count + "][idStudent]"] =
                        orderBooking.idStudent.toString()
                    mapForm["bookings[" + count + "][period]"] = orderBooking.typeDate
                    mapForm["bookings[" + count + "][date]"] = orderBooking.date
                    mapForm["bookings[" + count + "][postcode]"] = orderBooking.postcode
                    mapForm["bookings[" + count + "][idRoute]"] =
                        orderBooking.idRoute.toString()
                    mapForm["bookings[" + count + "][idStop]"] =
                        orderBooking.idStop.toString()
                    mapForm["bookings[" + count + "][days]"] = orderBooking.weekDays

                    count++
                }

                // If no client is built, the button stays disabled and the progress bar stays
                // visible.
                val api = buildApiClient(this)
                api?.postCheckCapacityPayment(mapForm)
                    ?.enqueue(PaymentCallback(dialog, this, orderBookingApi))
            } else {
                showFailToast(this, "Error with orders. Close and reopen this view")
            }
        }

        dialog.show()

        // The size is set after show(), and the window is then stretched to fill the screen on
        // both axes.
        val window = dialog.window
        val wlp: WindowManager.LayoutParams = window!!.attributes
        wlp.width = WindowManager.LayoutParams.MATCH_PARENT
        wlp.height = WindowManager.LayoutParams.MATCH_PARENT
        window.attributes = wlp

        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    /**
     * Rebuilds the day count and the comma-separated day list from all five boxes in
     * Monday-to-Friday order, then shows price × count. For example, Monday and Wednesday give
     * "monday,wednesday", a count of 2, and 31.0 × 2 = 62.00.
     */
    fun checkDaysSelected() {
        countDaysSelected = 0.0
        var chain = ""

        if (chkMondayChangeRouteSbt.isChecked) {
            countDaysSelected += 1.0

            // The comma is added only after the first ticked day, so the list never starts with a
            // separator.
            chain += if (chain.isEmpty())
                "monday"
            else ",monday"
        }

        if (chkTuesdayChangeRouteSbt.isChecked) {
            countDaysSelected += 1.0

            chain += if (chain.isEmpty())
                "tuesday"
            else ",tuesday"
        }

        if (chkWednesdayChangeRouteSbt.isChecked) {
            countDaysSelected += 1.0

            chain += if (chain.isEmpty())
                "wednesday"
            else ",wednesday"
        }

        if (chkThursdayChangeRouteSbt.isChecked) {
            countDaysSelected += 1.0

            chain += if (chain.isEmpty())
                "thursday"
            else ",thursday"
        }

        if (chkFridayChangeRouteSbt.isChecked) {
            countDaysSelected += 1.0

            chain += if (chain.isEmpty())
                "friday"
            else ",friday"
        }

        // With no box ticked the list becomes empty and the count 0.0, which btnGo rejects as "at
        // least one day".
        dayWeekSelected = chain

        // Shows the batch price for the ticked days, the same product that btnGo checks and
        // addOrder stores.
        lblTotal.text = String.format("Total: £%.2f", priceOptionSelected * countDaysSelected)
    }

    /**
     * Holds the views of one cart row: the totals, student, route, option, extra info and delete
     * icon. showDialogCart passes this class to CartAdapter for the cart list.
     */
    class ViewHolderCart(val view : View) : RecyclerView.ViewHolder(view) {
        val lblTotalSingleOrder: TextView = view.findViewById(R.id.lblTotalSingleOrder)
        val lblStudentSingleOrder: TextView = view.findViewById(R.id.lblStudentSingleOrder)
        val lblRouteSingleOrder: TextView = view.findViewById(R.id.lblRouteSingleOrder)
        val lblOptionSingleOrder: TextView = view.findViewById(R.id.lblOptionSingleOrder)
        val lblExtraInfo: TextView = view.findViewById(R.id.lblExtraInfo)
        val imgTrash: ImageView = view.findViewById(R.id.imgTrash)
    }
}
