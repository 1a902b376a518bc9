/*
 * Lets the logged-in user place an alert point by panning an osmdroid map so that the point sits
 * at the center of a shaded circle, then save or delete it through the API client. onCreate sets
 * up the label, the click handlers and the radius spinner, centers the map on the user's first
 * school, and adds one circle Polygon plus a scroll listener that redraws the circle around the
 * map center. Intent extras then supply any existing point, the radius, the route, the student and
 * the stops; the stops become markers. A nonzero latitude and longitude also show the delete
 * button and move the map to that point. Save and delete close the screen on any response, setting
 * RESULT_OK only on success, and stay open on failure.
 */
package com.obvaria.sbt_integration.ui.sbt

import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter

import androidx.appcompat.app.AppCompatActivity

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.sbt.model.Stop
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.userLogged

import kotlinx.android.synthetic.main.activity_set_alert_point.*
import kotlinx.android.synthetic.main.item_student_bus.view.*

import okhttp3.ResponseBody

import org.osmdroid.config.Configuration
import org.osmdroid.events.MapListener
import org.osmdroid.events.ScrollEvent
import org.osmdroid.events.ZoomEvent
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polygon

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SetAlertPointActivity : AppCompatActivity() {

    private var latitude : Double = 0.0
    private var longitude : Double = 0.0
    /**
     * Labels line up by index with radiusValues, which are in meters; the spinner position picks
     * both, e.g. pos 2 gives "0.15 miles" and 241.
     */
    private val radiusOptions = arrayOf("0.05 miles", "0.1 miles","0.15 miles","0.2 miles","0.25 miles","0.5 miles","1 mile")
    private val radiusValues = arrayOf(80, 160, 241,321,402,804,1609)

    private val radiusOptionsKm = arrayOf("100 m", "200 m","500 m","800 m","1 Km","1.5 Km","2 Km")
    private val radiusValuesKm = arrayOf(100, 200, 500,800,1000,1500,2000)
    private var idRoute : Int = 0
    private var stops = ArrayList<Stop>()
    private var idStudent : Int = -1


    /**
     * Circle radius in meters, used for drawing and sent on save; 80 matches the first option and
     * the initial label.
     */
    private var radiusSelected = 80
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_set_alert_point)
        radiusSelected = 80
        var title = getString(R.string.radiusvalue)
        lblRadius.text = String.format(title, "0.05 miles")
        clicks()
        setupSpinner()
        Configuration.getInstance().userAgentValue = "com.obvaria.sbt_integration.brighton"
        mapView.setClickable(true)
        mapView.setMultiTouchControls(true)
        mapView.setBuiltInZoomControls(false)
        val mapController = mapView.controller
        mapController.setZoom(15)
        // Throws if userLogged is null or has no schools, since both are dereferenced unchecked.
        mapController.animateTo(GeoPoint(userLogged!!.schools.get(0).latitude,userLogged!!.schools.get(0).longitude))
        // The circle starts around the school and only moves to the map center once a scroll event
        // calls changeRadius.
        var pointsPolygon = Polygon.pointsAsCircle(
            GeoPoint(
                userLogged!!.schools.get(0).latitude,
                userLogged!!.schools.get(0).longitude
            ), radiusSelected.toDouble()
        )
        val polygon = Polygon()
        polygon.id = "radius"
        polygon.points = pointsPolygon
        polygon.fillColor = resources.getColor(R.color.BlueAlphalight)
        polygon.strokeWidth = 0.0F
        polygon.strokeColor = resources.getColor(android.R.color.transparent)
        mapView.overlays.add(polygon)
        // Each scroll recenters the circle on the map center; returning true marks both event
        // kinds as handled.
        mapView.addMapListener(object : MapListener{
            override fun onScroll(event: ScrollEvent?): Boolean {
                changeRadius()
                return true
            }
            override fun onZoom(event: ZoomEvent?): Boolean {
                return true
            }
        })
        this.latitude = intent.getDoubleExtra("latitude", 0.0)
        this.longitude = intent.getDoubleExtra("longitude", 0.0)
        // Falls back to the current 80 when no radius was passed.
        this.radiusSelected = intent.getIntExtra("radius", radiusSelected)
        this.idRoute = intent.getIntExtra("idRoute", 0)
        this.idStudent = intent.getIntExtra("idStudent", -1)
        // The caller must pass "stops"; a missing extra makes this cast throw.
        this.stops = intent.getSerializableExtra("stops") as ArrayList<Stop>
        drawStops()
        // A point at exactly 0.0, 0.0 is treated as no saved alert point.
        if(this.latitude!=0.0 && this.longitude!=0.0){
            btnDelete.visibility = View.VISIBLE
            moveToAlertPoint()
        }
    }
    private fun drawStops(){
        for(stop in stops){
            val marker = Marker(mapView)
            marker.position.latitude = stop.latitude
            marker.position.longitude = stop.longitude
            marker.title = stop.name
            marker.icon= resources.getDrawable(R.drawable.ic_stop_1)
            mapView.overlays.add(marker)
        }
    }
    private fun moveToAlertPoint(){

        // 1609 and 2000 both select "1 mile", and the selection listener then sets radiusSelected
        // to radiusValues[6], so a saved 2000 becomes 1609; a radius matching no entry leaves the
        // selection unchanged.
        if(radiusSelected==1609 || radiusSelected==2000){
            spnRadius.setSelection(radiusOptions.lastIndex)
        }else{
            radiusValues.forEachIndexed { index, item ->
                if(item==radiusSelected) spnRadius.setSelection(index)
            }
        }
        mapView.controller.animateTo(GeoPoint(latitude,longitude))

    }
    /**
     * Recenters every Polygon overlay, here only the one radius circle, on the current map center
     * with the current radius; invalidate forces the redraw.
     */
    private fun changeRadius(){
        mapView.overlays.forEach {
            if(it is Polygon){
                it.points = Polygon.pointsAsCircle(
                    GeoPoint(
                        mapView.mapCenter.latitude,
                        mapView.mapCenter.longitude
                    ), radiusSelected.toDouble()
                )

            }
        }
        mapView.invalidate()
    }

    private fun setupSpinner() {

        val adapter = ArrayAdapter(
            this,
            R.layout.item_student_bus,
            R.id.lblTextSpinner,
            radiusOptions
        )
        // The dropdown rows reuse the same item layout, with the text shown in lblTextSpinner.
        adapter.setDropDownViewResource(R.layout.item_student_bus)


        spnRadius.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>,
                view: View?,
                pos: Int,
                id: Long
            ) {

                // Picking an option updates the radius, the label text and the circle together, so
                // all three stay in step.
                radiusSelected = radiusValues[pos]
                var title = getString(R.string.radiusvalue)
                lblRadius.text = String.format(title, radiusOptions[pos])
                // Hides the text in the spinner's selected view, leaving lblRadius as the visible
                // display of the value.
                view?.lblTextSpinner?.visibility = View.INVISIBLE
                changeRadius()
            }
            override fun onNothingSelected(adapterView: AdapterView<*>?) {}
        }
        spnRadius.adapter = adapter
    }


    private fun clicks() {
        imgClose.setOnClickListener {
            finish()
        }
        btnSave.setOnClickListener {
            progressBar.visibility = View.VISIBLE
            var center = mapView.getMapCenter()
            // The saved point is the current map center, which is where changeRadius keeps the
            // circle, and not the latitude and longitude received in the intent.
            buildApiClient(this)?.postSetPointAlertParent(idRoute,center.latitude,center.longitude,radiusSelected)?.enqueue(object : Callback<ResponseBody> {
                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    progressBar.visibility = View.GONE
                    if (response.isSuccessful) setResult(RESULT_OK)
                    finish()
                }
                // On failure only the progress bar is hidden, so the screen stays open and Save
                // can be pressed again.
                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    progressBar.visibility = View.GONE
                }
            })
        }
        btnDelete.setOnClickListener {
            progressBar.visibility = View.VISIBLE
            // Deletion is keyed by student and route, not by coordinates.
            buildApiClient(this)?.postDeletePointAlert(idStudent,idRoute)?.enqueue(object : Callback<ResponseBody> {
                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    progressBar.visibility = View.GONE
                    if (response.isSuccessful) setResult(RESULT_OK)
                    finish()
                }
                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    progressBar.visibility = View.GONE
                }
            })
        }
    }
}
