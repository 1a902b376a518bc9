/*
 * Runs an Android screen where a parent asks to move a child to another bus route, either inbound
 * or outbound. Two ChangeRoute records, one per direction, collect the choices made in spinners,
 * date pickers, weekday boxes and the exception box. Nothing stores which direction is active:
 * every handler checks whether the belowInbound panel is visible and writes only to that record.
 * Route lists arrive asynchronously through Retrofit and fill spinners, and the spinner listeners
 * map a chosen position back into those lists. The request button checks the dates, a campus-stop
 * rule and the required fields, then posts the visible record.
 */
package com.obvaria.sbt_integration.ui.sbt

import android.app.DatePickerDialog
import android.app.Dialog
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AdapterView
import android.widget.AdapterView.OnItemSelectedListener
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout

import com.obvaria.sbt_integration.BuildConfig
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.sbt.model.ChangeRoute
import com.obvaria.sbt_integration.ui.sbt.model.ChildSbt
import com.obvaria.sbt_integration.ui.sbt.model.Route
import com.obvaria.sbt_integration.ui.sbt.model.RouteChange
import com.obvaria.sbt_integration.ui.sbt.model.Stop
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.showFailToast
import com.obvaria.sbt_integration.utils.textToVoice

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The active direction is read from the visibility of belowInbound, not from a field. So any code
 * that flips the two panels changes which record later handlers write to, and the order of the
 * visibility change and the writes matters.
 */
class ChangeRouteActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate before any read. It holds only the two accessibility flags read there.
     */
    var prefs: SharedPreferences? = null
    /**
     * Both calendars start at the current time and are changed in place by the date listeners.
     * updateLabel formats both into the labels and into the visible record.
     */
    var startDayCalendar = Calendar.getInstance()
    var endDayCalendar = Calendar.getInstance()
    /**
     * Assigned in setupView, which onCreate calls before clicksSpinner wires the date fields.
     * Tapping a date field reads these listeners, so setupView must keep running first.
     */
    lateinit var startDate: DatePickerDialog.OnDateSetListener
    lateinit var endDate: DatePickerDialog.OnDateSetListener
    /**
     * Filled from the "childs" intent extra. Index i matches position i of the child spinner, so
     * the spinner items must keep the list order.
     */
    var childs: ArrayList<ChildSbt> = arrayListOf()

    /**
     * Set by getRoutes. The new-route spinner listener indexes the list for the visible direction
     * with the spinner position, so the spinner must have been built from that same list.
     */
    var routesInbound: ArrayList<Route> = arrayListOf()
    var routesOutbound: ArrayList<Route> = arrayListOf()

    /**
     * Set by getRoutesAssigned for the selected child. When a list holds more than one route, the
     * old-route spinner has a blank entry first, so spinner position p maps to index p-1.
     */
    var routesInboundAssigned: ArrayList<Route> = arrayListOf()
    var routesOutboundAssigned: ArrayList<Route> = arrayListOf()
    /**
     * Stops of the route last chosen in the new-route spinner. Both stop spinners are built from
     * these names, so their positions index this list directly.
     */
    var stops: ArrayList<Stop> = arrayListOf()
    /**
     * Overwritten by each successful response from getRoutes and from getRoutesAssigned. Its own
     * content is only read right after it is assigned.
     */
    lateinit var routeChange: RouteChange
    /**
     * Inbound request record. Its numeric ids start at -1, which the request handler treats as "no
     * old route chosen". Its weekday list starts as Monday to Friday until checkWeekDays or
     * autoPressWeekDays replaces it.
     */
    var inbound = ChangeRoute(
        -1,
        "",
        "",
        -1,
        -1,
        -1,
        -1,
        1,
        "monday,tuesday,wednesday,thursday,friday",
        ""
    )
    /**
     * A separate instance for outbound. The two records share values only where code copies them:
     * idStudent when switching direction, and the exception flag.
     */
    var outbound = ChangeRoute(
        -1,
        "",
        "",
        -1,
        -1,
        -1,
        -1,
        1,
        "monday,tuesday,wednesday,thursday,friday",
        ""
    )
    val PREFS_FILENAME = "SHARED_PREFERENCES"
    /**
     * Names of the last chosen pick-up and drop-off stops. They are shared by both directions and
     * read only by checkisCorrectCampusBSG.
     */
    var textStopUp = ""
    var textStopDown = ""

    /**
     * The order matters. setupView sets the calendars and the lateinit date listeners. clicks and
     * clicksSpinner then attach handlers and start the route requests. autoPressWeekDays runs
     * last, once the labels hold dates.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_route)
        prefs = this.getSharedPreferences(PREFS_FILENAME, 0)
        // With the contrast preference on, the header, request button, discard text and status bar
        // all take the contrast colour.
        if (prefs!!.getBoolean("ACCESSIBILITY_CHANGE_CONTRAST", false)){
            findViewById<ConstraintLayout>(R.id.headerChange)
                .setBackgroundColor(getColor(R.color.sbtContrast))
            findViewById<TextView>(R.id.btnRequestChangeRouteSbt)
                .setBackgroundColor(getColor(R.color.sbtContrast))
            findViewById<TextView>(R.id.btnDiscardChangeRouteSbt)
                .setTextColor(getColor(R.color.sbtContrast))
            window.statusBarColor = getColor(R.color.sbtContrast)
        }
        if (prefs!!.getBoolean("ACCESSIBILITY_SCREEN_TITTLE_VOICE", false)){
            textToVoice(this,getString(R.string.change_route))
        }

        // Only when BuildConfig.idSchool is 15, the header and the new-route label get fixed
        // English texts instead of the layout strings.
        if (BuildConfig.idSchool != null){
            if (BuildConfig.idSchool == 15){
                findViewById<TextView>(R.id.textView6).text = "Change Route / Bus Stop"
                findViewById<TextView>(R.id.lblNewRouteChangeRouteSbt).text = "ROUTE"
            }
        }
        setupView()
        clicks()
        clicksSpinner()
        // The end date field starts enabled. After that, only the exception checkbox listener
        // toggles it.
        findViewById<TextView>(R.id.spnEndDateChangeRouteSbt).isEnabled = true

        // Has an effect only if the visible record's exception flag is 1 at this point.
        autoPressWeekDays()
    }


    /**
     * Builds the child and period spinners, starts both route requests, opens the date pickers on
     * tap and attaches every spinner listener. The listeners read the route and stop lists when
     * fired, so they see the latest responses.
     */
    private fun clicksSpinner() {
        if (intent.getSerializableExtra("childs") != null) {
            var spnItems: ArrayList<String> = arrayListOf()
            // Unchecked cast of the serializable extra. The list must hold ChildSbt items.
            childs = intent.getSerializableExtra("childs") as ArrayList<ChildSbt>
            for (child in childs) {
                spnItems.add(child.name)
            }
            val spinner = findViewById<Spinner>(R.id.spnSelectChildChangeRouteSbt)
            // Item i is the name of childs[i]; onItemSelectedSelectChild relies on that alignment.
            setupSpn(spinner, R.layout.item_spinner, R.id.lblTextSpinner, spnItems)
        }
        // Both calls are asynchronous and may finish in either order. Each fills its own lists and
        // spinner. childs[0] requires the intent to carry a non-empty list.
        getRoutes()
        getRoutesAssigned(childs[0].idStudent)
        // Position 0 ("Permanent") hides the extra period options and position 1 ("Customize")
        // shows them, as handled by Opos below.
        val spinner = findViewById<Spinner>(R.id.spnSelectPeriodChangeRouteSbt)
        setupSpn(
            spinner,
            R.layout.item_spinner,
            R.id.lblTextSpinner,
            listOf("Permanent", "Customize")
        )

        findViewById<TextView>(R.id.spnStartDateChangeRouteSbt)
            .setOnClickListener {
                DatePickerDialog(
                    this,
                    R.style.AppThemeDatePicker,
                    startDate,
                    startDayCalendar.get(Calendar.YEAR),
                    startDayCalendar.get(Calendar.MONTH),
                    startDayCalendar.get(Calendar.DAY_OF_MONTH)
                )
                    .apply {
                        // The minimum is today, so the start can move back toward today but not
                        // into the past.
                        datePicker.minDate = System.currentTimeMillis()
                    }
                    .show()
            }


        findViewById<TextView>(R.id.spnEndDateChangeRouteSbt)
            .setOnClickListener {
                DatePickerDialog(
                    this,
                    R.style.AppThemeDatePicker,
                    endDate,
                    endDayCalendar.get(Calendar.YEAR),
                    endDayCalendar.get(Calendar.MONTH),
                    endDayCalendar.get(Calendar.DAY_OF_MONTH)
                )
                    .apply {
                        // The end picker cannot go below the chosen start. The start can still be
                        // moved past an earlier end afterwards, which isCorrectOrderDates catches
                        // on request.
                        datePicker.minDate = startDayCalendar.timeInMillis
                    }
                    .show()
            }

        // Only shows or hides the period extras. It writes nothing into either record.
        class Opos : OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, pos: Int, id: Long) {
                if (pos == 0) {
                    findViewById<ConstraintLayout>(R.id.clPeriodExtrasChangeRouteSbt).visibility =
                        ConstraintLayout.GONE
                } else {
                    findViewById<ConstraintLayout>(R.id.clPeriodExtrasChangeRouteSbt).visibility =
                        ConstraintLayout.VISIBLE
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }
        findViewById<Spinner>(R.id.spnSelectPeriodChangeRouteSbt).onItemSelectedListener = Opos()

        // Stores the chosen route id in the visible record and replaces stops with that route's
        // stops. Both stop spinners are then rebuilt with the same names, so their positions line
        // up with stops.
        class onItemSelectedRoute : OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, pos: Int, id: Long) {
                if (findViewById<RelativeLayout>(R.id.belowInbound).visibility == RelativeLayout.VISIBLE) {
                    // Assumes the spinner was filled from routesInbound. getRoutes and the inbound
                    // tab handler both build it from that list.
                    inbound.idNewRoute = routesInbound[pos].idRoute
                    stops = routesInbound[pos].stops as ArrayList<Stop>
                    var spnItems: ArrayList<String> = arrayListOf()
                    for (sp in stops) {
                        spnItems.add(sp.name)
                    }
                    setupSpn(
                        findViewById<Spinner>(R.id.spnStopUpChangeRouteSbt),
                        R.layout.item_spinner,
                        R.id.lblTextSpinner,
                        spnItems
                    )
                    setupSpn(
                        findViewById<Spinner>(R.id.spnStopDownChangeRouteSbt),
                        R.layout.item_spinner,
                        R.id.lblTextSpinner,
                        spnItems
                    )
                } else {
                    outbound.idNewRoute = routesOutbound[pos].idRoute
                    stops = routesOutbound[pos].stops as ArrayList<Stop>
                    var spnItems: ArrayList<String> = arrayListOf()
                    for (sp in stops) {
                        spnItems.add(sp.name)

                    }
                    setupSpn(
                        findViewById<Spinner>(R.id.spnStopUpChangeRouteSbt),
                        R.layout.item_spinner,
                        R.id.lblTextSpinner,
                        spnItems
                    )
                    setupSpn(
                        findViewById<Spinner>(R.id.spnStopDownChangeRouteSbt),
                        R.layout.item_spinner,
                        R.id.lblTextSpinner,
                        spnItems
                    )
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }
        findViewById<Spinner>(R.id.spnNewRouteChangeRouteSbt).onItemSelectedListener =
            onItemSelectedRoute()

        // Turns a spinner position into idOldRoute. Example: three assigned routes give four
        // items, a blank then A, B, C; pos 0 gives -1 and pos 2 gives B, index 1. With exactly one
        // route there is no blank, so pos 0 gives that route.
        class onItemSelectedOldRoute : OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, pos: Int, id: Long) {
                if (findViewById<RelativeLayout>(R.id.belowInbound).visibility == RelativeLayout.VISIBLE) {
                    if(routesInboundAssigned.size > 1){
                        if (pos == 0){
                            inbound.idOldRoute = -1
                        }else{
                            inbound.idOldRoute = routesInboundAssigned[pos-1].idRoute
                        }
                    }else{
                        inbound.idOldRoute = routesInboundAssigned[pos].idRoute
                    }
                } else {
                    if(routesOutboundAssigned.size > 1){
                        if (pos == 0){
                            outbound.idOldRoute = -1
                        }else{
                            outbound.idOldRoute = routesOutboundAssigned[pos-1].idRoute
                        }
                    }else{
                        outbound.idOldRoute = routesOutboundAssigned[pos].idRoute
                    }

                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }
        findViewById<Spinner>(R.id.spnOldRouteChangeRouteSbt).onItemSelectedListener =
            onItemSelectedOldRoute()

        // Sets the student on the visible record and fetches that child's assigned routes. This
        // refreshes the lists and the old-route spinner.
        class onItemSelectedSelectChild : OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, pos: Int, id: Long) {
                if (findViewById<RelativeLayout>(R.id.belowInbound).visibility == RelativeLayout.VISIBLE) {
                    inbound.idStudent = childs[pos].idStudent
                } else {
                    outbound.idStudent = childs[pos].idStudent
                }
                getRoutesAssigned(childs[pos].idStudent)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }
        findViewById<Spinner>(R.id.spnSelectChildChangeRouteSbt).onItemSelectedListener =
            onItemSelectedSelectChild()

        // Stores the pick-up stop id in the visible record. The name is kept for the campus check.
        class onItemSelectedStopUp : OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, pos: Int, id: Long) {
                if (findViewById<RelativeLayout>(R.id.belowInbound).visibility == RelativeLayout.VISIBLE) {
                    inbound.idStopUp = stops[pos].idStop
                } else {
                    outbound.idStopUp = stops[pos].idStop
                }
                textStopUp = stops[pos].name
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }
        findViewById<Spinner>(R.id.spnStopUpChangeRouteSbt).onItemSelectedListener =
            onItemSelectedStopUp()

        // Same as the pick-up listener, but for the drop-off stop.
        class onItemSelectedStopDown : OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, pos: Int, id: Long) {
                if (findViewById<RelativeLayout>(R.id.belowInbound).visibility == RelativeLayout.VISIBLE) {
                    inbound.idStopDown = stops[pos].idStop
                } else {
                    outbound.idStopDown = stops[pos].idStop
                }
                textStopDown = stops[pos].name
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }
        findViewById<Spinner>(R.id.spnStopDownChangeRouteSbt).onItemSelectedListener =
            onItemSelectedStopDown()
    }

    /**
     * On a successful response, stores both direction lists and fills the new-route spinner with
     * inbound names only. An unsuccessful response or a failure leaves the lists and spinner
     * unchanged. A successful response with an empty body throws at the !! operator.
     */
    private fun getRoutes(){
        buildApiClient(this)!!.getRoutes().enqueue(object : Callback<RouteChange>{
            override fun onResponse(call: Call<RouteChange>, response: Response<RouteChange>) {
                if (response.isSuccessful){
                    routeChange = response.body()!!
                    routesInbound = routeChange.inbound as ArrayList<Route>
                    routesOutbound = routeChange.outbound as ArrayList<Route>
                    var spnItems: ArrayList<String> = arrayListOf()
                    for (sp in routesInbound) {
                        spnItems.add(sp.name)
                    }
                    setupSpn(
                        findViewById<Spinner>(R.id.spnNewRouteChangeRouteSbt),
                        R.layout.item_spinner,
                        R.id.lblTextSpinner,
                        spnItems
                    )
                }
            }

            override fun onFailure(call: Call<RouteChange>, t: Throwable) {

            }

        })
    }

    /**
     * Replaces both assigned lists, then rebuilds the old-route spinner only for the direction
     * visible when the response arrives. The other direction's spinner is rebuilt from these lists
     * when its tab is tapped.
     */
    private fun getRoutesAssigned(idStudent :Int) {
        buildApiClient(this)!!.postGetRoutesAssigned(idStudent).enqueue(object : Callback<RouteChange>{
            override fun onResponse(call: Call<RouteChange>, response: Response<RouteChange>) {
                if (response.isSuccessful){
                    routeChange = response.body()!!
                    routesInboundAssigned = routeChange.inbound as ArrayList<Route>
                    routesOutboundAssigned = routeChange.outbound as ArrayList<Route>
                    if (findViewById<RelativeLayout>(R.id.belowInbound).visibility == RelativeLayout.VISIBLE) {
                        var spnItems: ArrayList<String> = arrayListOf()
                        for (sp in routesInboundAssigned) {
                            spnItems.add(sp.name)
                        }
                        // The blank first entry exists only for two or more routes. This matches
                        // the pos-1 mapping in onItemSelectedOldRoute.
                        if (spnItems.size > 1){
                            spnItems.add(0, "")
                        }
                        // No assigned routes means no spinner selection. So idOldRoute is forced
                        // to -1, and the request handler then refuses with must_select_old_route.
                        if (spnItems.isEmpty()){
                            inbound.idOldRoute = -1
                        }
                        setupSpn(
                            findViewById<Spinner>(R.id.spnOldRouteChangeRouteSbt),
                            R.layout.item_spinner,
                            R.id.lblTextSpinner,
                            spnItems)
                    }else{var spnItems: ArrayList<String> = arrayListOf()
                        for (sp in routesOutboundAssigned) {
                            spnItems.add(sp.name)
                        }
                        if (spnItems.size > 1){
                            spnItems.add(0, "")
                        }
                        if (spnItems.isEmpty()){
                            outbound.idOldRoute = -1
                        }
                        setupSpn(
                            findViewById<Spinner>(R.id.spnOldRouteChangeRouteSbt),
                            R.layout.item_spinner,
                            R.id.lblTextSpinner,
                            spnItems)
                    }

                }
            }

            override fun onFailure(call: Call<RouteChange>, t: Throwable) {

            }
        })
    }

    /**
     * Builds a comma-separated, lowercase list of the ticked days in Monday-to-Sunday order.
     * Example: Monday and Thursday ticked gives "monday,thursday", and nothing ticked gives "".
     * Only the visible record receives the result.
     */
    fun checkWeekDays() {
        var temp = ""
        if (findViewById<CheckBox>(R.id.chkMondayChangeRouteSbt).isChecked)
            temp = if (temp.isEmpty()) "monday" else "$temp,monday"
        if (findViewById<CheckBox>(R.id.chkTuesdayChangeRouteSbt).isChecked)
            temp = if (temp.isEmpty()) "tuesday" else "$temp,tuesday"
        if (findViewById<CheckBox>(R.id.chkWednesdayChangeRouteSbt).isChecked)
            temp = if (temp.isEmpty()) "wednesday" else "$temp,wednesday"
        if (findViewById<CheckBox>(R.id.chkThursdayChangeRouteSbt).isChecked)
            temp = if (temp.isEmpty()) "thursday" else "$temp,thursday"
        if (findViewById<CheckBox>(R.id.chkFridayChangeRouteSbt).isChecked)
            temp = if (temp.isEmpty()) "friday" else "$temp,friday"
        if (findViewById<CheckBox>(R.id.chkSaturdayChangeRouteSbt).isChecked)
            temp = if (temp.isEmpty()) "saturday" else "$temp,saturday"
        if (findViewById<CheckBox>(R.id.chkSundayChangeRouteSbt).isChecked)
            temp = if (temp.isEmpty()) "sunday" else "$temp,sunday"
        if (findViewById<RelativeLayout>(R.id.belowInbound).visibility == RelativeLayout.VISIBLE) {
            inbound.weekDays = temp
        } else {
            outbound.weekDays = temp
        }
    }

    /**
     * Wires the direction tabs, the weekday boxes, close and discard, the request button and the
     * exception box.
     */
    private fun clicks() {
        // Switching tabs rebuilds the new-route and old-route spinners from the cached lists, with
        // no network call. Rebuilding resets their selections.
        findViewById<RelativeLayout>(R.id.rlInboundSbt).setOnClickListener {
            // The child spinner writes idStudent only into the record of the visible direction, so
            // it is copied across when switching from outbound.
            if (findViewById<RelativeLayout>(R.id.belowInbound).visibility != RelativeLayout.VISIBLE) {
                inbound.idStudent = outbound.idStudent
            }
            findViewById<RelativeLayout>(R.id.belowInbound).visibility = RelativeLayout.VISIBLE
            findViewById<RelativeLayout>(R.id.belowOutbound).visibility = RelativeLayout.GONE
            // When idSchool is 15, inbound shows only the pick-up stop spinner and outbound only
            // the drop-off one.
            if (BuildConfig.idSchool != null){
                if (BuildConfig.idSchool == 15){
                    findViewById<TextView>(R.id.inboundText).setTextColor(getColor(R.color.orange))
                    findViewById<TextView>(R.id.outboundText).setTextColor(getColor(R.color.white))
                    findViewById<ConstraintLayout>(R.id.clStopDownChangeRouteSbt).visibility = ConstraintLayout.GONE
                    findViewById<ConstraintLayout>(R.id.clStopUpChangeRouteSbt).visibility = ConstraintLayout.VISIBLE
                }
            }
            var spnItems: ArrayList<String> = arrayListOf()
            for (sp in routesInbound) {
                spnItems.add(sp.name)
            }
            var spnItemsOldRoute: ArrayList<String> = arrayListOf()
            for (sp in routesInboundAssigned) {
                spnItemsOldRoute.add(sp.name)
            }
            // Same blank-entry rule as in getRoutesAssigned, so the old-route listener's index
            // mapping holds after the switch.
            if (spnItemsOldRoute.size > 1){
                spnItemsOldRoute.add(0, "")
            }
            if (spnItemsOldRoute.isEmpty()){
                inbound.idOldRoute = -1
            }
            setupSpn(
                findViewById<Spinner>(R.id.spnNewRouteChangeRouteSbt),
                R.layout.item_spinner,
                R.id.lblTextSpinner,
                spnItems
            )
            setupSpn(
                findViewById<Spinner>(R.id.spnOldRouteChangeRouteSbt),
                R.layout.item_spinner,
                R.id.lblTextSpinner,
                spnItemsOldRoute)
            // Runs after the visibility change, so the current dates are written into the inbound
            // record, which is now visible.
            updateLabel()
        }
        // Mirror of the inbound tab. It copies idStudent from inbound, shows the outbound panel
        // and rebuilds the spinners from the outbound lists.
        findViewById<RelativeLayout>(R.id.rlOutBoundSbt).setOnClickListener {
            if (findViewById<RelativeLayout>(R.id.belowOutbound).visibility != RelativeLayout.VISIBLE) {
                outbound.idStudent = inbound.idStudent
            }
            findViewById<RelativeLayout>(R.id.belowInbound).visibility = RelativeLayout.GONE
            findViewById<RelativeLayout>(R.id.belowOutbound).visibility = RelativeLayout.VISIBLE
            if (BuildConfig.idSchool != null){
                if (BuildConfig.idSchool == 15){
                    findViewById<TextView>(R.id.inboundText).setTextColor(getColor(R.color.white))
                    findViewById<TextView>(R.id.outboundText).setTextColor(getColor(R.color.orange))
                    findViewById<ConstraintLayout>(R.id.clStopDownChangeRouteSbt).visibility = ConstraintLayout.VISIBLE
                    findViewById<ConstraintLayout>(R.id.clStopUpChangeRouteSbt).visibility = ConstraintLayout.GONE
                }
            }
            var spnItems: ArrayList<String> = arrayListOf()
            for (sp in routesOutbound) {
                spnItems.add(sp.name)
            }
            var spnItemsOldRoute: ArrayList<String> = arrayListOf()
            for (sp in routesOutboundAssigned) {
                spnItemsOldRoute.add(sp.name)
            }
            if (spnItemsOldRoute.size > 1){
                spnItemsOldRoute.add(0, "")
            }
            if (spnItemsOldRoute.isEmpty()){
                outbound.idOldRoute = -1
            }
            setupSpn(
                findViewById<Spinner>(R.id.spnNewRouteChangeRouteSbt),
                R.layout.item_spinner,
                R.id.lblTextSpinner,
                spnItems
            )
            setupSpn(
                findViewById<Spinner>(R.id.spnOldRouteChangeRouteSbt),
                R.layout.item_spinner,
                R.id.lblTextSpinner,
                spnItemsOldRoute)
            updateLabel()
        }

        // A user tap on any day box recomputes the visible record's weekDays. Setting isChecked in
        // code fires no click listener, which is why autoPressWeekDays calls checkWeekDays itself.
        findViewById<CheckBox>(R.id.chkMondayChangeRouteSbt).setOnClickListener { checkWeekDays() }
        findViewById<CheckBox>(R.id.chkTuesdayChangeRouteSbt).setOnClickListener { checkWeekDays() }
        findViewById<CheckBox>(R.id.chkWednesdayChangeRouteSbt).setOnClickListener { checkWeekDays() }
        findViewById<CheckBox>(R.id.chkThursdayChangeRouteSbt).setOnClickListener { checkWeekDays() }
        findViewById<CheckBox>(R.id.chkFridayChangeRouteSbt).setOnClickListener { checkWeekDays() }
        findViewById<CheckBox>(R.id.chkSaturdayChangeRouteSbt).setOnClickListener { checkWeekDays() }
        findViewById<CheckBox>(R.id.chkSundayChangeRouteSbt).setOnClickListener { checkWeekDays() }

        // Both controls close the screen without sending anything.
        findViewById<ImageView>(R.id.btnCloseChangeRouteSbt).setOnClickListener { finish() }
        findViewById<TextView>(R.id.btnDiscardChangeRouteSbt).setOnClickListener { finish() }
        // Checks run in this order: date order, campus stop, old route set, at least one weekday,
        // reason text. Only then is the visible record posted. Each failure shows its own toast
        // and stops there.
        findViewById<TextView>(R.id.btnRequestChangeRouteSbt).setOnClickListener {
            if (BuildConfig.idSchool != null){
                if (BuildConfig.idSchool == 15){
                    inbound.idOldRoute = -2
                    outbound.idOldRoute = -2
                    inbound.idStopDown = -1
                    outbound.idStopUp = -1
                }
            }
            // isCorrectOrderDates shows its own toast when it returns false.
            if (isCorrectOrderDates()) {

                if(checkisCorrectCampusBSG()) {



                    if (findViewById<RelativeLayout>(R.id.belowInbound).visibility == RelativeLayout.VISIBLE
                    ) {
                        if (inbound.idOldRoute != -1) {
                            if (BuildConfig.idSchool != null){
                                if (BuildConfig.idSchool == 15){
                                    inbound.idOldRoute = -1
                                    outbound.idOldRoute = -1
                                }
                            }
                            if (inbound.weekDays.isNotEmpty()) {
                                if (findViewById<EditText>(R.id.txtReasonChangeRouteSbt).text.isNotEmpty()) {
                                    // With the exception flag at 0, the end date is replaced by
                                    // the fixed placeholder string before sending.
                                    if (inbound.exception == 0) {
                                        inbound.dateEnd = "0000-00-00"
                                    }
                                    // Shows progress and disables the button, so further taps
                                    // cannot send the same request again.
                                    findViewById<ProgressBar>(R.id.pbRequest).visibility =
                                        ProgressBar.VISIBLE
                                    findViewById<TextView>(R.id.btnRequestChangeRouteSbt).isEnabled =
                                        false
                                    // Sends the inbound record's fields plus the reason text.
                                    // ChangeRequestCallback, built with this activity, handles the
                                    // response.
                                    buildApiClient(this)!!.postNewChangeRoute(
                                        inbound.idStudent,
                                        inbound.dateStart,
                                        inbound.dateEnd,
                                        inbound.idNewRoute,
                                        inbound.idOldRoute,
                                        inbound.idStopUp,
                                        inbound.idStopDown,
                                        inbound.exception,
                                        inbound.weekDays,
                                        findViewById<EditText>(R.id.txtReasonChangeRouteSbt).text.toString()
                                    ).enqueue(ChangeRequestCallback(this))
                                } else {
                                    showFailToast(this, getString(R.string.write_reason))
                                }
                            } else {
                                showFailToast(this, getString(R.string.select_day_least))
                            }
                        } else {
                            showFailToast(this, getString(R.string.must_select_old_route))
                        }


                    } else {
                        // Same chain of checks for the outbound record. Its response goes to
                        // ChangeRequestCallbackOutbound.
                        if (outbound.idOldRoute != -1) {
                            if (BuildConfig.idSchool != null){
                                if (BuildConfig.idSchool == 15){
                                    inbound.idOldRoute = -1
                                    outbound.idOldRoute = -1
                                }
                            }
                            if (outbound.weekDays.isNotEmpty()) {
                                if (findViewById<EditText>(R.id.txtReasonChangeRouteSbt).text.isNotEmpty()) {
                                    if (outbound.exception == 0) {
                                        outbound.dateEnd = "0000-00-00"
                                    }
                                    findViewById<ProgressBar>(R.id.pbRequest).visibility =
                                        ProgressBar.VISIBLE
                                    findViewById<TextView>(R.id.btnRequestChangeRouteSbt).isEnabled =
                                        false
                                    buildApiClient(this)!!.postNewChangeRoute(
                                        outbound.idStudent,
                                        outbound.dateStart,
                                        outbound.dateEnd,
                                        outbound.idNewRoute,
                                        outbound.idOldRoute,
                                        outbound.idStopUp,
                                        outbound.idStopDown,
                                        outbound.exception,
                                        outbound.weekDays,
                                        findViewById<EditText>(R.id.txtReasonChangeRouteSbt).text.toString()
                                    ).enqueue(ChangeRequestCallbackOutbound(this))
                                } else {
                                    showFailToast(this, getString(R.string.write_reason))
                                }
                            } else {
                                showFailToast(this, getString(R.string.select_day_least))
                            }
                        } else {
                            showFailToast(this, getString(R.string.must_select_old_route))
                        }
                    }

                }else{
                    // The toast names the stop the campus rule checked: drop-off for inbound,
                    // pick-up for outbound.
                    if (findViewById<RelativeLayout>(R.id.belowInbound).visibility == RelativeLayout.VISIBLE) {
                        showFailToast(this, getString(R.string.drop_off_must_be_campus))
                    }else{
                        showFailToast(this, getString(R.string.pick_up_must_be_campus))
                    }
                }
            }
        }
        // The end date field is enabled only while the exception box is ticked. The flag, 1 or 0,
        // goes to both records.
        findViewById<CheckBox>(R.id.chkExceptionChangeRouteSbt).setOnCheckedChangeListener { _, isChecked ->
            findViewById<TextView>(R.id.spnEndDateChangeRouteSbt).isEnabled = isChecked
            // Example: ticking the box on the inbound tab sets inbound.exception to 1 and then
            // copies it, so outbound.exception is also 1.
            if (findViewById<RelativeLayout>(R.id.belowInbound).visibility == RelativeLayout.VISIBLE) {
                inbound.exception = if (isChecked) 1 else 0
                outbound.exception = inbound.exception
            } else {
                outbound.exception = if (isChecked) 1 else 0
                inbound.exception = outbound.exception
            }
        }
    }


    /**
     * Applies a rule only when idSchool is 11. Inbound requires the last chosen drop-off stop name
     * to contain "Campus", and outbound requires the pick-up stop name to. contains is
     * case-sensitive, so "campus" alone fails. Every other id returns true.
     */
    private fun checkisCorrectCampusBSG(): Boolean {
        if (BuildConfig.idSchool != null) {
            if (BuildConfig.idSchool == 11) {
                if (findViewById<RelativeLayout>(R.id.belowInbound).visibility ==
                    RelativeLayout.VISIBLE
                ) {
                    return textStopDown.contains("Campus")
                }
                return textStopUp.contains("Campus")
            }
        }
        return true

    }

    private fun setupView() {
        window
        // The start date begins at now. The end calendar keeps the time from its field
        // initializer.
        startDayCalendar.time = Date()

        // Called before the listeners exist, so both labels and the visible record hold dates from
        // the start.
        updateLabel()

        // After a pick, the label and the record are refreshed and the weekday boxes are
        // recomputed from the new range.
        startDate = DatePickerDialog.OnDateSetListener { _, year, month, day ->
            startDayCalendar.set(Calendar.YEAR, year)
            startDayCalendar.set(Calendar.MONTH, month)
            startDayCalendar.set(Calendar.DAY_OF_MONTH, day)
            updateLabel()
            autoPressWeekDays()
        }
        endDate = DatePickerDialog.OnDateSetListener { _, year, month, day ->
            endDayCalendar.set(Calendar.YEAR, year)
            endDayCalendar.set(Calendar.MONTH, month)
            endDayCalendar.set(Calendar.DAY_OF_MONTH, day)
            updateLabel()
            autoPressWeekDays()
        }

        // For idSchool 15, both tab panels turn orange, the old-route row is hidden and the
        // inbound layout shows only the pick-up stop.
        if (BuildConfig.idSchool != null){
            if (BuildConfig.idSchool == 15){
                findViewById<TextView>(R.id.lblInfoHFARM).visibility = TextView.VISIBLE
                findViewById<TextView>(R.id.inboundText).setTextColor(getColor(R.color.orange))
                findViewById<TextView>(R.id.outboundText).setTextColor(getColor(R.color.white))
                findViewById<RelativeLayout>(R.id.belowInbound).setBackgroundColor(getColor(R.color.orange))
                findViewById<RelativeLayout>(R.id.belowOutbound).setBackgroundColor(getColor(R.color.orange))
                findViewById<ConstraintLayout>(R.id.clOldRouteChangeRouteSbt).visibility = ConstraintLayout.GONE
                findViewById<ConstraintLayout>(R.id.clStopDownChangeRouteSbt).visibility = ConstraintLayout.GONE
                findViewById<ConstraintLayout>(R.id.clStopUpChangeRouteSbt).visibility = ConstraintLayout.VISIBLE
            }
        }

    }

    /**
     * Keeps two formats in step. The labels use dd/MM/yyyy, and the records get yyyy-MM-dd in
     * Locale.US. Example: day 7 of month 9 shows as 07/09 plus the year, and is stored as the
     * year, then 09, then 07.
     */
    private fun updateLabel() {
        val myFormat = "dd/MM/yyyy"
        // Uses the device's default locale. isCorrectOrderDates and autoPressWeekDays parse these
        // label texts back with the same pattern.
        val sdf = SimpleDateFormat(myFormat)
        val dbFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        findViewById<TextView>(R.id.spnStartDateChangeRouteSbt)
            .text = sdf.format(startDayCalendar.time)
        findViewById<TextView>(R.id.spnEndDateChangeRouteSbt)
            .text = sdf.format(endDayCalendar.time)
        // Only the visible record gets the dates. The other record picks them up when its tab is
        // tapped, because the tab handlers call this.
        if (findViewById<RelativeLayout>(R.id.belowInbound).visibility == RelativeLayout.VISIBLE) {
            inbound.dateStart = dbFormat.format(startDayCalendar.time)
            inbound.dateEnd = dbFormat.format(endDayCalendar.time)
        } else {
            outbound.dateStart = dbFormat.format(startDayCalendar.time)
            outbound.dateEnd = dbFormat.format(endDayCalendar.time)
        }
    }

    /**
     * Binds the strings to the TextView with id layoutLblSpinner inside layoutItemSpinner, and
     * uses the same layout for the dropdown. Setting a new adapter replaces the spinner's previous
     * items.
     */
    private fun setupSpn(
        layoutContainer: Spinner,
        layoutItemSpinner: Int,
        layoutLblSpinner: Int,
        items: List<String>
    ) {
        val adapter = ArrayAdapter(this, layoutItemSpinner, layoutLblSpinner, items)
        adapter.setDropDownViewResource(layoutItemSpinner)
        layoutContainer.adapter = adapter
    }

    /**
     * Shows a result dialog with the given text and a success or failure icon. With goHome true,
     * OK finishes the activity; otherwise it only closes the dialog. The close icon always just
     * closes the dialog.
     */
    internal fun showPopupMessageConfirm(goHome: Boolean, text: String, isSuccess: Boolean) {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_message_booking)
        val imgClosePopupMessageBooking = dialog.findViewById(com.obvaria.sbt_integration.brighton.R.id.imgClose) as ImageView
        val imgStatusPopupMessageBooking = dialog.findViewById(R.id.imgStatus) as ImageView
        val lblPopupMessageBooking = dialog.findViewById(R.id.lblText) as TextView
        val btnOkPopupMessageBooking = dialog.findViewById(com.obvaria.sbt_integration.brighton.R.id.btnOk) as Button
        lblPopupMessageBooking.text = text
        if (isSuccess) {
            imgStatusPopupMessageBooking.setImageDrawable(getDrawable(R.drawable.icon_check_success))
        } else {
            imgStatusPopupMessageBooking.setImageDrawable(getDrawable(R.drawable.icon_error_fail))
        }

        btnOkPopupMessageBooking.setOnClickListener {
            if (goHome) {
                finish()
            } else {
                dialog.dismiss()
            }
        }
        imgClosePopupMessageBooking.setOnClickListener { dialog.dismiss() }
        dialog.show()
        // The full-width size and transparent background are applied to the dialog window after
        // show().
        val width = ViewGroup.LayoutParams.MATCH_PARENT
        val height = ViewGroup.LayoutParams.WRAP_CONTENT
        val attributes = dialog.window!!.attributes
        attributes.width = width
        attributes.height = height
        dialog.window!!.attributes = attributes
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    /**
     * Compares the dates parsed from the two labels, not the calendars, and only when the visible
     * record's exception flag is 1. Equal dates pass, since only a negative compareTo fails.
     * Example: start 10/05 and end 09/05 gives a toast and false.
     */
    fun isCorrectOrderDates(): Boolean {
        val myFormat = "dd/MM/yyyy"
        val sdf = SimpleDateFormat(myFormat)
        if ((if (findViewById<RelativeLayout>(R.id.belowInbound).visibility == RelativeLayout.VISIBLE) inbound.exception else outbound.exception) == 1) {
            if (sdf.parse(findViewById<TextView>(R.id.spnEndDateChangeRouteSbt).text.toString())!!
                    .compareTo(sdf.parse(findViewById<TextView>(R.id.spnStartDateChangeRouteSbt).text.toString())) < 0
            ) {
                showFailToast(this, getString(R.string.end_date_cannot_earlier_start_date))
                return false
            }
        }


        return true
    }

    /**
     * Only when the visible record's exception is 1: clears all seven boxes and that record's
     * weekDays, ticks the days found in the range, then rebuilds weekDays. Example: a
     * Wednesday-to-Friday range loops three times and yields "wednesday,thursday,friday". If the
     * start is after the end, the loop exits at once and weekDays stays "".
     */
    fun autoPressWeekDays() {
        val myFormat = "dd/MM/yyyy"
        val sdf = SimpleDateFormat(myFormat)

        // Day names are formatted in English so that the when branches match on any device
        // language.
        val sdf2 = SimpleDateFormat("EEEE", Locale.ENGLISH)
        val c = Calendar.getInstance()

        if ((if (findViewById<RelativeLayout>(R.id.belowInbound).visibility == RelativeLayout.VISIBLE) inbound.exception else outbound.exception) == 1) {
            var dateStart = sdf.parse(findViewById<TextView>(R.id.spnStartDateChangeRouteSbt).text.toString())
            val dateEnd = sdf.parse(findViewById<TextView>(R.id.spnEndDateChangeRouteSbt).text.toString())
            findViewById<CheckBox>(R.id.chkMondayChangeRouteSbt).isChecked = false
            findViewById<CheckBox>(R.id.chkTuesdayChangeRouteSbt).isChecked = false
            findViewById<CheckBox>(R.id.chkWednesdayChangeRouteSbt).isChecked = false
            findViewById<CheckBox>(R.id.chkThursdayChangeRouteSbt).isChecked = false
            findViewById<CheckBox>(R.id.chkFridayChangeRouteSbt).isChecked = false
            findViewById<CheckBox>(R.id.chkSaturdayChangeRouteSbt).isChecked = false
            findViewById<CheckBox>(R.id.chkSundayChangeRouteSbt).isChecked = false
            if (findViewById<RelativeLayout>(R.id.belowInbound).visibility == RelativeLayout.VISIBLE) {
                inbound.weekDays = ""
            } else {
                outbound.weekDays = ""
            }
            // Tick the weekdays covered by the range, looking at no more than one week
            var count = 0
            while(1 == 1){
                // The labels carry no time, so the parsed dates are midnights and this compares
                // whole days. The end day itself is included.
                if (dateStart!! > dateEnd){
                    break
                }
                val dayName = sdf2.format(dateStart)
                // Only Monday to Friday are ticked; weekend boxes stay unticked. The names are
                // formatted in English and compared against lowercase English names.
                when (dayName.toLowerCase()) {
                    "monday" -> {
                        findViewById<CheckBox>(R.id.chkMondayChangeRouteSbt).isChecked = true
                    }
                    "tuesday" -> {
                        findViewById<CheckBox>(R.id.chkTuesdayChangeRouteSbt).isChecked = true
                    }
                    "wednesday" -> {
                        findViewById<CheckBox>(R.id.chkWednesdayChangeRouteSbt).isChecked = true
                    }
                    "thursday" -> {
                        findViewById<CheckBox>(R.id.chkThursdayChangeRouteSbt).isChecked = true
                    }
                    "friday" -> {
                        findViewById<CheckBox>(R.id.chkFridayChangeRouteSbt).isChecked = true
                    }
                }
                // Steps one calendar day through Calendar, which handles month and year rollover.
                c.time = dateStart
                c.add(Calendar.DATE, 1)
                dateStart = c.time
                count++
                if (count == 7)
                    break
            }
            // Needed because the isChecked changes above fire no click listeners. This call turns
            // the ticked boxes into the visible record's weekDays.
            checkWeekDays()

        }


    }
}
