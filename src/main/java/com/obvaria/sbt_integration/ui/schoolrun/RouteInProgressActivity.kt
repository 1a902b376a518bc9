/*
 * Runs while a driver's route is in progress: it streams the driver's GPS position and battery
 * level over a shared socket, shows the route's passengers, and lets the driver end the route
 * through the API. onCreate reads the passenger list and the tracking and first-stop flags from
 * the intent, opens the socket, joins the user's room and builds a Google API client. Once that
 * client connects, onConnected registers fused location updates, and each new position passes
 * through onLocationChanged into position events. Pending passenger status changes are sent by a
 * one-second runnable, and onDestroy stops that loop, leaves the room and closes the socket.
 */
package com.obvaria.sbt_integration.ui.schoolrun

import android.annotation.SuppressLint
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.BatteryManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.obvaria.sbt_integration.BuildConfig
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.schoolrun.model.Passenger
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.mSocketPosition
import com.obvaria.sbt_integration.utils.userLogged
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.muddzdev.styleabletoastlibrary.StyleableToast

import es.alesagal.recycleradapter.RecyclerAdapter

import io.socket.client.IO

import java.util.Date
import java.util.concurrent.TimeUnit

import javax.net.ssl.HostnameVerifier
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager

import okhttp3.OkHttpClient
import okhttp3.ResponseBody

import org.json.JSONObject

import retrofit2.Callback
import retrofit2.Response

import java.security.cert.X509Certificate

