/*
 * Works on Ref holders, so any code holding the same instances sees routeIndex and stopIndex
 * change. allStopsNames must be the list behind adapterStop, because only notifyDataSetChanged is
 * called on the adapter.
 */
package com.obvaria.sbt_integration.ui.sbt

import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import com.obvaria.sbt_integration.ui.sbt.model.RouteShort
import kotlin.jvm.internal.Ref

/**
 * A route chosen in the manual picker: its stops replace the stop spinner's, and the first of them
 * is selected.
 */
class RouteSelectListener(
    private val routeIndex: Ref.IntRef,
    private val allStopsNames: ArrayList<String>,
    private val routes: Ref.ObjectRef<ArrayList<RouteShort>>,
    private val stopIndex: Ref.IntRef,
    private val adapterStop: ArrayAdapter<String>,
    private val spnStop: Spinner
) : AdapterView.OnItemSelectedListener {

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        routeIndex.element = position
        allStopsNames.clear()
        // A route with no stops leaves the list empty while stopIndex stays 0.
        routes.element[position].stops.forEach { allStopsNames.add(it.stop) }
        // setSelection(0) may not call the stop listener when the spinner is already at 0, so
        // stopIndex is reset here directly.
        stopIndex.element = 0
        adapterStop.notifyDataSetChanged()
        spnStop.setSelection(0)
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
