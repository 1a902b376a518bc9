/*
 * Shows notes as rows with a title, a "with" line and a short date, and reports taps to at most
 * one registered ClickListener. The tap handler is attached once per holder and reads
 * adapterPosition when the tap happens, so it follows the row after the holder has been rebound.
 * For a logged-in teacher the "with" line names the note's class instead of the teacher.
 */
package com.obvaria.sbt_integration.ui.notes.adapter

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.notes.model.NoteModel
import com.obvaria.sbt_integration.utils.UserTypes
import com.obvaria.sbt_integration.utils.userLogged
import java.text.SimpleDateFormat
import java.util.Locale

class NotesAdapter(
    private val notes: List<NoteModel>
) :
    RecyclerView.Adapter<NotesAdapter.ViewHolder>() {
    private var clickListener: ClickListener? = null


    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var lblNoteTittle: TextView = itemView.findViewById(R.id.lblNoteTittle)
        var lblNoteDate: TextView = itemView.findViewById(R.id.lblNoteDate)
        var lblNoteTeacher: TextView = itemView.findViewById(R.id.lblNoteTeacher)

    }

    interface ClickListener {
        fun onNoteClick(v: View, position: Int, notes: NoteModel)
    }

    @SuppressLint("SimpleDateFormat")
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val view: View = LayoutInflater.from(viewGroup.context)
            .inflate(R.layout.item_note, viewGroup, false)
        val viewHolder = ViewHolder(view)
        // The note is looked up by the holder's current adapterPosition at tap time and not by the
        // position from creation, because holders are reused for different rows.
        view.setOnClickListener {
            if (clickListener != null) clickListener!!.onNoteClick(
                it,
                viewHolder.adapterPosition,
                notes[viewHolder.adapterPosition]
            )
        }
        return viewHolder
    }

    override fun getItemCount(): Int {
        return notes.size
    }

    @SuppressLint("SimpleDateFormat")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.lblNoteTittle.text = notes[position].title
        // The teacher's name is written first, and for a teacher user the next block overwrites it
        // with the class name.
        if (holder.lblNoteTeacher != null) {
            holder.lblNoteTeacher.text = String.format(holder.lblNoteDate.context.getString(R.string.with),
                notes[position].teacher)
        }
        if (userLogged?.permission == UserTypes.TEACHER.type) {
            if (holder.lblNoteTeacher != null) {
                holder.lblNoteTeacher.text = String.format(holder.lblNoteDate.context.getString(R.string.with),
                    notes[position].className)
            }
        }


        // Without a locale this uses the device default, so the month abbreviation follows the
        // user's language.
        val dateFormat = SimpleDateFormat("dd MMM")
        // Stored dates are read with this fixed US-locale pattern, and a string in any other shape
        // makes parse throw ParseException.
        val dateFormat2 = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        val date = notes[position].date
        // For a null or empty date the label is left as it is, so a recycled holder can keep the
        // previous row's date.
        if (!date.isNullOrEmpty()) {
            holder.lblNoteDate?.text = dateFormat.format(dateFormat2.parse(date))
        }


    }

    fun setClickListener(c: ClickListener) {
        clickListener = c
    }
}
