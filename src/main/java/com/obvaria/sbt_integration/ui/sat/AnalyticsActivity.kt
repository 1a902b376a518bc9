/*
 * Builds attendance charts for a parent's children. Choosing a child in the spinner sends one
 * server request, and the reply fills two fixed charts and two lists of chart rows. Every chart,
 * fixed or listed, is bound the same way: a title, four counts and four weighted bar parts.
 */
package com.obvaria.sbt_integration.ui.sat

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.sat.model.Child
import com.obvaria.sbt_integration.ui.sat.model.analytics.ChartsSat
import com.obvaria.sbt_integration.ui.sat.model.analytics.SubjectAn
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.showFailToast
import kotlinx.android.synthetic.main.activity_analytics.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * A parent's attendance charts for one of the "childs" extra: today, overall, each subject, and
 * each day of the last two weeks, as bars split into present, late, absent and other.
 */
class AnalyticsActivity : AppCompatActivity() {

    /**
     * The children passed in by the caller. Their order matches the spinner labels, so a spinner
     * position indexes this list directly.
     */
    private lateinit var childs: List<Child>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_analytics)

        childs = intent.getSerializableExtra("childs") as List<Child>
        // Each label is the child's name and first surname joined by one space, in list order.
        val adapter = ArrayAdapter(this, R.layout.item_spinner, R.id.lblTextSpinner, childs.map { it.name + " " + it.surname1 })
        adapter.setDropDownViewResource(R.layout.item_spinner)
        // The spinner's first layout selects position 0, which loads the first child's charts.
        spnChildAnalytics.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                loadCharts(childs[position].idStudent)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        spnChildAnalytics.adapter = adapter
        imgCloseAnalytics.setOnClickListener { finish() }
    }

    /**
     * Only a successful reply that has a body is drawn. A non-successful reply leaves the screen
     * unchanged and shows no message. A network failure shows the connection error toast.
     */
    private fun loadCharts(idStudent: Int) {
        buildApiClient(this)!!.postChartSat(idStudent).enqueue(object : Callback<ChartsSat> {
            override fun onResponse(call: Call<ChartsSat>, response: Response<ChartsSat>) {
                val charts = response.body()
                if (response.isSuccessful && charts != null) showCharts(charts)
            }

            override fun onFailure(call: Call<ChartsSat>, t: Throwable) {
                showFailToast(getString(R.string.connect_error))
            }
        })
    }

    private fun showCharts(charts: ChartsSat) {
        // The title of today's chart formats today's total class count into the today_lessons
        // string.
        bindChart(chartTodayAnalytics, String.format(getString(R.string.today_lessons), charts.today.totalClassesToday), charts.today)
        bindChart(chartGlobalAnalytics, getString(R.string.overall), charts.global)
        fillCharts(llSubjectsAnalytics, charts.subjects) { it.subject }
        fillCharts(llTwoWeeksAnalytics, charts.twoWeeks) { it.date }
    }

    /**
     * Clears the list first, so choosing another child replaces the rows instead of adding to
     * them. Each item gets its own row, inflated without attaching, bound with the caller's title
     * (subject or date), then added in order.
     */
    private fun fillCharts(list: LinearLayout, items: List<SubjectAn>, title: (SubjectAn) -> String) {
        list.removeAllViews()
        items.forEach {
            val row = LayoutInflater.from(this).inflate(R.layout.item_chart_sat, list, false)
            bindChart(row, title(it), it)
            list.addView(row)
        }
    }

    /** Each part of the bar is as wide as its count; a row with no lessons shows an empty bar. */
    private fun bindChart(row: View, title: String, an: SubjectAn) {
        row.findViewById<TextView>(R.id.lblTitleChart).text = title
        row.findViewById<TextView>(R.id.lblCountsChart).text =
            String.format(getString(R.string.chart_counts), an.present, an.late, an.absent, an.other)
        listOf(R.id.viewPresentChart to an.present, R.id.viewLateChart to an.late,
            R.id.viewAbsentChart to an.absent, R.id.viewOtherChart to an.other).forEach { (id, count) ->
            val part = row.findViewById<View>(id)
            // The weights split the bar's width in proportion to the counts. For example, counts
            // 3, 1, 0, 0 give present three quarters of the bar and late one quarter. The cast
            // needs each part's layout params to be LinearLayout ones.
            part.layoutParams = (part.layoutParams as LinearLayout.LayoutParams).apply { weight = count.toFloat() }
        }
    }
}
