package com.obvaria.sbt_integration.ui.performance.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.performance.model.AchievementChild
import com.obvaria.sbt_integration.ui.performance.model.ChildMark

/**
 * When created is true, rows and saved marks come from childMarks; otherwise they come from
 * students. allMarks supplies the spinner choices.
 */
class ChildMarkAdapter(
    private val childMarks: List<ChildMark>,
    private val students: List<AchievementChild>,
    val allMarks: List<String>,
    val created: Boolean,
    val context: Context
) :
    RecyclerView.Adapter<ChildMarkAdapter.ViewHolder>() {

    /**
     * Shared by every row's spinner. For allMarks ["A", "B"] it becomes ["...", "A", "B"].
     */
    val marks = ArrayList<String>()

    // Create new views (invoked by the layout manager)
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Inflate the layout
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_student_exam, parent, false)
        return ViewHolder(view)
    }

    // Return the size of your dataSet (invoked by the layout manager)
    override fun getItemCount(): Int {
        // Must pick the same list as onBindViewHolder, or the indexes run past the end.
        return if (created) childMarks.size else students.size
    }

    // Replace the contents of a view (invoked by the layout manager)
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Get element from your dataSet at this position and replace the contents of the view
        // with that element

        // Fill the shared mark options once, when the first row of any position is bound
        if (marks.isEmpty()) {
            // Index 0 is the "..." placeholder, so real marks start at index 1.
            marks.add("...")
            marks.addAll(allMarks)
        }

        if (created) {
            holder.lblName.text =
                childMarks[position].name + " " + childMarks[position].surname1

            val adapter = ArrayAdapter(context, R.layout.item_student_bus, R.id.lblTextSpinner, marks)
            adapter.setDropDownViewResource(R.layout.item_student_bus)
            // The listener is installed before the adapter and selection are set. Whatever option
            // the spinner reports is written into that row's mark.
            holder.spnMarks.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>, view: View?, pos: Int, id: Long) {
                    childMarks[position].mark = marks[pos]
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {

                }

            }
            holder.spnMarks.adapter = adapter

            // Falls back to 0 ("...") when the saved mark matches no option. If a mark appears
            // twice, the last match wins.
            var i = 0
            marks.forEachIndexed { i1, m ->
                if (m == childMarks[position].mark) {
                    i = i1
                }
            }
            holder.spnMarks.setSelection(i)

        } else {
            holder.lblName.text =
                students[position].name + " " + students[position].surname1
            val adapter = ArrayAdapter(context, R.layout.item_student_bus, R.id.lblTextSpinner, marks)
            adapter.setDropDownViewResource(R.layout.item_student_bus)
            // Writes the chosen option into the student's mark. The saved mark is restored as the
            // selection below.
            holder.spnMarks.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>, view: View?, pos: Int, id: Long) {
                    students[position].mark = marks[pos]
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {

                }

            }
            holder.spnMarks.adapter = adapter
            holder.spnMarks.setSelection(marks.indexOfLast { it == students[position].mark }.coerceAtLeast(0))
        }
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var lblName: TextView = itemView.findViewById(com.obvaria.sbt_integration.brighton.R.id.lblTitle)
        var spnMarks: Spinner = itemView.findViewById(R.id.spnMarkChoose)
    }
}
