package com.obvaria.sbt_integration.ui.late

import android.view.View
import android.widget.AdapterView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng
import com.obvaria.sbt_integration.ui.sbt.model.Route
import kotlin.jvm.internal.Ref

/**
 * The stop chosen in a spinner of the assign dialog: its idStop is kept in [selected] (spinner
 * positions follow route.stops), and the dialog's map, once ready, moves to it.
 */
class PickUpSpinnerListener(
    private val selected: Ref.IntRef,
    private val route: Route,
    private val activity: LateRouteActivity
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        val stop = route.stops[position]
        selected.element = stop.idStop
        activity.gmap?.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(stop.latitude, stop.longitude), 15f))
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
    }
}

/** The drop-off stop's spinner works as the pick-up one. */
typealias DropOffSpinnerListener = PickUpSpinnerListener
