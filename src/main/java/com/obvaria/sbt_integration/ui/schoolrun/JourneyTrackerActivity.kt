/*
 * Shows a map that tracks school-run cars. An API call loads an InfoTracking snapshot; from it the
 * screen fills a horizontal list of children, draws the stop markers and opens a socket that joins
 * one room per driver. Position events from that socket move the car markers. The device location
 * is requested, through a Dexter permission prompt when needed, and only re-centres the map once.
 * Cards for a stop or a car are inflated once and then added to or removed from the root layout;
 * car markers are found among the overlays by the id driver id plus "car".
 */
package com.obvaria.sbt_integration.ui.schoolrun

import android.Manifest
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.transition.Slide
import android.transition.TransitionManager
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.animation.LinearInterpolator
import android.graphics.drawable.Drawable
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.obvaria.sbt_integration.BuildConfig
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.schoolrun.model.ChildRun
import com.obvaria.sbt_integration.ui.schoolrun.model.DriverInfo
import com.obvaria.sbt_integration.ui.schoolrun.model.InfoTracking
import com.obvaria.sbt_integration.utils.UserTypes
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.mSocketPosition
import com.obvaria.sbt_integration.utils.userLogged
import com.karumi.dexter.Dexter
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.single.PermissionListener
import com.muddzdev.styleabletoastlibrary.StyleableToast

import es.alesagal.recycleradapter.RecyclerAdapter

import io.socket.client.IO
import io.socket.emitter.Emitter

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.HashMap
import java.util.concurrent.TimeUnit

import javax.net.ssl.HostnameVerifier
import javax.net.ssl.TrustManager

import kotlinx.android.synthetic.main.activity_journey_tracker.*

import okhttp3.OkHttpClient

