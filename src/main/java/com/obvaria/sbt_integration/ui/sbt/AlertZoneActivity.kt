/*
 * Shows a list of alert route points for a passenger or student and opens an editor for each one.
 * On creation it applies the stored contrast and spoken-title preferences and builds the recycler
 * adapter over routesPoint. It then either loads points once or waits for a child to be picked in
 * the spinner. Each load goes through getRoutesPoints, which records idStudentSelected and
 * replaces routesPoint with the server response. Tapping a row starts SetAlertPointActivity with
 * that point's data, and an OK result reloads the list for the same student id.
 */
package com.obvaria.sbt_integration.ui.sbt

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.obvaria.sbt_integration.BuildConfig
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.model.RoutePoint
import com.obvaria.sbt_integration.ui.sbt.model.ChildSbt
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.textToVoice
import com.obvaria.sbt_integration.utils.showFailToast
import com.obvaria.sbt_integration.utils.userLogged
import com.obvaria.sbt_integration.utils.UserTypes

import es.alesagal.recycleradapter.RecyclerAdapter

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AlertZoneActivity : AppCompatActivity(){

    /**
     * Created in setupRecycler, which onCreate calls before setupSpinner, so it exists before any
     * load response can reach setData.
     */
    private lateinit var mAdapter: RecyclerAdapter<ViewHolderImpl>
    lateinit var prefs : SharedPreferences
    /**
     * Rows bind from this field rather than from the adapter's own data, so it is reassigned
     * together with each setData call.
     */
    var routesPoint = arrayListOf<RoutePoint>()
    /**
     * Last id passed to getRoutesPoints, and -1 until a load starts. It is sent with each opened
     * row and reused for the reload after editing.
     */
    var idStudentSelected: Int = -1
    val PREFS_FILENAME = "SHARED_PREFERENCES"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_alert_zone)

        findViewById<ImageView>(R.id.imgClose).setOnClickListener {
            this.finish()
        }

        prefs = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE)
        // Both flags default to false when absent, so styling and speech happen only after they
        // were stored as true.
        if(prefs.getBoolean("ACCESSIBILITY_CHANGE_CONTRAST",false)){
            findViewById<ConstraintLayout>(R.id.constraintLayout9).setBackgroundColor(getColor(R.color.sbtContrast))
            window.statusBarColor = getColor(R.color.sbtContrast)
        }

        if(prefs.getBoolean("ACCESSIBILITY_SCREEN_TITTLE_VOICE",false)){
            textToVoice(this, getString(R.string.alert_zones))
        }

        // Must run before setupSpinner, since setupSpinner can start a request whose callback uses
        // mAdapter.
        setupRecycler()

        setupSpinner()
    }

    private fun setupSpinner() {
        // When this build flag is set, the child picker and its label are removed from the layout
        // and points load once with id -1.
        if(BuildConfig.isSpinnerRoutes){
            findViewById<Spinner>(R.id.spnChildChoose).visibility = View.GONE
            findViewById<ImageView>(R.id.imgArrow).visibility = View.GONE
            findViewById<TextView>(R.id.lblRoutesByChild).visibility = View.GONE
            getRoutesPoints(-1)
        }else {
            if (intent?.extras?.isEmpty != false) {

            } else {
                // The spinner offers these children, and arrayStudents below keeps their order, so
                // a spinner position indexes this list directly.
                val childs = intent.getSerializableExtra("childs") as ArrayList<ChildSbt>

                //ArrayAdapter
                val arrayStudents = arrayListOf<String>()
                childs.forEach {
                    arrayStudents.add(it.name)
                }

                val adapter = ArrayAdapter(
                        this,
                        R.layout.item_student_bus,
                        R.id.lblTextSpinner,
                        arrayStudents
                )
                adapter.setDropDownViewResource(R.layout.item_student_bus)

                findViewById<Spinner>(R.id.spnChildChoose).onItemSelectedListener =
                        object : AdapterView.OnItemSelectedListener {
                            override fun onNothingSelected(parent: AdapterView<*>?) {
                            }

                            // Picking position pos loads points for childs[pos]; for example,
                            // choosing the second name shown loads childs[1].idStudent.
                            override fun onItemSelected(
                                    parent: AdapterView<*>,
                                    view: View?,
                                    pos: Int,
                                    id: Long
                            ) {
                                getRoutesPoints(childs[pos].idStudent)
                            }
                        }
                //Set Adapter
                findViewById<Spinner>(R.id.spnChildChoose).adapter = adapter
            }
        }
        // INVISIBLE keeps the controls' space in the layout, unlike the GONE used above. A
        // listener set in the else branch stays attached.
        if(userLogged?.permission == UserTypes.CORPORATE_PASSENGER.type || BuildConfig.collegeUniTracker){
            findViewById<Spinner>(R.id.spnChildChoose).visibility = View.INVISIBLE
            findViewById<ImageView>(R.id.imgArrow).visibility = View.INVISIBLE
            findViewById<TextView>(R.id.lblRoutesByChild).visibility = View.INVISIBLE
        }
    }

    /**
     * The id is stored before the request, so a row tapped while loading already carries it. The
     * progress bar is hidden again on both response and failure.
     */
    private fun getRoutesPoints(idStudent: Int) {
        idStudentSelected = idStudent
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        buildApiClient(this)?.postGetPointAlertParent(idStudent)?.enqueue(object :
                Callback<ArrayList<RoutePoint>> {
            override fun onResponse(
                    call: Call<ArrayList<RoutePoint>>,
                    response: Response<ArrayList<RoutePoint>>
            ) {
                // On an unsuccessful HTTP status the previous list stays and no toast is shown;
                // only a network failure reaches onFailure.
                if(response.isSuccessful){
                    routesPoint = response.body()!!
                    mAdapter.setData(response.body()!!)
                }
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
            }

            override fun onFailure(call: Call<ArrayList<RoutePoint>>, t: Throwable) {
                showFailToast(this@AlertZoneActivity, getString(R.string.connect_error))
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
            }
        })

    }

    private fun setupRecycler() {
        //Setup View
        val layoutManager = LinearLayoutManager(
                this,
                LinearLayoutManager.VERTICAL, false
        )

        findViewById<RecyclerView>(R.id.recyRoutesPoint).layoutManager = layoutManager
        mAdapter = object : RecyclerAdapter<ViewHolderImpl>(
                routesPoint,
                R.layout.item_route_point,
                ViewHolderImpl::class.java
        ) {
            override fun onBindViewHolder(viewHolder: ViewHolderImpl, position: Int) {
                viewHolder.lblRoute.text = routesPoint[position].name

                // Exactly 0.0 for both coordinates counts as no point set and hides the configured
                // icon; any non-zero coordinate shows it.
                if(routesPoint[position].latitude == 0.0 && routesPoint[position].longitude == 0.0){
                    viewHolder.imgIsConfig.visibility = View.GONE
                }else{
                    viewHolder.imgIsConfig.visibility = View.VISIBLE
                }
                // The listener is rebound on each bind, so the captured position matches the row
                // currently shown.
                viewHolder.view.setOnClickListener {
                    val intent = Intent(this@AlertZoneActivity, SetAlertPointActivity::class.java)
                    intent.putExtra("idRoute", routesPoint[position].idRoute)
                    intent.putExtra("idStudent", idStudentSelected)
                    intent.putExtra("radius", routesPoint[position].radius)
                    intent.putExtra("latitude", routesPoint[position].latitude)
                    intent.putExtra("longitude", routesPoint[position].longitude)
                    intent.putExtra("stops", routesPoint[position].stops)
                    // Request code 1 is the one onActivityResult checks before refreshing.
                    startActivityForResult(intent, 1)
                }
            }
        }

        findViewById<RecyclerView>(R.id.recyRoutesPoint).adapter = mAdapter
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Cancelled or other results leave the list unchanged.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK){
            getRoutesPoints(idStudentSelected)
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Both lookups are forced non-null, so item_route_point must contain both views or holder
     * creation throws.
     */
    class ViewHolderImpl(val view: View) : RecyclerView.ViewHolder(view) {
        val lblRoute = view.findViewById<TextView>(R.id.lblRoute)!!
        val imgIsConfig = view.findViewById<ImageView>(R.id.imgIsConfig)!!
    }
}
