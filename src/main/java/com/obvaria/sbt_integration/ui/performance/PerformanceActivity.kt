/*
 * Drives a parent's performance screen around three pieces of state: the list of children, the
 * selected child and the selected tab. getChildren loads the list, and selectChild stores a child
 * and calls fill, which moves the tab marker and swaps the recycler's layout and adapter; each tab
 * tap and each child selection ends in fill. Signing homework uploads an image of the signature
 * and then reloads the children. The charts path asks for the child's subjects, then reads one
 * chart per spinner choice and draws it as weighted bars.
 */
package com.obvaria.sbt_integration.ui.performance

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.github.gcacace.signaturepad.views.SignaturePad
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.performance.adapter.AchievementAdapter
import com.obvaria.sbt_integration.ui.performance.adapter.ExamHomeAdapter
import com.obvaria.sbt_integration.ui.performance.adapter.PerformanceChildAdapter
import com.obvaria.sbt_integration.ui.performance.model.Achievement
import com.obvaria.sbt_integration.ui.performance.model.ChartsPerf
import com.obvaria.sbt_integration.ui.performance.model.Exam
import com.obvaria.sbt_integration.ui.performance.model.Homework
import com.obvaria.sbt_integration.ui.performance.model.PerformanceChild
import com.obvaria.sbt_integration.ui.sat.model.Subject
import com.obvaria.sbt_integration.utils.OnItemClickListener
import com.obvaria.sbt_integration.utils.addOnItemClickListener
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.savebitmap
import com.obvaria.sbt_integration.utils.showFailToast
import com.obvaria.sbt_integration.utils.showSuccessToast
import kotlinx.android.synthetic.main.activity_performance.*
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * A parent's performance screen (Home module 5): the selected child's exams, homework and
 * achievements in three tabs (rl1/rl2/rl3, marked by below1/below2/below3). Unsigned homework is
 * signed by the parent with a tap; the charts icon shows a subject's homework signatures and marks.
 */
class PerformanceActivity : AppCompatActivity(), ExamHomeAdapter.ClickListener, AchievementAdapter.ClickListener {