class RouteInProgressActivity : AppCompatActivity(), GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * Holds the name label and photo of one passenger row; the non-null assertions throw as soon
     * as a row layout lacks either view.
     */
    class ViewHolderImpl(val view: View): RecyclerView.ViewHolder(view){
        val lblName = view.findViewById<TextView>(R.id.lblNameChildSbt)!!

        val imgSon = view.findViewById<ImageView>(R.id.imgSon)!!
    }

    private var googleApiClient: GoogleApiClient? = null

    private var fusedClient: FusedLocationProviderClient? = null

    private var locationCallback: LocationCallback? = null

    /**
     * Passengers read from the intent extra; this same list is handed to the adapter.
     */
    var passengers = arrayListOf<Passenger>()

    /**
     * Pending passenger status changes; the runnable scans it each second, and an entry leaves it
     * only after the server accepts its change.
     */
    var passengersToChange = arrayListOf<Passenger>()

    private lateinit var sensorManager: SensorManager


    /**
     * When true every new distinct position is emitted; when false only the first-stop position
     * is.
     */
    private var isTracking = false

    private lateinit var mAdapter: RecyclerAdapter<ViewHolderImpl>

    /**
     * Last distinct fix; it stays null until the first update, so finishRoute sends 0.0, 0.0 and
     * sendPassenger defers.
     */
    private var currentLocation: Location? = null

    private lateinit var locManager: LocationManager

    private lateinit var locationRequest: LocationRequest

    /**
     * The join and leave events carry the room, while position carries the driver id, coordinates,
     * needReload and battery.
     */
    private val EVENT_JOIN = "join"

    private val EVENT_LEAVE = "leave"

    val EVENT_POSITION = "position"

    /**
     * Defaults to true when the extra is absent; onLocationChanged clears it after sending one
     * position with needReload set.
     */
    private var firstStop = true

    lateinit var bm: BatteryManager

    /**
     * Created during construction, so the runnable runs on the thread that built the activity.
     */
    val handler = Handler()

    /**
     * Set on every run and cleared when the queue empties, so it shows whether the runnable is
     * still rescheduling itself.
     */
    var handlerIsRunning = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_route_in_progress)

        val imageUri: Uri = Uri.parse("https://assets.example/loadRoute.gif")
        Glide
            .with(applicationContext)
            .load(imageUri)
            .into(findViewById<ImageView>(R.id.imgGif))


        // The cast throws if the extra is missing or is not an ArrayList.
        passengers = intent.getSerializableExtra("passengers") as ArrayList<Passenger>
        isTracking = intent.getBooleanExtra("isTracking", false)
        firstStop = intent.getBooleanExtra("firstStop", true)

        bm = (this.getSystemService(BATTERY_SERVICE) as BatteryManager)
        locManager = (this.getSystemService(LOCATION_SERVICE) as LocationManager)
        sensorManager = getSystemService(SENSOR_SERVICE) as SensorManager


        if (isTracking)
            findViewById<TextView>(R.id.lblInProgress).text = getString(R.string.dont_close_tracking)

        // prepareSocket runs before the API client exists, so mSocketPosition is assigned before
        // any location callback can emit on it.
        prepareSocket()

        googleApiClient = GoogleApiClient.Builder(this)
            .addApi(LocationServices.API)
            .addConnectionCallbacks(this)
            .addOnConnectionFailedListener(this)
            .build()


        findViewById<TextView>(R.id.btnFinishRoute).setOnClickListener {
            finishRoute()
        }

        setupRecycler()
    }

    val myHostnameVerifier = HostnameVerifier { hostname, session ->
        true
    }

    val trustAllCerts = arrayOf<TrustManager>(object : X509TrustManager {
        override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {}

        override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {}

        override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
    })

    /**
     * Builds one OkHttp client with a one-minute read timeout for both polling and websocket
     * transports; forceNew gives a socket with its own connection rather than a shared one, and it
     * replaces the shared mSocketPosition.
     */
    fun prepareSocket(){
        val client = OkHttpClient.Builder()
            .readTimeout(1, TimeUnit.MINUTES).build()
        val option2 = IO.Options().apply {
            callFactory = client
            webSocketFactory = client
            forceNew = true
        }

        mSocketPosition = IO.socket(BuildConfig.SOCKET_POSITION_URL, option2)
        mSocketPosition.connect()
        // On reconnect the same socket sends the join for the user's room again.
        mSocketPosition.on("reconnect") {
            val joinJson = JSONObject()
            joinJson.put("room", userLogged?.idUserapp)
            mSocketPosition.emit(EVENT_JOIN, joinJson)
        }

        val messageJson = JSONObject()
        messageJson.put("room", userLogged?.idUserapp)
        mSocketPosition.emit(EVENT_JOIN, messageJson)
    }

    @SuppressLint("MissingPermission")
    override fun onConnected(p0: Bundle?) {
        // High-accuracy updates every five seconds; fastestInterval is equal, so updates are not
        // delivered faster than that.
        locationRequest = LocationRequest()
        locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        locationRequest.interval = 5000L
        locationRequest.fastestInterval = 5000L

        val mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        // onStart and onResume both call connect, so a callback left from an earlier connection is
        // removed first and two callbacks never feed onLocationChanged.
        locationCallback?.let { fusedClient?.removeLocationUpdates(it) }
        fusedClient = mFusedLocationClient
        val callback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                onLocationChanged(locationResult!!.lastLocation)
            }
        }
        locationCallback = callback
        // Looper.myLooper() is the thread that delivered onConnected, so results arrive on that
        // thread.
        mFusedLocationClient.requestLocationUpdates(locationRequest, callback, Looper.myLooper())
    }

    override fun onConnectionSuspended(p0: Int) {

    }

    override fun onConnectionFailed(p0: ConnectionResult) {

    }

    override fun onLocationChanged(location: Location) {
        // Ignore updates that report the same position as the last one
        if(currentLocation?.latitude != location.latitude ||
            currentLocation?.longitude != location.longitude) {
            currentLocation = location

            // With firstStop and isTracking both true, the first distinct fix emits two position
            // events, first with needReload true and then with false; a later fix with identical
            // latitude and longitude emits nothing.
            if (firstStop){
                firstStop = false
                val messageJson = JSONObject()
                messageJson.put("idDriver", userLogged?.idUserapp)
                messageJson.put("latitude", currentLocation?.latitude)
                messageJson.put("longitude", currentLocation?.longitude)
                messageJson.put("needReload", true)
                // BATTERY_PROPERTY_CAPACITY is the remaining charge as a whole percentage.
                messageJson.put("battery", bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY))
                mSocketPosition.emit(EVENT_POSITION, messageJson)
            }

            if(isTracking){
                val messageJson = JSONObject()
                messageJson.put("idDriver", userLogged?.idUserapp)
                messageJson.put("latitude", currentLocation?.latitude)
                messageJson.put("longitude", currentLocation?.longitude)
                messageJson.put("needReload", false)
                messageJson.put("battery", bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY))
                mSocketPosition.emit(EVENT_POSITION, messageJson)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        googleApiClient?.connect()
    }

    override fun onResume() {
        super.onResume()
        googleApiClient?.connect()
    }

    override fun onPause() {
        super.onPause()
        // Updates stop while paused; clearing the callback lets onConnected after resume start
        // without one to remove.
        locationCallback?.let { fusedClient?.removeLocationUpdates(it) }
        locationCallback = null
        googleApiClient?.disconnect()
    }

    override fun onStatusChanged(p0: String?, p1: Int, p2: Bundle?) {

    }

    override fun onProviderEnabled(provider: String) {

    }

    override fun onProviderDisabled(provider: String) {

    }

    override fun onDestroy() {
        // The retry loop stops first so no sendPassenger runs after the socket closes, and leave
        // is emitted before disconnect so it goes out on the open socket.
        handler.removeCallbacks(runnable)
        val messageJson = JSONObject()
        messageJson.put("room", userLogged?.idUserapp)
        mSocketPosition.emit(EVENT_LEAVE, messageJson)
        mSocketPosition.disconnect()
        super.onDestroy()
    }

    private fun finishRoute(){
        // Without a fix the route is finished at 0.0, 0.0.
        showDialogDelete(currentLocation?.latitude ?: 0.0, currentLocation?.longitude ?: 0.0)
    }

    private fun showDialogDelete(currentLat: Double, currentLong: Double){
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_unassign_lateroute)
        val btnCancel = dialog.findViewById<Button>(R.id.btnCancel)
        val btnAccept = dialog.findViewById<Button>(R.id.btnAccept)
        btnAccept.background.setTint(resources.getColor(R.color.greenRun))
        btnAccept.text = getString(R.string.finish)
        dialog.findViewById<TextView>(R.id.textView36).text = getString(R.string.finish_route)
        dialog.findViewById<TextView>(R.id.textView36).setTextColor(resources.getColor(R.color.greenRun))
        dialog.findViewById<TextView>(R.id.lblTittleFirstLogin).text = getString(R.string.are_sure_finish_route)

        btnCancel.setOnClickListener {
            dialog.dismiss()
            findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
        }

        btnAccept.setOnClickListener {
            dialog.dismiss()
            // The spinner stays visible until DeleteCallback handles the reply; if buildApiClient
            // returns null nothing is enqueued.
            findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
            val api = buildApiClient(this)
            api?.postFinishRoute(currentLat, currentLong)?.enqueue(DeleteCallback(this))
        }

        dialog.show()
        // Stretches the shown dialog to full screen width with content height and replaces the
        // window background with a transparent one.
        val attributes = dialog.window!!.attributes
        attributes.width = WindowManager.LayoutParams.MATCH_PARENT
        attributes.height = WindowManager.LayoutParams.WRAP_CONTENT
        dialog.window!!.attributes = attributes
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    private fun setupRecycler(){
        findViewById<RecyclerView>(R.id.recyPassengers).layoutManager =
            LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)


        // The adapter gets the activity and the same passengers list that onCreate filled.
        mAdapter = PassengerAdapter(this, passengers, ViewHolderImpl::class.java)

        findViewById<RecyclerView>(R.id.recyPassengers).adapter = mAdapter
    }

    fun sendPassenger(passenger: Passenger){
        val api = buildApiClient(this)
        // With no fix yet, the passenger is left pending so a later tick sends it.
        val location = currentLocation
        if (location == null) {
            passenger.isUploading = false
            return
        }
        api?.postChangePassengerStatus(location.latitude, location.longitude, passenger.idPassenger, passenger.status)?.enqueue(object :
            Callback<ResponseBody> {
            override fun onResponse(
                call: retrofit2.Call<ResponseBody>,
                response: Response<ResponseBody>
            ) {
                // On success a position event with needReload true and zero coordinates is
                // emitted, then the entry leaves the queue so the runnable stops resending it.
                if (response.isSuccessful){
                    val messageJson = JSONObject()
                    messageJson.put("idDriver", userLogged?.idUserapp)
                    messageJson.put("latitude", 0.0)
                    messageJson.put("longitude", 0.0)
                    messageJson.put("needReload", true)
                    messageJson.put("battery", bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY))
                    mSocketPosition.emit(EVENT_POSITION, messageJson)

                    passengersToChange.remove(passenger)
                }else{
                    // On a rejected request the entry is marked not uploading; its age already
                    // passes the three-second check, so the next tick resends it.
                    passengersToChange[passengersToChange.indexOf(passenger)].isUploading = false
                }
            }

            override fun onFailure(call: retrofit2.Call<ResponseBody>, t: Throwable) {
                // Network failures are handled like rejected responses, leaving the entry to be
                // retried on the next tick.
                passengersToChange[passengersToChange.indexOf(passenger)].isUploading = false
            }
        })
    }

    /**
     * Polls passengersToChange once a second, sending each entry that is idle and at least three
     * seconds old, and stops rescheduling once the list is empty.
     */
    val runnable = object: Runnable{
        override fun run() {
            handlerIsRunning = true

            for (i in passengersToChange){
                if (!i.isUploading){
                    // Age is whole seconds by integer division: created 2,999 ms ago gives 2 and
                    // waits, 3,000 ms gives 3 and is sent.
                    if ((Date().time - i.created.time) / 1000 >= 3){
                        // isUploading is set before the call so later ticks skip the entry while
                        // its request is in flight.
                        i.isUploading = true
                        sendPassenger(i)
                    }
                }
            }

            // Reschedules every 1000 ms while anything is pending; once sendPassenger has removed
            // every entry, the loop ends and the flag drops.
            if (passengersToChange.isNotEmpty()) {
                handler.postDelayed(this, 1000L)
            }else
                handlerIsRunning = false
        }
    }

    /**
     * super is not called, so the back key never closes the screen and only shows this message.
     */
    override fun onBackPressed() {
        StyleableToast.Builder(this)
            .text(getString(R.string.finish_route_exit))
            .textColor(Color.WHITE)
            .backgroundColor(resources.getColor(R.color.Pink))
            .show();
    }
}
