package com.obvaria.sbt_integration.ui.health

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.health.model.ChildHealth
import com.obvaria.sbt_integration.ui.health.model.HealthNote
import es.alesagal.recycleradapter.RecyclerAdapter

/**
 * The health notes of one child, each with a band in its severity's colour (low, medium, high).
 * A parent taps a note to edit or delete it.
 */
class HealthNotesRecyclerAdapter(
    private val child: ChildHealth,
    private val activity: HealthActivity,
    private val isParent: Boolean,
    private val notes: ArrayList<HealthNote>,
    c: Class<HealthActivity.ViewHolderImplNotes>
) : RecyclerAdapter<HealthActivity.ViewHolderImplNotes>(notes, R.layout.item_health_note, c) {

    private val severityColors = intArrayOf(R.color.green, R.color.orange, R.color.Red)

    override fun onBindViewHolder(viewHolder: HealthActivity.ViewHolderImplNotes, position: Int) {
        val note = notes[position]
        viewHolder.lblTitle.text = note.title
        viewHolder.lblContent.text = note.content
        viewHolder.lblPhone.text = note.phone
        viewHolder.clSeverity.setBackgroundColor(
            activity.resources.getColor(severityColors[(note.idHealthNoteSeverity - 1).coerceIn(0, 2)])
        )
        if (isParent) viewHolder.view.setOnClickListener { activity.showDialogEditHealth(note) }
    }
}
