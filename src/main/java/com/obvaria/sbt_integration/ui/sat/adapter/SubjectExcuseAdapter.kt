/*
 * Lists SubjectExcuse entries as checkboxes and reports each toggle to the registered
 * SubjectClickListener. A row whose idSubjectTimetable is -1 is shown bold and reports all = true
 * when toggled while its model value is unchecked. The adapter never writes check itself, so if
 * the listener does not update it, a rebind shows the old value again.
 */
package com.obvaria.sbt_integration.ui.sat.adapter

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import androidx.recyclerview.widget.RecyclerView
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.sat.model.SubjectExcuse

class SubjectExcuseAdapter(
    private val subjects: List<SubjectExcuse>
) : RecyclerView.Adapter<SubjectExcuseAdapter.ViewHolder>() {
    private var buttonClickListener: SubjectClickListener? = null
    private var all = false

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var chkOptionNote: CheckBox = itemView.findViewById(R.id.chkOptionNote)
    }

    interface SubjectClickListener {
        fun onChangeSubjectListener(position: Int, subject: SubjectExcuse, all: Boolean)
    }

    override fun onCreateViewHolder(holder: ViewGroup, position: Int): ViewHolder {
        val view =
            LayoutInflater.from(holder.context).inflate(R.layout.item_option_note, holder, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return subjects.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.chkOptionNote.text = subjects[position].subject
        // Cleared before isChecked is restored, so setting the model value on a recycled view does
        // not fire the previous row's listener.
        holder.chkOptionNote.setOnCheckedChangeListener(null)
        holder.chkOptionNote.isChecked = subjects[position].check
        // Both branches set the typeface because the holder may be recycled from a row with the
        // other style.
        if (subjects[position].idSubjectTimetable == -1)
            holder.chkOptionNote.setTypeface(holder.chkOptionNote.typeface, Typeface.BOLD)
        else
            holder.chkOptionNote.typeface = Typeface.create(holder.chkOptionNote.typeface, Typeface.NORMAL)

        // Reads check from the model, not the new checkbox value. For example, for the -1 row with
        // check false a tap reports all = true, and with check true it reports false.
        holder.chkOptionNote.setOnCheckedChangeListener { _, _ ->
            if (subjects[position].idSubjectTimetable == -1 && !subjects[position].check) {
                buttonClickListener?.onChangeSubjectListener(
                    position,
                    subjects[position],
                    true
                )
            } else {
                buttonClickListener?.onChangeSubjectListener(
                    position,
                    subjects[position],
                    false
                )
            }
        }
    }

    /**
     * Replaces any earlier listener; until one is set, toggles are ignored.
     */
    fun setChangeChildStateClickListener(clickListener: SubjectClickListener) {
        buttonClickListener = clickListener
    }
}
