/*
 * Applies one driver position update, given as a JSONObject in args[0], to the journey map. It
 * stores the reported battery level in batteryMap under the driver id. It then either moves the
 * car through moveCarToPosition or, when needReload is true, updates the matching marker and calls
 * getInfTracking. It touches the MapView, so it must run on the UI thread.
 */
package com.obvaria.sbt_integration.ui.schoolrun

import android.util.Log
import com.obvaria.sbt_integration.R
import org.json.JSONException
import org.json.JSONObject
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

class NewPositionRunnable(private val args: Array<out Any?>,
                                                         private val journeyActivity: JourneyTrackerActivity
) : Runnable {
    override fun run() {
        // The cast is outside the try, so an argument that is not a JSONObject throws
        // ClassCastException instead of being logged.
        val data = args[0] as JSONObject
            try {
                var carId = data.getInt("idDriver")
                val latitude = data.getDouble("latitude")
                val longitude = data.getDouble("longitude")
                val isReset = data.getBoolean("needReload")
                journeyActivity.batteryMap[carId] = data.getInt("battery")
                if (isReset) {
                    for (item in journeyActivity.findViewById<MapView>(R.id.mapView).overlays) {
                        // Every overlay is cast to Marker, so any other overlay type on the map
                        // throws ClassCastException.
                        val marker = item as Marker
                        // Markers are matched by an id made of the driver id followed by "car", so
                        // driver 7 matches "7car".
                        if (marker.id == "${carId}car") {
                            // Exactly 0.0, 0.0 removes the car's marker; any other position zooms
                            // to 15 and centres on the car only while firstZoom is still false.
                            if (latitude == 0.0 && longitude == 0.0) {
                                journeyActivity.findViewById<MapView>(R.id.mapView).overlays.remove(marker)
                            } else {
                                if (!journeyActivity.firstZoom) {
                                    journeyActivity.findViewById<MapView>(R.id.mapView).controller.setZoom(15.0)
                                    journeyActivity.findViewById<MapView>(R.id.mapView).controller.animateTo(
                                        GeoPoint(
                                            latitude,
                                            longitude
                                        )
                                    )
                                    journeyActivity.firstZoom = true
                                }
                            }
                        }
                    }
                    journeyActivity.getInfTracking()
                }else{
                    journeyActivity.moveCarToPosition(carId, latitude, longitude)
                }

            } catch (e: JSONException) {
                Log.e("Error en exception", e.localizedMessage)
            }
    }
}