    /**
     * Replaced on each load; the positions in openChildDialog's list index it.
     */
    private var childs = listOf<PerformanceChild>()
    /**
     * Null until a load returns a non-empty list; fill shows no data and the charts icon does
     * nothing while it is null.
     */
    private var child: PerformanceChild? = null
    /**
     * Ranges from 1 to 3, set by the tab taps from their index plus one, and is kept across
     * reloads.
     */
    private var tab = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_performance)
        recyPerformance.addItemDecoration(DividerItemDecoration(this, RecyclerView.VERTICAL))
        getChildren()
        imgClosePerformance.setOnClickListener { finish() }
        lblSon.setOnClickListener { openChildDialog() }
        imgChartsPerformance.setOnClickListener { child?.let { openCharts(it) } }
        // Tabs can be tapped before the children load; fill then only moves the marker.
        listOf(rl1, rl2, rl3).forEachIndexed { i, rl -> rl.setOnClickListener { tab = i + 1; fill() } }
    }

    /** Reads the children again; the selected child stays selected. */
    private fun getChildren() {
        buildApiClient(this)!!.getChildrenPerformance().enqueue(object : Callback<List<PerformanceChild>> {
            override fun onResponse(call: Call<List<PerformanceChild>>, response: Response<List<PerformanceChild>>) {
                if (response.isSuccessful) {
                    childs = response.body()!!
                    // Matching by idStudent, not by object, keeps the same child after a reload.
                    // When that child is gone or none was chosen, the first child is taken, and an
                    // empty list selects nothing.
                    selectChild(childs.firstOrNull { it.idStudent == child?.idStudent } ?: childs.firstOrNull())
                }
            }

            override fun onFailure(call: Call<List<PerformanceChild>>, t: Throwable) {
                showFailToast(getString(R.string.connect_error))
            }
        })
    }

    private fun selectChild(selected: PerformanceChild?) {
        // A null selection returns before anything changes, so an empty list leaves the previous
        // child shown.
        child = selected ?: return
        // lblSon shows initials; for example, a name starting with A and a first surname starting
        // with R give AR.
        lblSon.text = "" + selected.name[0] + selected.surname1[0]
        lblChildPerformance.text = selected.name + " " + selected.surname1
        fill()
    }

    private fun fill() {
        // The marker under the current tab shows and the other two hide, even when no child is
        // loaded yet.
        below1.visibility = if (tab == 1) View.VISIBLE else View.GONE
        below2.visibility = if (tab == 2) View.VISIBLE else View.GONE
        below3.visibility = if (tab == 3) View.VISIBLE else View.GONE
        val shown = child ?: return
        if (tab == 3) {
            // Achievements sit in a three-column grid, while tabs 1 and 2 use a vertical list.
            recyPerformance.layoutManager = GridLayoutManager(this, 3)
            recyPerformance.adapter = AchievementAdapter(shown.achievements, this).also { it.setClickListener(this) }
        } else {
            recyPerformance.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
            // Both lists are passed either way; the boolean tells the adapter whether tab 1 is the
            // one shown.
            recyPerformance.adapter = ExamHomeAdapter(shown.exams, shown.homework, tab == 1, this).also { it.setClickListener(this) }
        }
    }

    private fun openChildDialog() {
        val dialog = fullDialog(R.layout.dialog_child_list, ViewGroup.LayoutParams.MATCH_PARENT)
        val list = dialog.findViewById<RecyclerView>(R.id.lvchildsDialogAttendance)
        list.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        // Positions in this dialog's list are positions in childs, which onItemClicked uses
        // directly.
        list.adapter = PerformanceChildAdapter(childs)
        list.addOnItemClickListener(object : OnItemClickListener {
            override fun onItemClicked(position: Int, view: View) {
                // Selecting refills the tabs for the new child before the dialog closes.
                selectChild(childs[position])
                dialog.dismiss()
            }
        })
        dialog.findViewById<View>(R.id.imgCloseChildDialogAttendance).setOnClickListener { dialog.dismiss() }
        dialog.findViewById<View>(R.id.clCloseChildList).setOnClickListener { dialog.dismiss() }
    }

    override fun OnExamClick(v: View, position: Int, exam: Exam) {}

    /** Signed homework is only shown; unsigned homework asks for the parent's signature. */
    override fun onHomeworkClick(v: View, position: Int, homework: Homework) {
        // An empty sign string means unsigned; any other value returns before a dialog opens.
        if (homework.sign != "") return
        val dialog = fullDialog(R.layout.dialog_sign_consent, ViewGroup.LayoutParams.WRAP_CONTENT)
        val signaturePad = dialog.findViewById<SignaturePad>(R.id.signaturePad)
        dialog.findViewById<TextView>(R.id.lblDescrip).text = String.format("%s\n%s", homework.title, homework.description)
        dialog.findViewById<ImageView>(R.id.imgClose).setOnClickListener { dialog.dismiss() }
        dialog.findViewById<TextView>(R.id.lblClear).setOnClickListener { signaturePad.clear() }
        dialog.findViewById<Button>(R.id.btnSend).setOnClickListener {
            // An untouched or cleared pad is refused with a toast, and the dialog stays open.
            if (signaturePad.isEmpty) showFailToast(getString(R.string.must_sign_homework))
            else signHomework(homework, signaturePad, dialog)
        }
    }

    private fun signHomework(homework: Homework, signaturePad: SignaturePad, dialog: Dialog) {
        // savebitmap gives a file holding the signature, which is sent as the multipart part named
        // sign.
        val file = savebitmap(signaturePad.signatureBitmap)
        val sign = MultipartBody.Part.createFormData("sign", file.name, RequestBody.create(MediaType.parse("image/*"), file))
        buildApiClient(this)!!.postSignHomework(child!!.idStudent, homework.idHomework, sign)
            .enqueue(object : Callback<ResponseBody> {
                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    if (response.isSuccessful) {
                        // The file is removed only after a successful upload.
                        file.delete()
                        dialog.dismiss()
                        showSuccessToast(getString(R.string.homework_signed))
                        // Reloading the children brings back the homework with its new sign, and
                        // selectChild keeps the same child selected.
                        getChildren()
                    }
                }

                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    showFailToast(getString(R.string.connect_error))
                }
            })
    }

    override fun onAchievementClick(v: View, position: Int, achievement: Achievement) {
        // A plain dialog with the achievement's title and description; no network call is made.
        AlertDialog.Builder(this).setTitle(achievement.title).setMessage(achievement.description).show()
    }

    /** The child's subjects fill the chooser; each choice reads that subject's homework chart. */
    private fun openCharts(shown: PerformanceChild) {
        // The student is taken from the child shown when the icon was tapped, so a later change of
        // child does not alter this chooser.
        buildApiClient(this)!!.postMySubjectsByStudent(shown.idStudent).enqueue(object : Callback<List<Subject>> {
            override fun onResponse(call: Call<List<Subject>>, response: Response<List<Subject>>) {
                val subjects = response.body()
                // A failed status or an empty body opens no dialog.
                if (!response.isSuccessful || subjects == null) return
                val dialog = fullDialog(R.layout.dialog_performance_chart, ViewGroup.LayoutParams.WRAP_CONTENT)
                val spinner = dialog.findViewById<Spinner>(R.id.spnSubjectChart)
                val adapter = ArrayAdapter(this@PerformanceActivity, R.layout.item_spinner, R.id.lblTextSpinner, subjects.map { it.subject })
                adapter.setDropDownViewResource(R.layout.item_spinner)
                // The listener is set before the adapter, so the spinner's first selection, which
                // comes once the adapter is set, loads the first subject's chart without a tap.
                spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                        // Each choice sends a new chart request, and each answer draws into the
                        // same llChart container.
                        loadChart(shown.idStudent, subjects[position].idSubject, dialog.findViewById(R.id.llChart))
                    }

                    override fun onNothingSelected(parent: AdapterView<*>?) {}
                }
                spinner.adapter = adapter
                dialog.findViewById<View>(R.id.imgCloseChart).setOnClickListener { dialog.dismiss() }
            }

            override fun onFailure(call: Call<List<Subject>>, t: Throwable) {
                showFailToast(getString(R.string.connect_error))
            }
        })
    }

    private fun loadChart(idStudent: Int, idSubject: Int, chart: LinearLayout) {
        buildApiClient(this)!!.postChartPerformance(idStudent, idSubject).enqueue(object : Callback<ChartsPerf> {
            override fun onResponse(call: Call<ChartsPerf>, response: Response<ChartsPerf>) {
                // A failed call, an empty body or a missing homework part leaves the chart as it
                // was.
                val homework = response.body()?.homework ?: return
                // Cleared only once data has arrived, so switching subjects replaces the bars
                // instead of adding to them.
                chart.removeAllViews()
                // The first bar compares sign with totalHomeworkWithSign; each mark then gets its
                // own bar against totalHomeworkWithNote.
                addBar(chart, getString(R.string.perf_signed), homework.sign, homework.totalHomeworkWithSign)
                homework.notes.forEach { addBar(chart, it.mark, it.total, homework.totalHomeworkWithNote) }
            }

            override fun onFailure(call: Call<ChartsPerf>, t: Throwable) {
                showFailToast(getString(R.string.connect_error))
            }
        })
    }

    /** A bar whose filled part is value out of total. */
    private fun addBar(chart: LinearLayout, title: String, value: Int, total: Int) {
        val row = LayoutInflater.from(this).inflate(R.layout.item_chart_sat, chart, false)
        row.findViewById<TextView>(R.id.lblTitleChart).text = title
        row.findViewById<TextView>(R.id.lblCountsChart).text = String.format(getString(R.string.value_of_total), value, total)
        // The two views share the row by layout weight: a value of 3 out of a total of 10 gives
        // weights 3 and 7, so the filled part takes three tenths of their space. A total of 0
        // gives both weights 0.
        listOf(R.id.viewPresentChart to value, R.id.viewOtherChart to total - value).forEach { (id, weight) ->
            val part = row.findViewById<View>(id)
            // Setting layoutParams again makes the view apply the new weight.
            part.layoutParams = (part.layoutParams as LinearLayout.LayoutParams).apply { this.weight = weight.toFloat() }
        }
        chart.addView(row)
    }

    /** Shows a dialog of the layout across the screen. */
    private fun fullDialog(layout: Int, height: Int): Dialog {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(layout)
        dialog.show()
        // Sized after show. The width always spans the screen; the height is MATCH_PARENT for the
        // child list and WRAP_CONTENT for the sign and chart dialogs.
        dialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, height)
        return dialog
    }
}
