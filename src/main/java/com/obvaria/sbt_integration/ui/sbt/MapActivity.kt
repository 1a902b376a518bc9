/*
 * Loads the user's tracker data once when the screen is created, draws the cards and map markers
 * from that data, and then keeps the bus markers moving with a live socket. onCreate applies the
 * accessibility preferences, hides the child actions for a vtc_user, prepares the map and the
 * lists, attaches the listeners and only then calls getChildrenSbt. A successful reply stores
 * infoSbt, runs drawCards and drawMap, and starts the socket if none exists. infoSbt is the state
 * that the card, map, socket and click code all read. onDestroy undoes the socket work in reverse
 * order: it leaves the rooms, removes the listeners, disconnects, and clears the shared reference.
 */
package com.obvaria.sbt_integration.ui.sbt

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.obvaria.sbt_integration.BuildConfig
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.LoginActivity
import com.obvaria.sbt_integration.ui.sbt.adapter.BusSbtAdapter
import com.obvaria.sbt_integration.ui.sbt.adapter.ChildSbtAdapter
import com.obvaria.sbt_integration.ui.sbt.adapter.StopsAdapter
import com.obvaria.sbt_integration.ui.sbt.adapter.StudentSbtAdapter
import com.obvaria.sbt_integration.ui.sbt.model.Bus
import com.obvaria.sbt_integration.ui.sbt.model.ChildSbt
import com.obvaria.sbt_integration.ui.sbt.model.InfoSbt
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.logOut
import com.obvaria.sbt_integration.utils.showFailToast
import com.obvaria.sbt_integration.utils.socketPosition
import com.obvaria.sbt_integration.utils.textToVoice
import com.obvaria.sbt_integration.utils.userLogged

import io.socket.client.IO
import io.socket.emitter.Emitter

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

import org.json.JSONObject
import org.osmdroid.config.Configuration
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The school-bus tracker. The map shows the buses, their routes' stops and the children's free
 * points; below it are the children's cards, or the buses' cards for a user with no children. A
 * card opens the child's status and, when the child has a bus, its route with the child's stop
 * ticked, or the bus's students. Bus positions arrive live on socketPosition, which
 * ArrivingDropActivity also uses to signal a child arriving late. The alert zones, the scheduled
 * absences, arriving late and drop-offs, and for a vtc_user, who has no Home, the vehicle booking
 * are reached from here.
 */
class MapActivity : AppCompatActivity() {
    /**
     * Null until onCreate assigns it, so the accessibility checks read it with !! and must come
     * after that assignment.
     */
    var prefs: SharedPreferences? = null
    /**
     * Opened with mode 0 (private); onCreate reads only the contrast and title-voice flags from
     * it.
     */
    val PREFS_FILENAME = "SHARED_PREFERENCES"
    /**
     * Null until the first successful reply. drawCards, drawMap, showChild and prepareSocket
     * dereference it with !!, so they may run only after that reply; children() and onDestroy
     * accept null.
     */
    var infoSbt: InfoSbt? = null

