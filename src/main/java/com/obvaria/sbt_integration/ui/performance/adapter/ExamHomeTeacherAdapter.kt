/*
 * Lists StudentExam or StudentHomework items, with isExam fixing the row layout, the list used for
 * counting and binding, and the listener method a tap reaches. Rows show only a title and a
 * reformatted created date. The listener is read when a tap happens, so it can be registered after
 * the adapter is attached.
 */
package com.obvaria.sbt_integration.ui.performance.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.performance.model.StudentExam
import com.obvaria.sbt_integration.ui.performance.model.StudentHomework

import java.text.SimpleDateFormat
import java.util.Locale

class ExamHomeTeacherAdapter(
    private val exams: List<StudentExam>,
    val homeworks: List<StudentHomework>,
    val isExam: Boolean,
    val context: Context
) : RecyclerView.Adapter<ExamHomeTeacherAdapter.ViewHolder>() {

    private var clickListener: ClickListener? = null
    /**
     * Parses the created value. Locale.US keeps the numeric pattern independent of the device
     * locale.
     */
    private val simpleDB = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
    /**
     * Formats the shown day and short month. The month name uses the default locale.
     */
    private val simpleNormal = SimpleDateFormat("dd MMM")
    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ViewHolder {
        val itemViewHolder : View

        if (isExam){
            itemViewHolder = LayoutInflater.from(parent.context).inflate(R.layout.item_exam, parent, false)
        }else{
            itemViewHolder = LayoutInflater.from(parent.context).inflate(R.layout.item_homework, parent, false)
        }


        val holder = ViewHolder(itemViewHolder)


        if (!isExam) {
            itemViewHolder.setOnClickListener {
                // The position is read at tap time so it matches the row's current place. Taps on
                // a holder with NO_POSITION, or before a listener exists, do nothing.
                if (clickListener != null && holder.adapterPosition != RecyclerView.NO_POSITION) {
                    clickListener!!.onHomeworkClick(itemViewHolder, holder.adapterPosition, homeworks[holder.adapterPosition])

                }
            }
        } else {
            itemViewHolder.setOnClickListener {
                if (clickListener != null && holder.adapterPosition != RecyclerView.NO_POSITION) {
                    clickListener!!.OnExamClick(itemViewHolder, holder.adapterPosition, exams[holder.adapterPosition])

                }
            }
        }

        return holder

    }

    /**
     * The count comes from whichever list isExam selects, and the other list is ignored.
     */
    override fun getItemCount(): Int {
        if (isExam)
            return exams.size
        else
            return homeworks.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if (isExam){
            holder.lblTitle.text = exams.get(position).title
            // The date shown drops the year and time: it is parsed as "yyyy-MM-dd HH:mm:ss" and
            // printed as day and short month.
            holder.lblDate.text = simpleNormal.format(simpleDB.parse(exams.get(position).created))
        }else{
            holder.lblTitle.text = homeworks.get(position).title
            holder.lblDate.text = simpleNormal.format(simpleDB.parse(homeworks.get(position).created))
        }
    }

    /**
     * Only title and date are looked up. Any other views in the shared item layouts keep their
     * inflated content.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val lblTitle: TextView = itemView.findViewById(com.obvaria.sbt_integration.brighton.R.id.lblTitle)
        val lblDate: TextView = itemView.findViewById(com.obvaria.sbt_integration.brighton.R.id.lblDate)
    }

    // allows clicks events to be caught
    fun setClickListener(clickListener: ClickListener) {
        this.clickListener = clickListener
    }

    // implemented to respond to item click events
    interface ClickListener {
        fun onHomeworkClick(v: View, position: Int, homework: StudentHomework)

        fun OnExamClick(v: View, position: Int, exam: StudentExam)
    }

}
