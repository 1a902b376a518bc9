package com.obvaria.sbt_integration.ui.health

import android.view.View
import android.widget.AdapterView

/**
 * A teacher's choice of a child of the class: the class's children become the list that
 * childSelected indexes, and the child's health notes are loaded.
 */
class ChildSelectedListener(private val activity: HealthActivity) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        activity.childHealth = activity.students
        activity.childSelected = position
        activity.getHealthNotesByChild(activity.students[position])
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
    }
}
