/*
 * Lets a teacher pick any class from the passed list and reloads that class's lessons from the
 * server on each selection. The rows and the setup intent come from CheckFragment's companion, so
 * they look and behave like the teacher's own lessons tab. A result from the setup screen triggers
 * a reload of the selected class.
 */
package com.obvaria.sbt_integration.ui.sat

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.sat.fragment.CheckFragment
import com.obvaria.sbt_integration.ui.sat.model.Classes
import com.obvaria.sbt_integration.ui.sat.model.Schedule
import com.obvaria.sbt_integration.ui.sat.model.Symbol
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.showFailToast
import kotlinx.android.synthetic.main.activity_other_class.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Lets a teacher take the attendance of a class that is not theirs today: the "classes" extra fills
 * the chooser, the chosen class's lessons of today come from the server, and a lesson opens in
 * SetupClassActivity with the "symbols" extra.
 */
class OtherClassActivity : AppCompatActivity() {

    private lateinit var classes: List<Classes>
    /**
     * Passed unchanged to every lesson opened from this screen.
     */
    private lateinit var symbols: ArrayList<Symbol>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_other_class)

        // Both extras are cast without checks. The order of classes matches the spinner labels, so
        // a position indexes it.
        classes = intent.getSerializableExtra("classes") as List<Classes>
        symbols = intent.getSerializableExtra("symbols") as ArrayList<Symbol>

        rcOtherClass.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        val adapter = ArrayAdapter(this, R.layout.item_spinner, R.id.lblTextSpinner, classes.map { it.className })
        adapter.setDropDownViewResource(R.layout.item_spinner)
        // The spinner's first layout selects position 0, which loads the first class.
        spnOtherClass.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                loadClass(classes[position].idClass)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        spnOtherClass.adapter = adapter
        imgCloseOtherClass.setOnClickListener { finish() }
    }

    private fun loadClass(idClass: Int) {
        buildApiClient(this)!!.getOtherClass(idClass).enqueue(object : Callback<Schedule> {
            override fun onResponse(call: Call<Schedule>, response: Response<Schedule>) {
                val lessons = response.body()?.subjects
                // A failed reply, or one without a body, changes nothing on screen. The empty
                // label shows only for a successful reply with no lessons. The adapter is replaced
                // on every load.
                if (response.isSuccessful && lessons != null) {
                    lblEmptyOtherClass.visibility = if (lessons.isEmpty()) View.VISIBLE else View.GONE
                    // Request code 1 is the one onActivityResult below matches.
                    rcOtherClass.adapter = CheckFragment.lessonsAdapter(lessons) { lesson ->
                        startActivityForResult(CheckFragment.setupClassIntent(this@OtherClassActivity, lesson, symbols), 1)
                    }
                }
            }

            override fun onFailure(call: Call<Schedule>, t: Throwable) {
                showFailToast(getString(R.string.connect_error))
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A saved lesson shows as started once the class is read again.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK)
            // The spinner's current position picks the class to fetch again.
            loadClass(classes[spnOtherClass.selectedItemPosition].idClass)
    }
}
