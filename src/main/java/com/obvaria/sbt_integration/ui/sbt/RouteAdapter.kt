/*
 * Binds the nearby routes in the route-picking dialog and drives a two-tap selection. Rows read
 * from activity.routesNear by position, and activity.indexRouteSelection marks the highlighted
 * row. A first tap on a row stores its position and rebinds all rows, which highlights it and
 * moves the map camera to its stop. A second tap on the row already selected confirms it, writes
 * the choice into the activity, closes the dialog and runs the follow-up chosen by
 * BuildConfig.idSchool.
 */
package com.obvaria.sbt_integration.ui.sbt

import android.app.Dialog
import android.widget.RadioButton
import android.widget.TextView
import com.obvaria.sbt_integration.BuildConfig
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.model.RouteBooking
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng
import es.alesagal.recycleradapter.RecyclerAdapter
import java.util.Locale

class RouteAdapter(
    private val activity: BookingServiceActivity,
    private val dialog: Dialog,
    list: ArrayList<RouteBooking>,
    c: Class<BookingServiceActivity.ViewHolderImpl>
) :
    RecyclerAdapter<BookingServiceActivity.ViewHolderImpl>(list, R.layout.item_exam, c) {

    override fun onBindViewHolder(viewHolderImpl: BookingServiceActivity.ViewHolderImpl, pos: Int) {
        viewHolderImpl.lblRoute.text = activity.routesNear[pos].route
        viewHolderImpl.lblStop.text =
            String.format("%s: %s", activity.getString(R.string.stop), activity.routesNear[pos].stop)
        viewHolderImpl.lblTime.text =
            String.format("Estimated arrival: %s", activity.routesNear[pos].expectedTime)
        // The camera moves only while the selected row is being bound and only once the map
        // exists, zooming to level 18 on that stop's coordinates.
        if (activity.indexRouteSelection == pos) {
            viewHolderImpl.view.background = activity.resources.getDrawable(R.color.Bluelight)
            if (activity.gmap != null)
                activity.gmap!!.animateCamera(
                    CameraUpdateFactory.newLatLngZoom(
                        LatLng(
                            activity.routesNear[pos].latitude,
                            activity.routesNear[pos].longitude
                        ), 18f
                    )
                )
        } else
            viewHolderImpl.view.background = activity.resources.getDrawable(R.color.white)
        // The tap compares the row's bound position with the stored selection to tell a confirming
        // tap from a selecting one.
        viewHolderImpl.view.setOnClickListener {
            if (activity.indexRouteSelection == pos) {
                activity.findViewById<TextView>(R.id.txtRouteChangeRouteSbt).text = String.format(
                    "%s: %s",
                    activity.routesNear[pos].route,
                    activity.routesNear[pos].stop
                )
                dialog.dismiss()
                // Only idSchool 28 and 48 get a follow-up step. For any other value, confirming
                // just sets the route text and closes the dialog.
                if (BuildConfig.idSchool != null && BuildConfig.idSchool == 28) {
                    activity.getWeekdaysAssignments()
                    activity.showMessageRoutes(activity.routesNear[pos].idRoute)
                } else if (BuildConfig.idSchool != null && BuildConfig.idSchool == 48) {
                    // The route name is matched case-insensitively. A route named "Shuttle PM
                    // North" sets priceTerm to 75 and the first radio button to "Term - £150", and
                    // any other route sets 150 and "Term - £300".
                    if (activity.routesNear[pos].route.lowercase(Locale.getDefault())
                            .contains("shuttle am") || activity.routesNear[pos].route.lowercase(
                            Locale.getDefault()
                        )
                            .contains("shuttle pm")
                    ) {
                        activity.priceTerm = 75
                        activity.findViewById<RadioButton>(R.id.rb1).text = "Term - \u00A3150"

                    } else {
                        activity.priceTerm = 150
                        activity.findViewById<RadioButton>(R.id.rb1).text = "Term - \u00A3300"

                    }
                }
            } else {
                // Rebinding every row removes the highlight from the previous selection and
                // applies it to the new one.
                activity.indexRouteSelection = pos
                notifyDataSetChanged()
            }
        }
    }
}
