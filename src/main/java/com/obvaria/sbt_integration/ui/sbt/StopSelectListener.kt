package com.obvaria.sbt_integration.ui.sbt

import android.view.View
import android.widget.AdapterView
import kotlin.jvm.internal.Ref

/** Keeps the position of the stop chosen in the manual route picker. */
class StopSelectListener(private val stopIndex: Ref.IntRef) : AdapterView.OnItemSelectedListener {

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        stopIndex.element = position
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
