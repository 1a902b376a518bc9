/*
 * Shows either exams or homeworks in a RecyclerView. The isExam flag is fixed for the adapter's
 * lifetime and picks the row layout, which list is counted and bound, and which listener method a
 * tap calls. Each row shows a title, a reformatted date and a mark, and homework rows also toggle
 * a sign icon.
 */
package com.obvaria.sbt_integration.ui.performance.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.performance.model.Exam
import com.obvaria.sbt_integration.ui.performance.model.Homework

import java.text.SimpleDateFormat
import java.util.Locale

class ExamHomeAdapter(
    private val exams: List<Exam>,
    val homeworks: List<Homework>,
    val isExam: Boolean,
    val context: Context
) : RecyclerView.Adapter<ExamHomeAdapter.ViewHolder>() {

    private var clickListener: ClickListener? = null
    /**
     * Parses the stored created timestamp. It is pinned to Locale.US so the numeric pattern parses
     * the same way on any device locale.
     */
    private val simpleDB = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
    /**
     * Prints a two-digit day and an abbreviated month name. No locale is passed, so the month name
     * follows the device default.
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
                // adapterPosition is read when the tap happens, not captured here, so it follows
                // later moves. NO_POSITION means the holder is not tied to a row, and the tap is
                // dropped. Taps are also ignored until setClickListener has been called.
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
     * Only the list chosen by isExam is counted, so the other list is never read.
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
            // The created string is parsed with simpleDB and reprinted with simpleNormal. A
            // "yyyy-MM-dd HH:mm:ss" value keeps only the day and short month, dropping the year
            // and time.
            holder.lblDate.text = simpleNormal.format(simpleDB.parse(exams.get(position).created))
            holder.lblMark.text = exams.get(position).mark
        }else{
            holder.lblTitle.text = homeworks.get(position).title
            holder.lblDate.text = simpleNormal.format(simpleDB.parse(homeworks.get(position).created))
            holder.lblMark.text = homeworks.get(position).mark
            // GONE removes the icon's space from the row when sign is the empty string.
            holder.imgSign.visibility = if (homeworks.get(position).sign != "") View.VISIBLE else View.GONE
        }
    }

    /**
     * All five views are looked up for exam and homework rows alike. Both item layouts therefore
     * need every id, because the fields are non-null.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val lblTitle: TextView = itemView.findViewById(com.obvaria.sbt_integration.brighton.R.id.lblTitle)
        val lblDate: TextView = itemView.findViewById(com.obvaria.sbt_integration.brighton.R.id.lblDate)
        val lblViewed: TextView = itemView.findViewById(R.id.lblViewed)
        val imgSign: ImageView = itemView.findViewById(com.obvaria.sbt_integration.brighton.R.id.imgSign)
        val lblMark: TextView = itemView.findViewById(R.id.lblMark)
    }

    // allows clicks events to be caught
    fun setClickListener(clickListener: ClickListener) {
        this.clickListener = clickListener
    }

    // implemented to respond to item click events
    interface ClickListener {
        fun onHomeworkClick(v: View, position: Int, homework: Homework)

        fun OnExamClick(v: View, position: Int, exam: Exam)
    }

}
