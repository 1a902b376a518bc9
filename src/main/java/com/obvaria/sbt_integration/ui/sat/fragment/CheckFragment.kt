/*
 * Picks its content from the logged user's permission each time the view is created. A parent gets
 * the selected child's subjects from the shared view model, and a teacher gets the cached
 * schedule. Both lists use one holder whose state label takes a string resource and a colour
 * resource. The companion exposes the teacher's lesson adapter and the setup intent, so other
 * screens can build the same list. After a lesson is saved, a fresh schedule is fetched through
 * the view model and drawn again.
 */
package com.obvaria.sbt_integration.ui.sat.fragment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.sat.SetupClassActivity
import com.obvaria.sbt_integration.ui.sat.model.Schedule
import com.obvaria.sbt_integration.ui.sat.model.Subject
import com.obvaria.sbt_integration.ui.sat.model.SubjectTeacher
import com.obvaria.sbt_integration.ui.sat.model.Symbol
import com.obvaria.sbt_integration.ui.sat.viewmodel.AttendanceViewModel
import com.obvaria.sbt_integration.utils.UserTypes
import com.obvaria.sbt_integration.utils.userLogged
import es.alesagal.recycleradapter.RecyclerAdapter
import java.io.Serializable

/**
 * The "CHECK" tab, sibling of ExcuseFragment. A parent sees today's lessons of the selected child
 * with their attendance state; a teacher sees today's lessons and opens one in SetupClassActivity
 * to take its attendance, and the list reloads when that screen saved.
 */
class CheckFragment : Fragment(), Serializable {

    private lateinit var vm: AttendanceViewModel
    private lateinit var rcCheck: RecyclerView
    private lateinit var lblEmpty: TextView

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v = inflater.inflate(R.layout.fragment_check, container, false)
        // Scoped to the activity, so selectChild and schedule are the ones the activity loaded.
        vm = ViewModelProviders.of(activity!!).get(AttendanceViewModel::class.java)
        rcCheck = v.findViewById(R.id.rcCheckFragment)
        lblEmpty = v.findViewById(R.id.lblEmptyCheck)
        rcCheck.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)

        // When userLogged is null, the permission is null and neither branch runs, so the list
        // gets no adapter.
        val permissionCode = userLogged?.permission
        if (permissionCode == UserTypes.USER.type) {
            // A parent with no selected child gets an empty list, which shows the empty label.
            showSubjects(vm.selectChild?.subjects ?: listOf())
        } else if (permissionCode == UserTypes.TEACHER.type) {
            // Draws only when the schedule LiveData exists and already holds a value. It is read
            // once here, not observed, so later changes show only after onActivityResult reloads.
            vm.schedule?.value?.let { showLessons(it) }
        }
        return v
    }

    /**
     * Parent rows show the time, the subject, and the name and first surname stored on the
     * subject. The status string picks the label and its colour.
     */
    private fun showSubjects(subjects: List<Subject>) {
        lblEmpty.visibility = if (subjects.isEmpty()) View.VISIBLE else View.GONE
        rcCheck.adapter = object : RecyclerAdapter<CheckHolder>(subjects, R.layout.item_check, CheckHolder::class.java) {
            override fun onBindViewHolder(holder: CheckHolder, position: Int) {
                val subject = subjects[position]
                holder.lblTime.text = subject.time
                holder.lblSubject.text = subject.subject
                holder.lblDetail.text = String.format("%s %s", subject.name, subject.surname1)
                // A lesson with no attendance taken yet has an empty status.
                when (subject.status) {
                    "present" -> holder.state(R.string.present, R.color.green)
                    "absent" -> holder.state(R.string.absent, R.color.RedDark)
                    "late" -> holder.state(R.string.late, R.color.orange)
                    "other" -> holder.state(R.string.other, R.color.Grey)
                    else -> holder.state(R.string.not_started, R.color.Grey)
                }
            }
        }
    }

    private fun showLessons(schedule: Schedule) {
        lblEmpty.visibility = if (schedule.subjects.isEmpty()) View.VISIBLE else View.GONE
        // Each tap starts the setup screen with the lesson and this schedule's symbols, under
        // REQUEST_LESSON, so the result returns to this fragment.
        rcCheck.adapter = lessonsAdapter(schedule.subjects) { lesson ->
            startActivityForResult(setupClassIntent(context!!, lesson, schedule.symbols), REQUEST_LESSON)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_LESSON && resultCode == Activity.RESULT_OK) {
            // Fetches the schedule again and draws it on each emission. The observer is tied to
            // the view's lifecycle.
            vm.getSchedule(context!!).observe(viewLifecycleOwner, Observer { showLessons(it) })
        }
    }

    /**
     * One holder serves both parent and teacher rows. The status label is private, so rows set it
     * only through state.
     */
    class CheckHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val lblTime: TextView = itemView.findViewById(R.id.lblTimeCheck)
        val lblSubject: TextView = itemView.findViewById(R.id.lblSubjectCheck)
        val lblDetail: TextView = itemView.findViewById(R.id.lblDetailCheck)
        private val lblStatus: TextView = itemView.findViewById(R.id.lblStatusCheck)

        fun state(text: Int, color: Int) {
            lblStatus.text = itemView.context.getString(text)
            lblStatus.setBackgroundColor(itemView.context.resources.getColor(color))
        }
    }

    companion object {
        private const val REQUEST_LESSON = 6

        /** Today's lessons of a teacher or a class: time, subject, class, and whether they started. */
        fun lessonsAdapter(lessons: List<SubjectTeacher>, open: (SubjectTeacher) -> Unit) =
            object : RecyclerAdapter<CheckHolder>(lessons, R.layout.item_check, CheckHolder::class.java) {
                override fun onBindViewHolder(holder: CheckHolder, position: Int) {
                    val lesson = lessons[position]
                    holder.lblTime.text = lesson.time
                    holder.lblSubject.text = lesson.subject
                    holder.lblDetail.text = lesson.className
                    if (lesson.started) holder.state(R.string.started, R.color.GreenDark)
                    else holder.state(R.string.not_started, R.color.Grey)
                    holder.itemView.setOnClickListener { open(lesson) }
                }
            }

        /** SetupClassActivity for a lesson, with the school's attendance symbols. */
        fun setupClassIntent(context: Context, lesson: SubjectTeacher, symbols: List<Symbol>) =
            Intent(context, SetupClassActivity::class.java).apply {
                putExtra("CLASS", lesson)
                // An ArrayList is Serializable, so the symbols travel as one extra.
                putExtra("symbols", ArrayList(symbols))
            }
    }
}
