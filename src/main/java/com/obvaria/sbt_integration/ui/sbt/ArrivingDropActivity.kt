/*
 * Lets the user pick one of their children and either report that the child will arrive late on an
 * active bus route, or manage which routes drop the child off and for what dates. The children
 * come in as a serialized list in the intent. One spinner shows a filtered copy of that list, and
 * each selection loads data for the current mode, which is read from whether below1 is visible.
 * Arriving-late mode fills a second spinner with active routes and sends the report, then emits a
 * socket event and closes. Drop-off mode lists routes with switches that either assign through a
 * date dialog or unassign directly, reloading the list after each saved change.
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
import android.widget.ProgressBar
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.sbt.model.BusRoute
import com.obvaria.sbt_integration.ui.sbt.model.ChildSbt
import com.obvaria.sbt_integration.ui.sbt.model.RouteDropOff
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.showFailToast
import com.obvaria.sbt_integration.utils.showSuccessToast
import com.obvaria.sbt_integration.utils.socketPosition

import es.alesagal.recycleradapter.RecyclerAdapter

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import kotlinx.android.synthetic.main.activity_arriving_drop.*

import okhttp3.ResponseBody

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The fields hold the state shared by the spinner listeners, the Retrofit callbacks and the
 * dialog. On Android, enqueue delivers its callbacks on the main thread, which is why they can
 * update views directly.
 */
class ArrivingDropActivity : AppCompatActivity() {

    /**
     * Full list of children from the intent extra; it stays unchanged after onCreate and is the
     * source that both modes filter from.
     */
    private var childs = arrayListOf<ChildSbt>()
    /**
     * Backs the children spinner, so its indices match spinner positions. In arriving-late mode it
     * holds every child, and in drop-off mode only the children that pass the year filter.
     */
    private var childsFiltered = arrayListOf<ChildSbt>()
    /**
     * Active routes for the selected child, filled by getRoutesActives. spnRoutes positions index
     * into this list.
     */
    private var routesActived = arrayListOf<BusRoute>()

    /**
     * Id sent in every request and in the socket event. It is set to 0 when the filtered list is
     * empty.
     */
    private var idStudentSelected = 0

    /**
     * Route chosen in spnRoutes. It is null when no routes came back, and btnSend checks this
     * before sending.
     */
    private var routeActivedSelected: BusRoute? = null
    /**
     * Backs the drop-off RecyclerView. It is cleared and refilled in place, then a new adapter is
     * built over it.
     */
    private var routesDropoff: ArrayList<RouteDropOff> = arrayListOf()

