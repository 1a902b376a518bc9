package com.obvaria.sbt_integration.ui.schoolrun

import android.os.Handler
import android.os.SystemClock
import android.view.animation.LinearInterpolator
import com.obvaria.sbt_integration.R
import org.osmdroid.api.IGeoPoint
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

/**
 * One step of a car marker's move from startGeoPoint to toPosition, started at start and lasting
 * duration ms. Each step places the marker on the line between the two points and posts the next
 * step, about 60 a second, until the time is up.
 */
class AnimateMarkerRunnable(
    private val start: Long,
    private val interpolator: LinearInterpolator,
    private val duration: Long,
    private val toPosition: GeoPoint,
    private val startGeoPoint: IGeoPoint,
    private val marker: Marker,
    private val handler: Handler,
    private val activity: JourneyTrackerActivity
) : Runnable {
    override fun run() {
        val elapsed = SystemClock.uptimeMillis() - start
        val t = interpolator.getInterpolation(minOf(1f, elapsed.toFloat() / duration))
        marker.position = GeoPoint(
            t * toPosition.latitude + (1 - t) * startGeoPoint.latitude,
            t * toPosition.longitude + (1 - t) * startGeoPoint.longitude
        )
        activity.findViewById<MapView>(R.id.mapView).invalidate()
        if (t < 1f) handler.postDelayed(this, 16)
    }
}
