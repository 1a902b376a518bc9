package com.obvaria.sbt_integration.ui.sat.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.sat.model.Excuse

/**
 * One row per excuse: its lesson, its date and student, and its state. Taps are caught by the
 * list's addOnItemClickListener, so the adapter only binds.
 */
class ExcuseAdapter(private val excuses: ArrayList<Excuse>) : RecyclerView.Adapter<ExcuseAdapter.ViewHolder>() {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var lblSubject: TextView = itemView.findViewById(R.id.lblSubjectExcuse)
        var lblDate: TextView = itemView.findViewById(R.id.lblDateExcuse)
        var lblState: TextView = itemView.findViewById(R.id.lblStateExcuse)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_excuse, parent, false))

    override fun getItemCount(): Int = excuses.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val excuse = excuses[position]
        holder.lblSubject.text = String.format("%s %s", excuse.time, excuse.subject)
        holder.lblDate.text = String.format("%s · %s %s", excuse.date, excuse.name, excuse.surname1)
        val (text, color) = excuseState(excuse.type)
        val context = holder.itemView.context
        holder.lblState.text = context.getString(text)
        holder.lblState.setBackgroundColor(context.resources.getColor(color))
    }

    companion object {
        /**
         * The label and colour of an excuse's type: "pending" waits for the parent's message,
         * "sent" for the teacher's decision, which is "accepted" or "rejected".
         */
        fun excuseState(type: String): Pair<Int, Int> = when (type) {
            "pending" -> R.string.excuse_pending to R.color.orange
            "sent" -> R.string.excuse_state_sent to R.color.BlueDark
            "accepted" -> R.string.excuse_accepted to R.color.green
            else -> R.string.excuse_rejected to R.color.RedDark
        }
    }
}