import org.json.JSONObject
import org.osmdroid.config.Configuration
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.overlay.Marker

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class JourneyTrackerActivity : AppCompatActivity() {

    /**
     * Set by getInfTracking; onClickToAnnotation, getInfTracking and onDestroy check isInitialized
     * first, while moveToCar and prepareSocket assume it is already set.
     */
    lateinit var infoTracking: InfoTracking
    private lateinit var mAdapter: RecyclerAdapter<ViewHolderImpl>
    private lateinit var viewCardStop: View
    private lateinit var viewCardCar: View
    private val EVENT_JOIN = "join"
    private val EVENT_POSITION = "position"
    private val EVENT_LEAVE = "leave"
    /**
     * simpleDB parses server timestamps and simpleHour turns them into time-of-day text;
     * simpleDBdate and simplePretty convert passenger end dates from year-first to day-first
     * order.
     */
    private val simpleDB = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
    private val simpleDBdate = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    private val simplePretty = SimpleDateFormat("dd/MM/yyyy")
    private val simpleHour = SimpleDateFormat("HH:mm:ss")
    /**
     * Keyed by driver id and read by setupCardCar; a driver with no entry passes null to the
     * battery format.
     */
    var batteryMap: HashMap<Int, Int> = HashMap()
    private var currentLocation: Location? = null
    /**
     * Position in infoTracking.drivers that the next fabCar press starts searching from; it wraps
     * to 0 at the list size.
     */
    private var indexCarViewed = 0
    var locManager: LocationManager? =null
    private var previousLocation: GeoPoint? = null
    var firstZoom: Boolean = false


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_journey_tracker)

        // The children list is hidden for every user whose permission differs from UserTypes.USER.
        if (userLogged?.permission != UserTypes.USER.type) {
            findViewById<ConstraintLayout>(R.id.clChilds).visibility = View.GONE
        }



        locManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager

        // osmdroid sends this value as the HTTP user agent when it downloads map tiles.
        Configuration.getInstance().userAgentValue = "com.obvaria.sbt_integration.brighton"

        mapView.isClickable = true
        mapView.setBuiltInZoomControls(false)
        mapView.setMultiTouchControls(true)

        // Inflated with attachToRoot false so that showCardStop and closeCardStop can add and
        // remove the same instance over and over.
        viewCardStop = LayoutInflater.from(this).inflate(
                R.layout.card_stop_info,
                constraintLayoutHome,
                false
        )

        viewCardCar = LayoutInflater.from(this).inflate(
                R.layout.card_car_info,
                constraintLayoutHome,
                false
        )

        // With a minimum time and distance of 0, the first network fix arrives as soon as
        // possible; locationListener then unregisters itself, so this gives a single re-centre.
        if (ContextCompat.checkSelfPermission(this, ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED){
            locManager?.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0f, locationListener);
        }else{
            // Without a location the map falls back to the first school of the logged user; this
            // needs userLogged and schools to be non-null and to hold at least one entry, or the
            // !! or [0] throws.
            Dexter.withActivity(this).withPermission(Manifest.permission.ACCESS_FINE_LOCATION).withListener(object: PermissionListener{
                override fun onPermissionDenied(response: PermissionDeniedResponse?) {
                    mapView.controller.setZoom(15.0)
                    mapView.controller.animateTo(
                            GeoPoint(
                                    userLogged?.schools!![0].latitude,
                                    userLogged?.schools!![0].longitude
                            )
                    )
                }

                override fun onPermissionGranted(response: PermissionGrantedResponse?) {
                    // Permission is checked again before requestLocationUpdates, which needs the
                    // permission to be granted at call time.
                    if (ContextCompat.checkSelfPermission(this@JourneyTrackerActivity, ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED){
                        locManager?.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0f, locationListener);
                    }else{
                        mapView.controller.setZoom(15.0)
                        mapView.controller.animateTo(
                                GeoPoint(
                                        userLogged?.schools!![0].latitude,
                                        userLogged?.schools!![0].longitude
                                )
                        )
                    }
                }

                override fun onPermissionRationaleShouldBeShown(
                    permission: PermissionRequest?,
                    token: PermissionToken?
                ) {
                    // Skips any rationale UI and lets the system permission dialog show directly.
                    token?.continuePermissionRequest()
                }
            }).check()
        }

        // The layout manager is set before getInfTracking sets the adapter, and the click
        // listeners are set last.
        setupRecycler()
        getInfTracking()
        clicks()
    }

    private fun clicks() {
        imgClose.setOnClickListener {
            finish()
        }


        // Asks again for one location fix to re-centre on the user; unlike onCreate, a denial here
        // leaves the map where it is.
        fabLocation.setOnClickListener {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED){

                locManager?.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0f, locationListener);

            }else{
                Dexter.withActivity(this).withPermission(Manifest.permission.ACCESS_FINE_LOCATION).withListener(object : PermissionListener{
                    override fun onPermissionDenied(response: PermissionDeniedResponse?) {
                    }

                    override fun onPermissionGranted(response: PermissionGrantedResponse?) {
                        if (ContextCompat.checkSelfPermission(this@JourneyTrackerActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED){
                            locManager?.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0f, locationListener);
                        }
                    }

                    override fun onPermissionRationaleShouldBeShown(
                        permission: PermissionRequest?,
                        token: PermissionToken?
                    ) {
                        token?.continuePermissionRequest()
                    }
                }).check()
            }
        }

        // Each press moves to the next driver whose car marker has a real position.
        fabCar.setOnClickListener {
            onClickToAnnotation()
        }
    }



    /**
     * Coordinates of exactly 0,0 hide the driver's car; any other pair shows it and slides it to
     * the new point. Every overlay whose id matches is updated.
     */
    fun moveCarToPosition(idDriver: Int, latitude: Double, longitude: Double) {
        // The cast expects only Markers in the overlays, and this class adds nothing else; another
        // overlay type would make the cast throw.
        mapView.overlays.forEach {
            it as Marker
            if (it.id == "$idDriver" + "car") {
                if (latitude == 0.0 && longitude == 0.0) {
                    it.setVisible(false)
                } else {
                    it.setVisible(true)
                    val end = GeoPoint(latitude, longitude)
                    animateMarker(it, end)
                }
            }
        }
    }

     /**
      * The start point goes through the projection to pixels and back, so the animation starts
      * from the point as the current map projection places it. AnimateMarkerRunnable is posted
      * with a 500 ms linear duration on a Handler bound to the calling thread's looper.
      */
     private fun animateMarker(marker: Marker, toPosition: GeoPoint) {
        val handler =  Handler()
        val start = SystemClock.uptimeMillis()
       val proj = mapView.projection
        val startPoint = proj.toPixels(marker.position, null)
       val startGeoPoint = proj.fromPixels(startPoint.x, startPoint.y)
        val duration: Long = 500
        val interpolator = LinearInterpolator()
       handler.post(
                AnimateMarkerRunnable(
                        start,
                        interpolator,
                        duration,
                        toPosition,
                        startGeoPoint,
                        marker,
                        handler,
                        this
                )
        )
    }

    /**
     * Searches at most one full lap of drivers, starting at indexCarViewed, for the first placed
     * car and zooms to it. For example, with 3 drivers, index 1 and only driver 2 placed: driver 1
     * is skipped (index 2), driver 2 is zoomed (index wraps to 0) and the loop breaks. If no car
     * is placed, the index goes round back to indexTemp and nothing moves.
     */
    private fun onClickToAnnotation() {
        // we check if there is no more cars and we move the index back to 0
        if (!::infoTracking.isInitialized) return
        val indexTemp = indexCarViewed

        if (infoTracking.drivers.isNotEmpty()) {
            do {
                if (isCarInMap("${infoTracking.drivers[indexCarViewed].idDriver}car")) {
                    zoomToCar("${infoTracking.drivers[indexCarViewed].idDriver}car")
                    indexCarViewed++
                    if (indexCarViewed == infoTracking.drivers.size) {
                        indexCarViewed = 0
                    }
                    break
                } else {
                    indexCarViewed++
                    if (indexCarViewed == infoTracking.drivers.size) {
                        indexCarViewed = 0
                    }
                }
            } while (indexCarViewed != indexTemp)
        }
    }
    /**
     * True only when a marker with this id exists and its position is not exactly 0,0, the value
     * that moveCarToPosition treats as no position.
     */
    private fun isCarInMap(idDriver: String): Boolean {
        var isCarInMap = false
        mapView.overlays.forEach {
            it as Marker
            if (it.id == idDriver) {
                if (!(it.position.latitude == 0.0 && it.position.longitude == 0.0)) {
                    isCarInMap = true
                }
            }
        }
        return isCarInMap
    }

    /**
     * Sets zoom 15 and pans to each overlay whose id matches; the ids built in prepareSocket are
     * unique only if driver ids are.
     */
    private fun zoomToCar(idDriver: String) {
        mapView.overlays.forEach {
            it as Marker
            if (it.id == idDriver) {
                mapView.controller.setZoom(15.0)
                mapView.controller.animateTo(
                        GeoPoint(
                                it.position.latitude,
                                it.position.longitude
                        )
                )
            }
        }


    }


    /**
     * The first successful response also calls prepareSocket, because the socket and the car
     * markers depend on the driver list. Later responses only redraw the children and the stops.
     * Responses that arrive after the activity is destroyed are ignored. A successful response
     * with a null body throws at !!.
     */
    fun getInfTracking() {
        progressBar.visibility = View.VISIBLE

        buildApiClient(this)
            ?.getInfTracking()
            ?.enqueue(object : Callback<InfoTracking> {
                override fun onResponse(
                        call: Call<InfoTracking>,
                        response: Response<InfoTracking>
                ) {
                    if (response.isSuccessful && !isDestroyed) {
                        if (::infoTracking.isInitialized) {
                            infoTracking = response.body()!!
                            drawChilds()
                            drawStops()
                        } else {
                            infoTracking = response.body()!!
                            drawChilds()
                            prepareSocket()
                            drawStops()
                        }
                    }
                    // Hidden after every response, whether or not it succeeded.
                    progressBar.visibility = View.GONE
                }

                override fun onFailure(call: Call<InfoTracking>, t: Throwable) {
                    progressBar.visibility = View.GONE
                    // Network failures only show a toast, and infoTracking stays as it was.
                    StyleableToast.Builder(this@JourneyTrackerActivity)
                        .text(getString(R.string.connect_error))
                        .textColor(Color.WHITE)
                        .backgroundColor(resources.getColor(R.color.Pink))
                        .show()
                }
            })
    }

    /*===========================================================
                            ALUMNOS
    ============================================================= */

    private fun setupRecycler() {
        // A horizontal list, not reversed.
        val layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        val recyclerView = recyPassengers
        recyclerView.layoutManager = layoutManager
    }

    /**
     * Caches the name and photo views of one child row.
     */
    class ViewHolderImpl(val view: View) : RecyclerView.ViewHolder(view) {
        val lblName: TextView = view.findViewById(R.id.lblNameChildSbt)
        val imgSon: ImageView = view.findViewById(R.id.imgSon)

    }

    /**
     * A new adapter is built on each call and replaces the previous one, so a reload shows only
     * the latest children.
     */
    private fun drawChilds() {
        val newsList: ArrayList<ChildRun> = infoTracking.childs
        mAdapter = ChildsAdapter(this, newsList, ViewHolderImpl::class.java)
        val recyclerView = recyPassengers
        recyclerView.adapter = mAdapter
    }

    /**
     * Pans, without changing zoom, to the car of the first driver who has a passenger with this
     * name and whose marker has a position. return@loop leaves all the nested forEach loops at
     * once. If that driver's car has no position, the search goes on to later drivers.
     */
    fun moveToCar(name: String) {
        run loop@ {
            infoTracking.drivers.forEach { driver ->
                driver.passengers.forEach { passenger ->
                    if (passenger.name == name) {
                       mapView.overlays.forEach {
                            it as Marker
                            if (it.id == driver.idDriver.toString() + "car") {
                                if (!(it.position.latitude == 0.0 && it.position.longitude == 0.0)) {
                                    mapView.controller.animateTo(
                                            GeoPoint(
                                                    it.position.latitude,
                                                    it.position.longitude
                                            )
                                    )
                                    return@loop
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /*===========================================================
                            PUNTOS DE PARADA
    ============================================================= */
    private fun drawStops() {
        // The icon is chosen in this order: idStop -1 is the route start, then the name "childUp"
        // or "childDown" marks a pick-up or drop-off, and any other stop gets the school icon.
        infoTracking.lastsStops.forEach {
            val marker = Marker(mapView)
            val geoPoint = GeoPoint(it.latitude, it.longitude)
            marker.position = geoPoint

            if (it.idStop == -1) {
                marker.icon = this.getDrawable(R.drawable.ic_start)
            } else {
                if (it.name == "childUp") {
                    marker.icon = this.getDrawable(R.drawable.ic_srt_up)
                } else {
                    if (it.name == "childDown") {
                        marker.icon = this.getDrawable(R.drawable.ic_srt_down)
                    } else {
                        marker.icon = this.getDrawable(R.drawable.ic_srt_school)
                    }
                }
            }

            // The lambda parameters shadow the outer marker and mapView, while it still refers to
            // the stop being drawn.
            marker.setOnMarkerClickListener { marker, mapView ->
                if (viewCardStop.isAttachedToWindow) {
                    closeCardStop(viewCardStop)
                }

                // An empty date means no hour is shown; any other value must match simpleDB, or
                // parse throws.
                if (it.date != "") {
                    setupCardStop(
                            marker.icon,
                            it.idStop,
                            it.name,
                            simpleHour.format(simpleDB.parse(it.date))
                    )
                } else {
                    setupCardStop(
                            marker.icon,
                            it.idStop,
                            it.name,
                            ""
                    )
                }
                mapView.controller.setZoom(15.0)
                mapView.controller.animateTo(
                        GeoPoint(
                                marker.position.latitude,
                                marker.position.longitude
                        )
                )
                showCardStop(viewCardStop)
                true
            }
            mapView.overlays.add(marker)
        }
    }

    /**
     * Linear search over the children; returns an empty string when no child has this id.
     */
    private fun getChildById(idChild: Int): String {
        infoTracking.childs.forEach {
            if (it.idChild == idChild) {
                return it.name
            }
        }
        return ""
    }


    /**
     * Fills the shared stop card and hides its address field. For pick-up and drop-off stops,
     * idStop holds a child id, so the title becomes that child's name; the route start gets the
     * start string instead of its name.
     */
    private fun setupCardStop(drawableStop: Drawable, idStop: Int, name: String, hour: String) {
        val imgStop = viewCardStop.findViewById<ImageView>(R.id.imgStop)
        val lblTitle = viewCardStop.findViewById<TextView>(com.obvaria.sbt_integration.brighton.R.id.lblTitle)
        val lblHour = viewCardStop.findViewById<TextView>(com.obvaria.sbt_integration.brighton.R.id.lblHour)
        val imgClose = viewCardStop.findViewById<ImageView>(com.obvaria.sbt_integration.brighton.R.id.imgClose)
        viewCardStop.findViewById<TextView>(R.id.lblAddress).visibility = View.GONE

        imgClose.setOnClickListener {
            closeCardStop(viewCardStop)
        }
        imgStop.setImageDrawable(drawableStop)
        lblTitle.text = name
        lblHour.text = hour

        if(idStop == -1){
            lblTitle.text =  getString(R.string.start)
        } else if(name == "childUp" || name == "childDown"){
            lblTitle.text = getChildById(idStop)
        }

    }

    /**
     * Fills the shared car card with the driver name, the battery value from batteryMap and the
     * route start time when one is set. It also builds one line per passenger from the name_until
     * format.
     */
    private fun setupCardCar(drawableStop: Drawable, driver: DriverInfo) {

        val imgStop = viewCardCar.findViewById<ImageView>(R.id.imgStop)
        val lblTitle = viewCardCar.findViewById<TextView>(com.obvaria.sbt_integration.brighton.R.id.lblTitle)
        val lblHour = viewCardCar.findViewById<TextView>(com.obvaria.sbt_integration.brighton.R.id.lblHour)
        val lblTravelUntil = viewCardCar.findViewById<TextView>(R.id.lblTravelUntil)
        val lblPassengers = viewCardCar.findViewById<TextView>(R.id.lblPassengers)

        val imgClose = viewCardCar.findViewById<ImageView>(com.obvaria.sbt_integration.brighton.R.id.imgClose)

        imgClose.setOnClickListener {
            closeCardStop(viewCardCar)
        }
        imgStop.setImageDrawable(drawableStop)
        lblTitle.text = driver.nameDriver
        lblHour.text = String.format(getString(R.string.battery), batteryMap[driver.idDriver])

        if(driver.startTimeRoute != ""){
            lblTravelUntil.text =  String.format(getString(R.string.start_time), simpleHour.format(simpleDB.parse(driver.startTimeRoute)))
        }else{
            lblTravelUntil.text = ""
        }


        var passengersList = ""

        driver.passengers.forEach {
            // "0000-00-00" means no end date, which is shown as end of course; any other value is
            // converted from yyyy-MM-dd to dd/MM/yyyy.
            if(it.dateEnd == "0000-00-00"){
                passengersList += String.format(getString(R.string.name_until), it.name, getString(R.string.end_of_course_low) )
            } else{
                passengersList += String.format(getString(R.string.name_until), it.name, simplePretty.format(simpleDBdate.parse(it.dateEnd)) )
            }
        }

        lblPassengers.text = passengersList
        lblPassengers.visibility = View.INVISIBLE



    }




    /**
     * beginDelayedTransition must run before the changes so that adding the card and hiding both
     * buttons animate as a slide from the bottom.
     */
    private fun showCardStop(viewToShow: View) {
        TransitionManager.beginDelayedTransition(
                constraintLayoutHome,
                Slide(Gravity.BOTTOM)
        )
        fabLocation.visibility = View.GONE
        fabCar.visibility = View.GONE
        constraintLayoutHome.addView(
                viewToShow
        )
    }

    /**
     * Mirrors showCardStop: it brings the buttons back and removes the card with the same slide.
     */
    private fun closeCardStop(viewToShow: View) {
        TransitionManager.beginDelayedTransition(
                constraintLayoutHome,
                Slide(Gravity.BOTTOM)
        )
        fabLocation.visibility = View.VISIBLE
        fabCar.visibility = View.VISIBLE
        constraintLayoutHome.removeView(
                viewToShow
        )
    }

    /*====================================================================================
                                  CAM BREAK (Position Car)
=======================================================================================*/
    private val onNewPosition = Emitter.Listener {
        // we use this to get the emits from the server
        this@JourneyTrackerActivity.runOnUiThread(
                NewPositionRunnable(
                        it,
                        this@JourneyTrackerActivity
                )
        )
    }

    /**
     * Stores the socket in the shared mSocketPosition. OkHttp with a one-minute read timeout
     * serves as both the polling and the websocket factory, and forceNew keeps a new socket.io
     * connection from reusing a cached one. One hidden car marker is added per driver, a join is
     * emitted with that driver's id as the room, and the position listener is registered last.
     */
    private fun prepareSocket() {


        val okHttpClient = OkHttpClient.Builder()
                .readTimeout(1, TimeUnit.MINUTES)
                .build()
        val opts = IO.Options()
        opts.callFactory = okHttpClient
        opts.webSocketFactory = okHttpClient
        opts.forceNew = true

        mSocketPosition = IO.socket(BuildConfig.SOCKET_TRACKER_URL, opts)
        mSocketPosition?.connect()

        // On reconnect the whole setup is rebuilt on the UI thread: listeners and connection are
        // dropped, every overlay (stops and cars) is cleared, then a new socket and fresh markers
        // are created.
        mSocketPosition?.on("reconnect") {
            runOnUiThread {
                // off() with no arguments removes every listener, including this one, so the
                // recursive prepareSocket registers a single fresh set.
                mSocketPosition?.off()
                mSocketPosition?.disconnect()
                mapView.overlays.clear()
                mapView.invalidate()
                prepareSocket()
                drawStops()
            }
        }


        infoTracking.drivers.forEach {
            val marker = Marker(mapView)
            marker.id = it?.idDriver.toString() + "car"
            marker.icon = this.getDrawable(R.drawable.ic_car_tracking)
            // A car stays hidden until moveCarToPosition receives a non-zero position for it.
            marker.setVisible(false)

            marker.setOnMarkerClickListener { marker, mapView ->
                if (viewCardCar.isAttachedToWindow) closeCardStop(viewCardCar)
                // getDrawable may return null, in which case the card keeps its previous content
                // but is still shown.
                getDrawable(R.drawable.ic_fabcar)?.let { drawable -> setupCardCar(drawable, it) }
                showCardStop(viewCardCar)
                true
            }

            this@JourneyTrackerActivity.mapView.overlays.add(marker)
            mSocketPosition?.emit(
                    EVENT_JOIN, JSONObject().put(
                    "room",
                    it?.idDriver
            )
            )
        }

        mSocketPosition?.on(EVENT_POSITION, onNewPosition)
    }


    //====================LIFE CYCLE=======================

    override fun onBackPressed() {
        // Back first closes whichever card is open, the stop card before the car card, and only
        // then leaves the screen.
        when {
            viewCardStop.isAttachedToWindow -> closeCardStop(viewCardStop)
            viewCardCar.isAttachedToWindow -> closeCardStop(viewCardCar)


            else -> super.onBackPressed()
        }
    }

    /**
     * Location updates are removed first. The socket is only released when a snapshot was loaded
     * and a socket exists: the position listener is removed, a leave is emitted for each driver
     * room, then the socket disconnects.
     */
    override fun onDestroy() {
        super.onDestroy()
        locManager?.removeUpdates(locationListener)
        if (::infoTracking.isInitialized && mSocketPosition != null) {
            mSocketPosition?.off(EVENT_POSITION, onNewPosition)
            infoTracking.drivers.forEach {
                mSocketPosition?.emit(EVENT_LEAVE, JSONObject().put("room", it?.idDriver))
            }

            mSocketPosition?.disconnect()
        }
    }

    /**
     * Applies a single fix: it unregisters itself on the first location, then zooms to 15 and pans
     * to that location. The provider callbacks only hide the progress bar.
     */
    val locationListener : LocationListener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            // Unregistering before moving the map stops later fixes from pulling the view away
            // from where the user has panned.
            locManager?.removeUpdates(this)
            currentLocation = location

            mapView.controller.setZoom(15.0)
            mapView.controller.animateTo(
                GeoPoint(currentLocation!!.latitude, currentLocation!!.longitude))
        }

        override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {
            findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
        }

        override fun onProviderEnabled(provider: String) {
            findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
        }

        override fun onProviderDisabled(provider: String) {
            findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
        }
    }

    val myHostnameVerifier: HostnameVerifier = HostnameVerifier { hostname, session -> true }

    val trustAllCerts: Array<TrustManager> = arrayOf(TrustAllCertsManager())
}
