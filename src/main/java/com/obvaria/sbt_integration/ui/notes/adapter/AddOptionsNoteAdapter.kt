/*
 * Lists option strings, each with a remove button, backed by the caller's own ArrayList. Tapping
 * remove deletes that entry from the list in place and tells the registered listener. It then
 * rebinds every row so that the labels and click handlers match the shorter list.
 */
package com.obvaria.sbt_integration.ui.notes.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obvaria.sbt_integration.R

class AddOptionsNoteAdapter(
    private val optionNote: ArrayList<String>
) :
    RecyclerView.Adapter<AddOptionsNoteAdapter.ViewHolder>() {
    private var removeClickListener: RemoveOptionClickListener? = null


    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var lblOptionNoteItem: TextView = itemView.findViewById(R.id.lblOptionNoteItem)
        var btnRemoveOptionNoteItem: ImageView = itemView.findViewById(R.id.btnRemoveOptionNoteItem)
    }

    /**
     * The callback carries no position or value, so a receiver that needs the new contents reads
     * the list it passed to the constructor.
     */
    interface RemoveOptionClickListener {
        fun onRemoveClickListener()
    }

    override fun onCreateViewHolder(holder: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(holder.context)
            .inflate(R.layout.item_add_note_option, holder, false)
        return ViewHolder(view)

    }

    override fun getItemCount(): Int {
        return optionNote.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.lblOptionNoteItem.text = optionNote.get(position)
        holder.btnRemoveOptionNoteItem.setOnClickListener {
            // Removal changes the caller's list directly. The notifyDataSetChanged below rebinds
            // every row, which gives each remaining button a handler with its new position.
            optionNote.removeAt(position)
            removeClickListener?.onRemoveClickListener()
            notifyDataSetChanged()
        }
    }

    /**
     * Only one listener is kept, so a second call replaces the first.
     */
    fun setRemoveOptionClickListenerClickListener(clickListener: RemoveOptionClickListener) {
        removeClickListener = clickListener
    }


}
