/*
 * Shows a note's options as checkboxes, and how they behave depends on a type string, a list of
 * preset answers and the logged-in user's permission. A non-empty options list sets each box and
 * locks it, and a teacher sees every box locked. For a user, each bind copies the box's checked
 * state into noteToSend's answers at the same position. noteToSend therefore has to be set, with
 * an options array at least as long as optionsText.
 */
package com.obvaria.sbt_integration.ui.notes.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import androidx.recyclerview.widget.RecyclerView
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.utils.UserTypes
import com.obvaria.sbt_integration.utils.noteToSend
import com.obvaria.sbt_integration.utils.userLogged

class OptionsNoteAdapter(
    private val options: List<Boolean>,
    private val type: String,
    private val optionsText: List<String>
) :
    RecyclerView.Adapter<OptionsNoteAdapter.ViewHolder>() {
    /**
     * -1 means no box has been tapped yet, so in the single modes the first bind unchecks every
     * row.
     */
    private var positionSelect = -1

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var chkOptionNote: CheckBox = itemView.findViewById(R.id.chkOptionNote)
    }


    override fun onCreateViewHolder(holder: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(holder.context)
            .inflate(R.layout.item_option_note, holder, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return optionsText.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.chkOptionNote.text = optionsText[position]
        // A tap stores its row and rebinds all rows. For example, tapping row 2 sets
        // positionSelect to 2, and the rebind unchecks rows 0, 1 and 3 while row 2 keeps the state
        // the tap gave it.
        if (type == "single" || type == "single_text") {
            if (positionSelect != position) {
                holder.chkOptionNote.isChecked = false
            }
        }
        holder.chkOptionNote.setOnClickListener {
            positionSelect = position
            notifyDataSetChanged()
        }
        // Preset answers are indexed by row position, so when present this list must be at least
        // as long as optionsText. They override any state from taps.
        if (options.isNotEmpty()) {
            holder.chkOptionNote.isChecked = options[position]
            holder.chkOptionNote.isEnabled = false
        }
        if (userLogged?.permission == UserTypes.USER.type) {
            // Because every tap triggers a full rebind, this copy runs after each tap and keeps
            // the answers in line with the boxes on screen.
            noteToSend!!.answers.options[position] = holder.chkOptionNote.isChecked
        } else if (userLogged?.permission == UserTypes.TEACHER.type) {
            holder.chkOptionNote.isEnabled = false
        }
    }
}