    /**
     * Join and leave messages carry {"room": idBus}; a position message carries idBus, latitude
     * and longitude.
     */
    private val EVENT_JOIN = "join"
    private val EVENT_LEAVE = "leave"
    private val EVENT_POSITION = "position"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_map)
        prefs = getSharedPreferences(PREFS_FILENAME, 0)
        // High contrast recolours both the header and the status bar, so they stay the same
        // colour.
        if (prefs!!.getBoolean("ACCESSIBILITY_CHANGE_CONTRAST", false)) {
            findViewById<ConstraintLayout>(R.id.headerMap).setBackgroundColor(getColor(R.color.sbtContrast))
            window.statusBarColor = getColor(R.color.sbtContrast)
        }
        // Reads the app name aloud when the title-voice option is on.
        if (prefs!!.getBoolean("ACCESSIBILITY_SCREEN_TITTLE_VOICE", false)) {
            textToVoice(this, getString(R.string.app_name))
        }
        // A vtc_user books vehicles; the children's actions are for the other users.
        if (userLogged?.permission == "vtc_user") {
            findViewById<TextView>(R.id.lblBookVehicle).visibility = View.VISIBLE
            findViewById<TextView>(R.id.lblAlertZones).visibility = View.GONE
            findViewById<TextView>(R.id.lblAbsences).visibility = View.GONE
            findViewById<TextView>(R.id.lblArrivingDrop).visibility = View.GONE
        }
        // The map is configured and centred before the fetch, so it is usable while the data
        // loads.
        setupMap()
        // Child and bus cards scroll horizontally; the info card's stops and students scroll
        // vertically.
        findViewById<RecyclerView>(R.id.recyChilds).layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        findViewById<RecyclerView>(R.id.recyBuses).layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        findViewById<RecyclerView>(R.id.recyStops).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recyStudents).layoutManager = LinearLayoutManager(this)
        // Listeners are attached before the fetch, so the labels work at once; the screens that
        // receive children get an empty list until the reply arrives.
        clicks()
        getChildrenSbt()
    }

    private fun setupMap() {
        // osmdroid sends this value as the user agent of its tile requests, so it is set before
        // the map loads any tiles.
        Configuration.getInstance().userAgentValue = "com.obvaria.sbt_integration.brighton"
        val mapView = findViewById<MapView>(R.id.mapView)
        mapView.setMultiTouchControls(true)
        mapView.setBuiltInZoomControls(false)
        // Zoom 13 is the opening level; showChild and showBus only pan with animateTo and never
        // change it.
        mapView.controller.setZoom(13.0)
        // The map opens on the school until a bus is chosen.
        userLogged?.schools?.firstOrNull()?.let {
            mapView.controller.setCenter(GeoPoint(it.latitude, it.longitude))
        }
    }

    private fun clicks() {
        findViewById<ImageView>(R.id.imgClose).setOnClickListener { finish() }
        // This only hides the card; its adapters stay set until the next showChild or showBus
        // replaces them.
        findViewById<ImageView>(R.id.imgCloseCard).setOnClickListener {
            findViewById<LinearLayout>(R.id.cardInfo).visibility = View.GONE
        }
        // RESULT_OK tells HomeActivity, which started this screen for a result, to close as well.
        findViewById<TextView>(R.id.lblLogout).setOnClickListener {
            logOut(this)
            setResult(Activity.RESULT_OK)
            val intent = Intent(this, LoginActivity::class.java)
            // CLEAR_TASK with NEW_TASK empties the whole task, so Back cannot return here after
            // logging out.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
            finish()
        }
        findViewById<TextView>(R.id.lblAlertZones).setOnClickListener {
            val intent = Intent(this, AlertZoneActivity::class.java)
            // children() is read at tap time, so a tap made before the reply sends an empty list.
            intent.putExtra("childs", children())
            startActivity(intent)
        }
        findViewById<TextView>(R.id.lblAbsences).setOnClickListener {
            startActivity(Intent(this, AbsencesListAndRemoveActivity::class.java))
        }
        findViewById<TextView>(R.id.lblArrivingDrop).setOnClickListener {
            val intent = Intent(this, ArrivingDropActivity::class.java)
            intent.putExtra("childs", children())
            startActivity(intent)
        }
        findViewById<TextView>(R.id.lblBookVehicle).setOnClickListener {
            startActivity(Intent(this, BookVehicleVtcActivity::class.java))
        }
    }

    /**
     * The children as the screens started from here read them: an ArrayList under "childs", empty
     * until the tracker data has arrived.
     */
    private fun children(): ArrayList<ChildSbt> = infoSbt?.students ?: arrayListOf()

    fun getChildrenSbt() {
        // Both callbacks hide the spinner again; a non-success reply hides it without changing
        // anything else.
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        // When buildApiClient returns null, no request is sent and neither callback runs.
        buildApiClient(this)?.getChildrenSbt()?.enqueue(object : Callback<InfoSbt> {
            override fun onResponse(call: Call<InfoSbt>, response: Response<InfoSbt>) {
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                if (response.isSuccessful) {
                    // A successful reply with a null body throws here.
                    infoSbt = response.body()!!
                    drawCards()
                    drawMap()
                    // socketPosition is shared outside this screen. A second successful reply
                    // redraws but keeps the existing socket and rooms. The isDestroyed check stops
                    // a late reply from opening a connection after onDestroy has cleared the
                    // socket.
                    if (socketPosition == null && !isDestroyed) prepareSocket()
                }
            }

            override fun onFailure(call: Call<InfoSbt>, t: Throwable) {
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                // On a transport failure infoSbt keeps its previous value.
                showFailToast(this@MapActivity, getString(R.string.connect_error))
            }
        })
    }

    /**
     * The children's cards, or the buses' cards when the user follows no child.
     */
    private fun drawCards() {
        // Callers run this only after infoSbt is set.
        val info = infoSbt!!
        val recyChilds = findViewById<RecyclerView>(R.id.recyChilds)
        val recyBuses = findViewById<RecyclerView>(R.id.recyBuses)
        // Example: 2 students and 3 buses show only the 2 child cards; 0 students and 3 buses show
        // the bus cards; 0 of both show the empty label alone.
        if (info.students.isNotEmpty()) {
            val adapter = ChildSbtAdapter(info.students, this)
            adapter.setClickListener(object : ChildSbtAdapter.ClickListener {
                override fun onChildClick(v: View, position: Int, child: ChildSbt) {
                    showChild(child)
                }
            })
            recyChilds.adapter = adapter
            recyChilds.visibility = View.VISIBLE
            recyBuses.visibility = View.GONE
        } else {
            val adapter = BusSbtAdapter(info.buses, this)
            adapter.setClickListener(object : BusSbtAdapter.ClickListener {
                override fun onBusClick(v: View, position: Int, bus: Bus) {
                    showBus(bus)
                }
            })
            recyBuses.adapter = adapter
            // The bus list is hidden when empty so that the empty label below stands alone.
            recyBuses.visibility = if (info.buses.isEmpty()) View.GONE else View.VISIBLE
            recyChilds.visibility = View.GONE
        }
        findViewById<TextView>(R.id.lblEmptySbt).visibility =
            if (info.students.isEmpty() && info.buses.isEmpty()) View.VISIBLE else View.GONE
    }

    /**
     * A marker for each bus (id "<idBus>bus", moved by the position events), each stop of its
     * route, and each free point logged for a child.
     */
    private fun drawMap() {
        val mapView = findViewById<MapView>(R.id.mapView)
        // Clearing first means a redraw after a second reply does not duplicate markers.
        mapView.overlays.clear()
        // Each route's stops are added before its bus, so osmdroid, which draws overlays in list
        // order, paints the bus over its stops.
        for (bus in infoSbt!!.buses) {
            for (stop in bus.route.stops) {
                val marker = Marker(mapView)
                marker.position = GeoPoint(stop.latitude, stop.longitude)
                marker.title = stop.name
                marker.snippet = stop.timeExpected
                marker.icon = getDrawable(R.drawable.ic_stop_1)
                mapView.overlays.add(marker)
            }
            val marker = Marker(mapView)
            // Example: idBus 7 gives the id "7bus", which moveBus matches when a position arrives.
            marker.id = bus.idBus.toString() + "bus"
            marker.position = GeoPoint(bus.latitude, bus.longitude)
            marker.title = bus.name
            marker.icon = getDrawable(R.drawable.ic_car_tracking)
            // Tapping a bus marker opens that bus's card; returning true reports the tap as
            // handled.
            marker.setOnMarkerClickListener { _, _ ->
                showBus(bus)
                true
            }
            mapView.overlays.add(marker)
        }
        // Free-point markers are static: no socket event moves them.
        for (point in infoSbt!!.logFreePoint) {
            val marker = Marker(mapView)
            marker.position = GeoPoint(point.latitude, point.longitude)
            marker.title = point.studentName + " " + point.studentSurname
            marker.snippet = point.routeName + " " + point.date
            marker.icon = getDrawable(R.drawable.ic_child_tracking)
            mapView.overlays.add(marker)
        }
        // Forces a redraw so the new overlays appear at once.
        mapView.invalidate()
    }

    /**
     * The child's status and, when a bus carries the child, the bus's route with the child's stop
     * ticked (the pick-up stop inbound, the drop-off stop outbound).
     */
    fun showChild(child: ChildSbt) {
        findViewById<TextView>(R.id.lblCardTitle).text = child.name + " " + child.surnames
        // "transit" and "in_transit" share one label; any unknown status is shown as the raw
        // server text.
        findViewById<TextView>(R.id.lblCardStatus).text = when (child.status) {
            "transit", "in_transit" -> getString(R.string.bus_status_transit)
            "school" -> getString(R.string.bus_status_school)
            "home" -> getString(R.string.bus_status_home)
            "event" -> getString(R.string.bus_status_event)
            "trip" -> getString(R.string.bus_status_trip)
            "fixture" -> getString(R.string.bus_status_fixture)
            else -> child.status
        }
        val recyStops = findViewById<RecyclerView>(R.id.recyStops)
        // If several buses list the child, only the first is used.
        val bus = infoSbt!!.buses.firstOrNull { bus -> bus.students.any { it.idStudent == child.idStudent } }
        if (bus != null) {
            // This cannot fail, because the bus was chosen by the same test; it is the bus's own
            // record of the child, which StopsAdapter needs.
            val childBus = bus.students.first { it.idStudent == child.idStudent }
            recyStops.adapter = StopsAdapter(bus.route.stops, childBus, bus.route.type, this)
            recyStops.visibility = View.VISIBLE
            findViewById<MapView>(R.id.mapView).controller.animateTo(GeoPoint(bus.latitude, bus.longitude))
        } else {
            recyStops.visibility = View.GONE
        }
        // The card shows either stops or students, never both, so the students list from an
        // earlier showBus is hidden.
        findViewById<RecyclerView>(R.id.recyStudents).visibility = View.GONE
        findViewById<LinearLayout>(R.id.cardInfo).visibility = View.VISIBLE
    }

    /**
     * The bus, its route and the students that it carries.
     */
    fun showBus(bus: Bus) {
        findViewById<TextView>(R.id.lblCardTitle).text = bus.name + " - " + bus.route.name
        // For a bus, the status line shows the route's supervisor.
        findViewById<TextView>(R.id.lblCardStatus).text = bus.route.supervisor
        val recyStudents = findViewById<RecyclerView>(R.id.recyStudents)
        recyStudents.adapter = StudentSbtAdapter(bus.students, this)
        recyStudents.visibility = View.VISIBLE
        // Hides the stops from an earlier showChild, so only the students list shows.
        findViewById<RecyclerView>(R.id.recyStops).visibility = View.GONE
        findViewById<LinearLayout>(R.id.cardInfo).visibility = View.VISIBLE
        findViewById<MapView>(R.id.mapView).controller.animateTo(GeoPoint(bus.latitude, bus.longitude))
    }

    /*====================================================================================
                                  POSITION OF THE BUSES
    =======================================================================================*/
    private val onNewPosition = Emitter.Listener {
        // The socket calls this off the main thread. A payload that is not a JSONObject, or that
        // lacks one of the keys, throws here.
        val data = it[0] as JSONObject
        // The map may only be changed on the main thread, so the move is posted there.
        runOnUiThread { moveBus(data.getInt("idBus"), data.getDouble("latitude"), data.getDouble("longitude")) }
    }

    fun moveBus(idBus: Int, latitude: Double, longitude: Double) {
        val mapView = findViewById<MapView>(R.id.mapView)
        // A position for a bus with no marker on this map is ignored.
        mapView.overlays.filterIsInstance<Marker>().firstOrNull { it.id == idBus.toString() + "bus" }?.let {
            it.position = GeoPoint(latitude, longitude)
            mapView.invalidate()
        }
    }

    /**
     * Connects socketPosition and joins one room per bus, keyed by idBus, for its position events.
     */
    private fun prepareSocket() {
        // A one-minute read timeout lets the connection stay quiet between positions without being
        // dropped.
        val okHttpClient = OkHttpClient.Builder()
            .readTimeout(1, TimeUnit.MINUTES)
            .build()
        val opts = IO.Options()
        opts.callFactory = okHttpClient
        // Polling and the websocket share one OkHttp client, so both use the same timeout.
        opts.webSocketFactory = okHttpClient
        // forceNew builds a fresh manager instead of reusing one cached for the same URL.
        opts.forceNew = true
        socketPosition = IO.socket(BuildConfig.SOCKET_POSITION_URL, opts)
        socketPosition?.connect()
        // One join per bus; each room is named by the bus's idBus.
        infoSbt!!.buses.forEach {
            socketPosition?.emit(EVENT_JOIN, JSONObject().put("room", it.idBus))
        }
        socketPosition?.on(EVENT_POSITION, onNewPosition)
    }

    override fun onDestroy() {
        // Rooms are left before off() and disconnect(), while the socket can still send.
        socketPosition?.let { socket ->
            infoSbt?.buses?.forEach { socket.emit(EVENT_LEAVE, JSONObject().put("room", it.idBus)) }
            socket.off()
            socket.disconnect()
        }
        // Clearing the shared reference lets the next MapActivity create a socket, because
        // getChildrenSbt only connects when it is null.
        socketPosition = null
        super.onDestroy()
    }
}