    /**
     * Adapter of the children spinner. It is created once in setupSpinner and refilled by
     * changeView, so changeView needs setupSpinner to have run first.
     */
    private lateinit var spnNotesType: ArrayAdapter<String>
    /**
     * Server-side date format: four-digit year, month, day, separated by dashes.
     */
    var simpleDB = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    /**
     * Display format, day/month/year. Dates are parsed with one format and formatted with the
     * other in both directions.
     */
    var simplePretty = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())

    private val EVENT_ARRIVING = "arriving"

    /**
     * The spinner is only set up when the "childs" extra is present; the click handlers are wired
     * either way.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_arriving_drop)
        if (intent.getSerializableExtra("childs") != null) {
            childs = intent.getSerializableExtra("childs") as ArrayList<ChildSbt>
            // The filtered list starts as a copy of all children, matching the arriving-late mode.
            childsFiltered.addAll(childs)
            setupSpinner()
        }
        clicks()
    }

    /**
     * Builds the children spinner from the names in childsFiltered. Selecting a child stores its
     * id and loads either active routes or drop-offs, depending on which panel is visible.
     */
    private fun setupSpinner() {
        recyRoutes.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL,false)
        var names = mutableListOf<String>()
        for (name in childsFiltered){
            names.add(name.name)
        }

        spnNotesType = ArrayAdapter(this, R.layout.item_spinner, R.id.lblTextSpinner,names)
        spnNotesType.setDropDownViewResource(R.layout.item_spinner)
        spnChilds.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>,
                view: View?,
                position: Int,
                id: Long
            ) {
                idStudentSelected = childsFiltered[position].idStudent
                // below1 is the arriving-late panel, so its visibility stands in for the current
                // mode.
                if (below1.visibility == View.VISIBLE)
                    getRoutesActives()
                else
                    getRoutesDropoff()


            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }
        // The adapter is assigned after the listener, so the spinner's first selection reaches the
        // listener and triggers the first load.
        spnChilds.adapter = spnNotesType
    }

    /**
     * Fetches the active routes for idStudentSelected and rebuilds the routes spinner. An
     * unsuccessful response leaves the previous list and spinner as they were.
     */
    private fun getRoutesActives() {
        val service = buildApiClient(this)?.getArrivinglate(idStudentSelected)
        service?.enqueue(object : Callback<ArrayList<BusRoute>> {
            override fun onResponse(
                call: Call<ArrayList<BusRoute>>,
                response: Response<ArrayList<BusRoute>>
            ) {
                if (response.isSuccessful) {
                    routesActived.clear()
                    routesActived.addAll(response.body()!!)
                    setupSpinnerRoutes()
                }
            }

            override fun onFailure(call: Call<ArrayList<BusRoute>>, t: Throwable) {
                showFailToast(this@ArrivingDropActivity, getString(R.string.connect_error))

            }

        })
    }

    /**
     * Fetches the drop-off routes for idStudentSelected and redraws the list. The progress bar is
     * hidden on every response and on failure.
     */
    private fun getRoutesDropoff() {
        progressBarDropoff.visibility = View.VISIBLE
        val service = buildApiClient(this)?.getDropoff(idStudentSelected)
        service?.enqueue(object : Callback<ArrayList<RouteDropOff>> {
            override fun onResponse(
                call: Call<ArrayList<RouteDropOff>>,
                response: Response<ArrayList<RouteDropOff>>
            ) {
                progressBarDropoff.visibility = View.GONE
                if (response.isSuccessful) {
                    routesDropoff.clear()
                    routesDropoff.addAll(response.body()!!)
                    drawRoutesDropoff()
                }
            }

            override fun onFailure(call: Call<ArrayList<RouteDropOff>>, t: Throwable) {
                progressBarDropoff.visibility = View.GONE
                showFailToast(this@ArrivingDropActivity, getString(R.string.connect_error))
            }

        })
    }

    /**
     * Shows the empty label when there are no routes and binds a new adapter to the current
     * routesDropoff.
     */
    private fun drawRoutesDropoff() {
        if (routesDropoff.isEmpty())
            lblEmptyDrop.visibility = View.VISIBLE
        else
            lblEmptyDrop.visibility = View.GONE
        recyRoutes.adapter = object : RecyclerAdapter<ViewHolderImpl>(
            routesDropoff,
            R.layout.item_route_drop,
            ViewHolderImpl::class.java
        ) {
            override fun onBindViewHolder(holder: ViewHolderImpl, position: Int) {
                holder.lblRoute.text = routesDropoff[position].route
                // A nonzero idDropoff means the route is already assigned, so the switch shows on.
                holder.switchAssign.isChecked = routesDropoff[position].idDropoff != 0

                // Three date label cases: no start gives an empty label; a start without an end
                // shows the start followed by the "undefined" string; both give "start - end".
                // Each raw date is parsed with simpleDB and shown with simplePretty.
                if (routesDropoff[position].dateStart != "") {
                    if (routesDropoff[position].dateEnd != "") {
                        var start = simplePretty.format(
                            simpleDB.parse(
                                routesDropoff[position].dateStart
                            )
                        )
                        var end = simplePretty.format(
                            simpleDB.parse(
                                routesDropoff[position].dateEnd
                            )
                        )
                        holder.lblDate.text = "$start - $end"
                    } else {
                        var start = simplePretty.format(
                            simpleDB.parse(
                                routesDropoff[position].dateStart
                            )
                        )
                        holder.lblDate.text = "$start ${getString(R.string.undefined)}"
                    }

                } else {
                    holder.lblDate.text = ""
                }

                // The switch has already toggled itself when the click arrives. An unassigned
                // route opens the date dialog, whose cancel resets the switch to off. An assigned
                // route is unassigned right away.
                holder.switchAssign.setOnClickListener {
                    if (routesDropoff[position].idDropoff == 0)
                        selectRouteDate(routesDropoff[position], holder.switchAssign)
                    else
                        unassignDropoff(routesDropoff[position].idDropoff, holder.switchAssign)
                }
            }
        }
    }

    /**
     * Unassigns the drop-off with the given id. On success it reloads the list so the switches
     * reflect server state. On an error or failure it puts the switch back on, since the click had
     * turned it off.
     */
    fun unassignDropoff(idDropOff: Int, switchAssign: Switch) {
        val service = buildApiClient(this)?.postUnsaveDropoff(1, idDropOff)
        service?.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(
                call: Call<ResponseBody>,
                response: Response<ResponseBody>
            ) {
                if (response.isSuccessful) {
                    showSuccessToast(this@ArrivingDropActivity, getString(R.string.settings_saved))
                    getRoutesDropoff()
                } else {
                    showFailToast(this@ArrivingDropActivity, getString(R.string.connect_error))
                    switchAssign.isChecked = true
                }
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                showFailToast(this@ArrivingDropActivity, getString(R.string.connect_error))
                switchAssign.isChecked = true

            }

        })
    }

    /**
     * Rebuilds the routes spinner from routesActived. With an empty list the selected route is
     * cleared and the empty label shown, so btnSend reports that a route must be picked.
     */
    private fun setupSpinnerRoutes() {
        if (routesActived.isEmpty()) {
            routeActivedSelected = null
            lblEmptyRoutesActived.visibility = View.VISIBLE
        } else
            lblEmptyRoutesActived.visibility = View.GONE
        var names = mutableListOf<String>()
        for (name in routesActived) {
            names.add(name.route)
        }
        var spn = ArrayAdapter(this, R.layout.item_spinner, R.id.lblTextSpinner, names)
        spn.setDropDownViewResource(R.layout.item_spinner)

        spnRoutes.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>,
                view: View?,
                position: Int,
                id: Long
            ) {
                // routeActivedSelected is only set here, once the spinner reports a selection.
                routeActivedSelected = routesActived[position]


            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }
        spnRoutes.adapter = spn
    }

    /**
     * Wires the close button, the two mode tabs (rl1 for arriving late, rl2 for drop-off) and the
     * send button.
     */
    private fun clicks() {
        imgCloseArriving.setOnClickListener {
            finish()
        }

        rl1.setOnClickListener {
            changeView(true)
        }
        rl2.setOnClickListener {
            changeView(false)
        }

        // Sends the arriving-late report for the selected child and route. Success shows a toast,
        // emits the socket event and closes the screen. Code 411 shows the already-arriving
        // message and 410 the connection error; any other unsuccessful code only hides the
        // progress bar.
        btnSend.setOnClickListener {
            if (routeActivedSelected != null) {
                progressBar.visibility = View.VISIBLE
                val service = buildApiClient(this)?.postSendArrivinglate(
                    idStudentSelected,
                    routeActivedSelected?.idRoute!!
                )
                service?.enqueue(object : Callback<ResponseBody> {
                    override fun onResponse(
                        call: Call<ResponseBody>,
                        response: Response<ResponseBody>
                    ) {
                        progressBar.visibility = View.GONE
                        if (response.isSuccessful) {
                            showSuccessToast(
                                this@ArrivingDropActivity,
                                getString(R.string.arriving_success)
                            )
                            emitArriving()
                            finish()
                        } else if (response.code() == 410) {
                            showFailToast(
                                this@ArrivingDropActivity,
                                getString(R.string.connect_error)
                            )
                        } else if (response.code() == 411) {
                            showFailToast(
                                this@ArrivingDropActivity,
                                getString(R.string.you_have_already_arriving)
                            )
                        }
                    }

                    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                        progressBar.visibility = View.GONE
                        showFailToast(
                            this@ArrivingDropActivity,
                            getString(R.string.connect_error)
                        )
                    }

                })
            } else {
                progressBar.visibility = View.GONE
                showFailToast(this, getString(R.string.need_pick_route))
            }
        }
    }

    /**
     * Emits {"idStudent": id} under the "arriving" event on socketPosition. When socketPosition is
     * null, nothing is sent.
     */
    fun emitArriving() {
        val jsonMain = JSONObject()
        jsonMain.put("idStudent", idStudentSelected)
        socketPosition?.emit(EVENT_ARRIVING, jsonMain)

    }

    /**
     * Switches panels, refills childsFiltered for the chosen mode, resets the spinner to the first
     * child and loads that child's data. The fetch is called directly, so data still loads when
     * the spinner position stays at 0.
     */
    private fun changeView(arrivingLate: Boolean) {
        if (arrivingLate) {
            below1.visibility = View.VISIBLE
            below2.visibility = View.GONE
            recyRoutes.visibility = View.GONE
            spnRoutes.visibility = View.VISIBLE
            btnSend.visibility = View.VISIBLE
            lblExplanation.text = getString(R.string.arriving_text)
            lblEmptyDrop.visibility = View.GONE

            // Arriving-late mode offers every child.
            childsFiltered.clear()

            childsFiltered.addAll(childs)
            var names = mutableListOf<String>()
            for (name in childsFiltered) {
                names.add(name.name)
            }
            // The id of the first child is set here as well, so the fetch below uses the child
            // shown at position 0 even if no selection event follows.
            if (childsFiltered.isNotEmpty())
                idStudentSelected = childsFiltered.get(0).idStudent
            else
                idStudentSelected = 0
            // The adapter is refilled in place, so the spinner keeps its listener.
            spnNotesType.clear()
            spnNotesType.addAll(names)
            spnNotesType.notifyDataSetChanged()
            spnChilds.setSelection(0)
            getRoutesActives()
        } else {
            below2.visibility = View.VISIBLE
            below1.visibility = View.GONE
            recyRoutes.visibility = View.VISIBLE
            spnRoutes.visibility = View.GONE
            btnSend.visibility = View.GONE
            lblEmptyRoutesActived.visibility = View.GONE
            lblExplanation.text = getString(R.string.drop_text)

            // Drop-off mode rebuilds the list from all children each time, so switching modes
            // never loses children.
            childsFiltered.clear()
            // Drop-off is only offered for children whose year is 14 or above
            for (child in childs) {
                // year is force-unwrapped, so every child must have a year in this mode.
                if (child.year!! >= 14)
                    childsFiltered.add(child)
            }
            var names = mutableListOf<String>()
            for (name in childsFiltered) {
                names.add(name.name)
            }
            if (childsFiltered.isNotEmpty())
                idStudentSelected = childsFiltered.get(0).idStudent
            else
                idStudentSelected = 0
            spnNotesType.clear()
            spnNotesType.addAll(names)
            spnNotesType.notifyDataSetChanged()
            spnChilds.setSelection(0)
            getRoutesDropoff()
        }
    }


    /**
     * Opens a dialog to choose a start date and an optional end date for assigning the given
     * route. Both calendars start at the current time. The end date is only sent while checkExcept
     * is checked. Cancelling the dialog turns the switch back off.
     */
    fun selectRouteDate(route: RouteDropOff, switchAssign: Switch) {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_route_date)
        var startCalendar = Calendar.getInstance()
        var endCalendar = Calendar.getInstance()
        val firstStartMillis = startCalendar.timeInMillis
        dialog.findViewById<TextView>(R.id.lblTitle).text = route.route

        dialog.findViewById<TextView>(R.id.txtEndDate).isEnabled = true
        // Toggles the end field: checked enables it, fills it from endCalendar and tints it white;
        // unchecked disables it and tints it grey.
        dialog.findViewById<CheckBox>(R.id.checkExcept).setOnClickListener {
            if (dialog.findViewById<CheckBox>(R.id.checkExcept).isChecked) {
                dialog.findViewById<TextView>(R.id.txtEndDate).isEnabled = true
                dialog.findViewById<TextView>(R.id.txtEndDate).text =
                    simplePretty.format(endCalendar.time)
                dialog.findViewById<TextView>(R.id.txtEndDate).background.setTint(
                    resources.getColor(R.color.white)
                )
            } else {
                dialog.findViewById<TextView>(R.id.txtEndDate).isEnabled = false
                dialog.findViewById<TextView>(R.id.txtEndDate).background.setTint(
                    resources.getColor(R.color.Grey)
                )
            }

        }
        // Picking a start date writes it into both fields. endCalendar is not changed, so the end
        // picker still opens at its own date.
        var startDateSetListener =
            DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
                startCalendar.set(Calendar.YEAR, year)
                startCalendar.set(Calendar.MONTH, monthOfYear)
                startCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)


                dialog.findViewById<TextView>(R.id.txtStartDate).text =
                    simplePretty.format(startCalendar.time)
                dialog.findViewById<TextView>(R.id.txtEndDate).text =
                    simplePretty.format(startCalendar.time)
            }
        // After an end date is picked, both fields are rewritten from their calendars.
        var endDateSetListener =
            DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
                endCalendar.set(Calendar.YEAR, year)
                endCalendar.set(Calendar.MONTH, monthOfYear)
                endCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)

                dialog.findViewById<TextView>(R.id.txtStartDate).text =
                    simplePretty.format(startCalendar.time)
                dialog.findViewById<TextView>(R.id.txtEndDate).text =
                    simplePretty.format(endCalendar.time)
            }

        dialog.findViewById<TextView>(R.id.txtStartDate).text =
            simplePretty.format(startCalendar.time)
        dialog.findViewById<TextView>(R.id.txtEndDate).text =
            simplePretty.format(endCalendar.time)

        dialog.findViewById<TextView>(R.id.txtStartDate).setOnClickListener {
            val datePickerDialog = DatePickerDialog(
                this, R.style.AppThemeDatePicker, startDateSetListener,
                startCalendar.get(Calendar.YEAR),
                startCalendar.get(Calendar.MONTH),
                startCalendar.get(Calendar.DAY_OF_MONTH)
            )
            // The start picker cannot go earlier than the day the dialog opened, so a later start
            // can be moved back again.
            datePickerDialog.datePicker.minDate = firstStartMillis
            datePickerDialog.show()
        }

        dialog.findViewById<TextView>(R.id.txtEndDate).setOnClickListener {
            val datePickerDialog = DatePickerDialog(
                this, R.style.AppThemeDatePicker, endDateSetListener,
                endCalendar.get(Calendar.YEAR),
                endCalendar.get(Calendar.MONTH),
                endCalendar.get(Calendar.DAY_OF_MONTH)
            )
            // The end picker cannot go earlier than the chosen start date.
            datePickerDialog.datePicker.minDate = startCalendar.timeInMillis
            datePickerDialog.show()
        }


        // The progress bar is shown before the request. With checkExcept unchecked, an empty end
        // string is passed, and assignDropoff treats that as "no end date".
        dialog.findViewById<Button>(R.id.btnSend).setOnClickListener {
            dialog.findViewById<ProgressBar>(R.id.progressBar1).visibility = View.VISIBLE
            if (dialog.findViewById<CheckBox>(R.id.checkExcept).isChecked) {
                assignDropoff(
                    route.idRoute,
                    dialog.findViewById<TextView>(R.id.txtStartDate).text.toString(),
                    dialog.findViewById<TextView>(R.id.txtEndDate).text.toString(),
                    dialog
                )
            } else {
                assignDropoff(
                    route.idRoute,
                    dialog.findViewById<TextView>(R.id.txtStartDate).text.toString(),
                    "",
                    dialog
                )
            }
        }
        dialog.findViewById<ImageView>(R.id.imgClose).setOnClickListener {
            dialog.cancel()
        }
        dialog.setOnCancelListener {
            switchAssign.isChecked = false
        }
        dialog.show()
        // The size is set after show() and the attributes object is assigned back, so the window
        // applies the full-width, wrap-height layout.
        dialog.window!!.attributes.width = WindowManager.LayoutParams.MATCH_PARENT
        dialog.window!!.attributes.height = WindowManager.LayoutParams.WRAP_CONTENT
        dialog.window!!.attributes = dialog.window!!.attributes
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    /**
     * Saves a drop-off for the selected child and route, converting the display dates back to the
     * server format. An empty dateEnd is sent as an empty string instead of being parsed. On
     * success the list is reloaded and the dialog dismissed; on failure the dialog's progress bar
     * is hidden so the user can retry.
     */
    private fun assignDropoff(idRoute: Int, dateStart: String, dateEnd: String, dialog: Dialog) {
        val service = if (dateEnd == "") {
            buildApiClient(this)?.postSaveDropoff(
                idStudentSelected,
                idRoute,
                2,
                simpleDB.format(simplePretty.parse(dateStart)),
                ""
            )
        } else {

            buildApiClient(this)?.postSaveDropoff(
                idStudentSelected,
                idRoute,
                2,
                simpleDB.format(simplePretty.parse(dateStart)),
                simpleDB.format(simplePretty.parse(dateEnd))
            )
        }
        service?.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(
                call: Call<ResponseBody>,
                response: Response<ResponseBody>
            ) {
                if (response.isSuccessful) {
                    showSuccessToast(this@ArrivingDropActivity, getString(R.string.settings_saved))
                    getRoutesDropoff()
                    dialog.dismiss()
                }
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                showFailToast(this@ArrivingDropActivity, getString(R.string.connect_error))
                dialog.findViewById<ProgressBar>(R.id.progressBar1).visibility = View.GONE

            }

        })
    }


    /**
     * Holds the views of one drop-off row, looked up once per holder.
     */
    class ViewHolderImpl(val view: View) : RecyclerView.ViewHolder(view) {
        val lblRoute: TextView = view.findViewById(R.id.lblRoute)
        val lblDate: TextView = view.findViewById(com.obvaria.sbt_integration.brighton.R.id.lblDate)
        val switchAssign: Switch = view.findViewById(R.id.switchAssign)
    }


}
