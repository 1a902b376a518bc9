/*
 * Lists parents found by a paged server search, lets the user narrow that search with filters, and
 * opens chats or sends travel requests to the listed parents. onCreate wires the buttons, builds
 * the RecyclerView and starts two calls: loadSimpleData fills simpleDataRun with classes,
 * sub-schools, children and stops, and searchList fetches the first page of results into
 * allDrivers. The filter dialog and the request dialog both read simpleDataRun, so they are only
 * opened once it is set. Filter values live in activity fields that searchList sends on every
 * call, while pageSelected, isLoading and isLastPage drive paging through
 * PaginationScrollListener.
 */
package com.obvaria.sbt_integration.ui.schoolrun

import android.app.Activity
import android.app.DatePickerDialog
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.obvaria.sbt_integration.BuildConfig
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.chat.model.Room
import com.obvaria.sbt_integration.ui.schoolrun.model.ResultSearch
import com.obvaria.sbt_integration.ui.schoolrun.model.SimpleDataRun
import com.obvaria.sbt_integration.utils.UserTypes
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.showFailToast
import com.obvaria.sbt_integration.utils.userLogged
import com.muddzdev.styleabletoastlibrary.StyleableToast

import es.alesagal.recycleradapter.RecyclerAdapter

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.Calendar
import java.util.Date

import kotlinx.android.synthetic.main.activity_communications.*

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Holds the search and filter state for one screen. The filter dialog, the search button and
 * scroll paging all read and write the same fields before each searchList call.
 */
class CommunicationsActivity : AppCompatActivity() {

    /**
     * Filter distance in miles from the seek bar. A value of 0 leaves it out of the filter summary
     * in drawFilters.
     */
    private var distance = 0
    /**
     * Filter age from the seek bar. A value of 0 leaves it out of the filter summary.
     */
    private var age = 0
    /**
     * Id of the selected class, or 0 when the blank first spinner entry is chosen.
     */
    private var idClass = 0
    private var className = ""
    /**
     * Id of the selected sub-school, or 0 when the "School" placeholder at position 0 is chosen.
     * schoolName holds the matching label.
     */
    var idSubSchool = 0
    var schoolName = "School"
    /**
     * Rebuilt by drawDrivers each time a first page arrives. Later pages only notify it.
     */
    private lateinit var mAdapter :RecyclerAdapter<ViewHolderImpl>
    /**
     * Rows shown by mAdapter. Page 0 replaces this list, and later pages are appended to it.
     */
    private var allDrivers =ArrayList<ResultSearch>()
    /**
     * Page index sent with the next search. It is reset to 0 for a new search and increases by one
     * after each successful response.
     */
    var pageSelected=0
    var isLoading=false
    var isLastPage=false
    /**
     * Id of the last user whose chat was opened from a row. That row's unread badge is hidden even
     * if the server still reports a new message.
     */
    private var idToRead=0
    /**
     * Set only by a successful loadSimpleData response. The isInitialized checks guard every use
     * that the user can trigger.
     */
    private lateinit var simpleDataRun :SimpleDataRun

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_communications)


        // The close icon and onBackPressed both return RESULT_OK to the caller.
        imgClose.setOnClickListener {
            setResult(Activity.RESULT_OK)
            finish()
        }



        // The filter dialog is built from simpleDataRun's classes and sub-schools, so taps are
        // ignored until loadSimpleData has succeeded.
        imgAddFilter.setOnClickListener {
            if(::simpleDataRun.isInitialized){
                showDialogFilter()
            }

        }

        // A new search starts from page 0 and clears the paging flags, so searchList replaces
        // allDrivers instead of appending to it.
        imgSearch.setOnClickListener {
            isLastPage=false
            isLoading=false
            pageSelected=0
            searchList()
        }

        fbPostalChat.setOnClickListener {
            progressBar.visibility = View.VISIBLE
            // Asks the server to create a chat room with -1 in place of a user id. A successful
            // Room is passed to ChatSchoolRunActivity.
            val call = buildApiClient(this)?.postCreateChat(-1)
            call?.enqueue(object : Callback<Room> {

                override fun onResponse(call: Call<Room>, response: Response<Room>) {
                    progressBar.visibility = View.GONE
                    if(response.isSuccessful){
                        val intent = Intent(this@CommunicationsActivity, ChatSchoolRunActivity::class.java)
                        intent.putExtra("room",response.body())
                        // The group chat's request dialog lists this user's children and stops.
                        if(::simpleDataRun.isInitialized) intent.putExtra("simpleData", simpleDataRun)
                        // Request code 1 is handled in onActivityResult, which redraws the list on
                        // return.
                        startActivityForResult(intent,1)
                    }
                }

                override fun onFailure(call: Call<Room>, t: Throwable) {
                    val message = getString(R.string.connect_error)
                    showFailToast(this@CommunicationsActivity,message)
                    progressBar.visibility = View.GONE
                }
            })
        }

        lblFilters.text =""

        // When the build's idSchool equals 58, the chat button is hidden. The filter dialog also
        // hides its class controls for the same value.
        if(BuildConfig.idSchool!=null && BuildConfig.idSchool==58){
            fbPostalChat.visibility=View.GONE
        }

        // The recycler and its adapter must exist before searchList runs. Its response calls
        // drawDrivers or mAdapter.notifyDataSetChanged, and notifyDataSetChanged needs mAdapter to
        // be set.
        setupRecycler()
        loadSimpleData()
        searchList()

    }

    /**
     * Sets up a vertical list with dividers and attaches the paging listener. It then draws the
     * current allDrivers, which is empty at start, so the empty label shows until the first page
     * arrives.
     */
    private fun setupRecycler(){
        var linearLayoutManager = LinearLayoutManager(this,
            RecyclerView.VERTICAL, false)
        recyParents.layoutManager = linearLayoutManager

        val dividerItemDecoration = DividerItemDecoration(this, linearLayoutManager.orientation)
        recyParents.addItemDecoration(dividerItemDecoration)

        // Paging stops while isLoading or isLastPage is true. searchList sets both, and the search
        // and Apply buttons also reset them.
        recyParents.addOnScrollListener(object : PaginationScrollListener(linearLayoutManager) {
            override fun isLastPage(): Boolean {
                return isLastPage
            }

            override fun isLoading(): Boolean {
                return isLoading
            }

            override fun loadMoreItems() {
                searchList()
            }
        })

        // Creates mAdapter at once so that onActivityResult and later pages have an adapter before
        // any search has returned.
        drawDrivers()
    }

    /**
     * Builds the filter dialog from the current filter fields and simpleDataRun. Controls write
     * straight into the activity fields, and Apply starts a fresh search and refreshes the filter
     * summary.
     */
    private fun showDialogFilter(){
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_filters)


        val imgClose = dialog.findViewById<ImageView>(R.id.imgClose)
        val lblMiles = dialog.findViewById<TextView>(R.id.lblMiles)
        val seekDistance = dialog.findViewById<SeekBar>(R.id.seekDistance)
        val spnClass = dialog.findViewById<Spinner>(R.id.spnClass)
        val lblAge = dialog.findViewById<TextView>(R.id.lblAge)
        val seekAge = dialog.findViewById<SeekBar>(R.id.seekAge)
        val btnApply = dialog.findViewById<Button>(R.id.btnApply)
        val lblClassTitle = dialog.findViewById<TextView>(R.id.textView44)
        val lblAgeTitle = dialog.findViewById<TextView>(R.id.textView45)
        val imgArrowClass = dialog.findViewById<ImageView>(R.id.imgArrow)
        val lblBySchool = dialog.findViewById<TextView>(R.id.lblBySchool)
        val spnSchool = dialog.findViewById<Spinner>(R.id.spnSchool)
        val imgArrowSchool = dialog.findViewById<ImageView>(R.id.imgArrowSchool)


        // For users whose permission matches UserTypes.USER, the class, age and school controls
        // are made visible. For other users they keep the visibility set in dialog_filters.
        if(userLogged?.permission == UserTypes.USER.type){
            lblClassTitle.visibility=View.VISIBLE
            spnClass.visibility=View.VISIBLE
            imgArrowClass.visibility=View.VISIBLE
            lblAgeTitle.visibility=View.VISIBLE
            lblAge.visibility=View.VISIBLE
            seekAge.visibility=View.VISIBLE
            lblBySchool.visibility=View.VISIBLE
            spnSchool.visibility=View.VISIBLE
            imgArrowSchool.visibility=View.VISIBLE
        }

        imgClose.setOnClickListener {
            dialog.dismiss()
        }

        // This check runs after the USER block, so for idSchool 58 the class controls stay hidden
        // even for USER accounts.
        if(BuildConfig.idSchool!=null && BuildConfig.idSchool==58) {
            lblClassTitle.visibility = View.GONE
            spnClass.visibility = View.GONE
            imgArrowClass.visibility = View.GONE
        }

        // Labels and bars start from the current field values, so reopening the dialog shows the
        // last chosen filters. The bars' listeners are attached after these lines, so setting the
        // progress here does not go through them.
        lblMiles.text = String.format(getString(R.string.miles),distance)
        lblAge.text = String.format(getString(R.string.years_old),age)
        seekDistance.progress = distance
        seekAge.progress = age

        // distance changes as the bar moves, not on Apply. Closing the dialog with the X still
        // keeps the new value for the next search from the search button or from paging.
        seekDistance.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                distance = progress
                lblMiles.text = String.format(getString(R.string.miles),distance)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}

            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })

        seekAge.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                age = progress
                lblAge.text = String.format(getString(R.string.years_old),age)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}

            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })

        /* SPN CLASS */
        val listClass = ArrayList<String>()

        // The blank entry at position 0 means no class filter. Every real class sits one position
        // after its index in simpleDataRun.classes.
        listClass.add("")

        for(child in simpleDataRun.classes){
            listClass.add(child.name)
        }

        val adapterClass = ArrayAdapter(
            this,
            R.layout.item_spinner, R.id.lblTextSpinner, listClass
        )
        adapterClass!!.setDropDownViewResource(R.layout.item_spinner)
        spnClass.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parentView: AdapterView<*>?,
                selectedItemView: View?,
                position: Int,
                id: Long
            ) {
                // Maps the spinner position back to a class. For example, with classes [A id 7, B
                // id 9], position 2 gives classes[1], so idClass becomes 9. Position 0 gives 0 and
                // an empty name.
                idClass = if(position>=1){
                    simpleDataRun.classes[position-1].id
                } else {
                    0
                }

                className = if(position>=1){
                    simpleDataRun.classes[position-1].name
                } else {
                    ""
                }
            }

            override fun onNothingSelected(parentView: AdapterView<*>?) {}
        }
        spnClass.adapter = adapterClass

        // Finds the spinner position of the current idClass. With classes [A id 7, B id 9] and
        // idClass 9, idTemp becomes 2. If no class matches, the spinner stays at 0, and its first
        // selection callback then resets idClass to 0.
        var idTemp = 0


        simpleDataRun.classes.forEachIndexed { index, classRun ->
            if(classRun.id == idClass ){
                idTemp = index+1

            }

        }
        if(idTemp!=0){
            spnClass.setSelection(idTemp)
        }
        /* SPN CLASS */

        btnApply.setOnClickListener {
            // Apply starts a fresh search from page 0 with the current fields, refreshes the
            // summary label and closes the dialog.
            isLastPage=false
            isLoading=false
            pageSelected=0
            searchList()
            drawFilters()
            dialog.dismiss()
        }


        /* SPN School */
        val listSchool = ArrayList<String>()

        // Placeholder at position 0 means no sub-school filter. It matches the "School" default of
        // schoolName.
        listSchool.add("School")

        for(school in simpleDataRun.subSchoolRun){
            listSchool.add(school.name)
        }

        val adapterSchool = ArrayAdapter(
            this,
            R.layout.item_spinner, R.id.lblTextSpinner, listSchool
        )
        adapterSchool!!.setDropDownViewResource(R.layout.item_spinner)
        spnSchool.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parentView: AdapterView<*>?,
                selectedItemView: View?,
                position: Int,
                id: Long
            ) {
                // Same offset-by-one mapping as the class spinner: position n selects
                // subSchoolRun[n-1], and position 0 clears the filter.
                idSubSchool = if(position>=1){
                    simpleDataRun.subSchoolRun[position-1].id
                } else {
                    0
                }

                schoolName = if(position>=1){
                    simpleDataRun.subSchoolRun[position-1].name
                } else {
                    "School"
                }
            }

            override fun onNothingSelected(parentView: AdapterView<*>?) {}
        }
        // The spinner opens on the school of the current filter, or on "School" at position 0 when
        // there is none, so its first selection callback keeps idSubSchool and schoolName.
        spnSchool.adapter = adapterSchool
        spnSchool.setSelection(simpleDataRun.subSchoolRun.indexOfFirst { it.id == idSubSchool } + 1)



        // Window attributes are applied after show(). The dialog fills the screen width, and the
        // transparent background lets the layout's own background show.
        dialog.show()

        val window = dialog.window!!
        val layoutParams = window.attributes
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT
        window.attributes = layoutParams
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))


    }

    /**
     * Builds the one-line filter summary from the non-zero fields, in the order distance, class,
     * age, school. From the second item on, each one is prefixed with ", ". For example, distance
     * 5 with a school set gives the distance text, then ", ", then the school text. If no filter
     * is active, the label is empty.
     */
    private fun drawFilters(){
        var text =""

        if(distance!=0){
            text += String.format(getString(R.string.distance_filter),distance)
        }

        if(idClass!=0){
            text += if(text.isEmpty()){
                String.format(getString(R.string.class_name),className)
            } else {
                // The separator is added to the format string before formatting, so the class name
                // is still placed at the format argument.
                String.format(", "+getString(R.string.class_name),className)
            }
        }

        if(age!=0){
            text += if(text.isEmpty()){
                String.format(getString(R.string.age_filter),age)
            } else {
                String.format(", "+getString(R.string.age_filter),age)
            }
        }

        if(idSubSchool!=0){
            text += if(text.isEmpty()){
                String.format(getString(R.string.school_filter),schoolName)
            } else {
                String.format(", "+getString(R.string.school_filter),schoolName)
            }
        }

        lblFilters.text = text
    }

    /**
     * Fetches the lookup data used by both dialogs. On success it sets simpleDataRun. On failure
     * it only shows a toast, so the filter and request dialogs stay unavailable.
     */
    private fun loadSimpleData(){
        val call = buildApiClient(this)?.getSimpleData()
        call?.enqueue(object : Callback<SimpleDataRun> {

            override fun onResponse(call: Call<SimpleDataRun>, response: Response<SimpleDataRun>) {
                if(response.isSuccessful) {
                    // Assigned only when the response is successful. A non-success status leaves
                    // simpleDataRun unset and shows nothing.
                    simpleDataRun = response.body()!!

                }
            }

            override fun onFailure(call: Call<SimpleDataRun>, t: Throwable) {
                StyleableToast.Builder(this@CommunicationsActivity)
                    .text(getString(R.string.connect_error))
                    .textColor(Color.WHITE)
                    .backgroundColor(resources.getColor(R.color.Pink))
                    .show()
            }
        } )
    }

    /**
     * Requests one page of parents using the search text, pageSelected and all filter fields, with
     * distance sent in miles. The response either replaces the list (page 0) or appends to it, and
     * it updates the paging flags that the scroll listener checks.
     */
    private fun searchList(){
        progressBar.visibility=View.VISIBLE

        val call = buildApiClient(this)?.postGetListUsers(txtSearch.text.toString(),pageSelected,idClass,distance,
            age,"mi",idSubSchool)
        // Stays false when no API client could be built, so the scroll listener can try again on
        // the next scroll.
        isLoading = call != null
        call?.enqueue(object : Callback<ArrayList<ResultSearch>> {
            override fun onResponse(
                call: Call<ArrayList<ResultSearch>>,
                response: Response<ArrayList<ResultSearch>>
            ) {
                isLoading=false
                if(response.isSuccessful){
                    // An empty page marks the end of the results, which stops further
                    // loadMoreItems calls until a new search resets isLastPage.
                    isLastPage = response.body()!!.isEmpty()
                    // Page 0 swaps in the new list and rebuilds the adapter, because mAdapter is
                    // tied to the old allDrivers instance. Later pages add to that same list and
                    // only notify.
                    if(pageSelected==0){
                        allDrivers=response.body()!!
                        drawDrivers()
                    }else{
                        allDrivers.addAll(response.body()!!)
                        mAdapter.notifyDataSetChanged()
                    }

                    // Advances only after a successful response. A failed page is requested again
                    // with the same index on the next scroll.
                    pageSelected++
                } else {
                    // Status 411 shows the system-closed message. Any other failed status is
                    // passed over without a message, but the progress bar is still hidden below.
                    if(!response.isSuccessful && response.code() == 411){
                        val message = getString(R.string.system_closed)
                        showFailToast(this@CommunicationsActivity,message)
                    }
                }

                progressBar.visibility=View.GONE
            }

            override fun onFailure(call: Call<ArrayList<ResultSearch>>, t: Throwable) {
                isLoading=false
                progressBar.visibility=View.GONE
                StyleableToast.Builder(this@CommunicationsActivity)
                    .text(getString(R.string.connect_error))
                    .textColor(Color.WHITE)
                    .backgroundColor(resources.getColor(R.color.Pink))
                    .show()
            }

        })
    }


    /**
     * Toggles the empty label and builds a new adapter over the current allDrivers. Each bind
     * reads the row straight from allDrivers by position, so the adapter and that list must stay
     * the same instance until the next page-0 search.
     */
    private fun drawDrivers(){

        if(allDrivers.isEmpty()){
            lblEmptyParents.visibility=View.VISIBLE
        }else{
            lblEmptyParents.visibility=View.GONE
        }
        // RecyclerAdapter is given the holder class, the row layout and the list. Only the binding
        // is overridden here.
        mAdapter = object : RecyclerAdapter<ViewHolderImpl>(allDrivers, R.layout.item_parent_search, ViewHolderImpl::class.java) {
            override fun onBindViewHolder(vh: ViewHolderImpl, position: Int) {


                vh.lblName.text = allDrivers[position].name
                vh.lblSchool.text = allDrivers[position].school


                // A distance of exactly 0.0 hides the label with INVISIBLE rather than GONE, so
                // the row keeps its layout.
                if(allDrivers[position].distance == 0.0){
                    vh.lblDistance.visibility = View.INVISIBLE
                } else {
                    vh.lblDistance.visibility = View.VISIBLE
                    vh.lblDistance.text = String.format(getString(R.string.miles_away),allDrivers[position].distance)
                }



                // The unread badge shows when isNewMessage is 1. The idToRead check that follows
                // can still hide it for the last chatted user.
                if(allDrivers[position].isNewMessage==1){
                    vh.clNumber.visibility=View.VISIBLE
                }else{
                    vh.clNumber.visibility=View.GONE
                }

                if(allDrivers[position].idUser == idToRead){
                    vh.clNumber.visibility=View.GONE
                }

                val imgChat = vh.imgChat
                // The click handlers capture this bind's position. Opening a chat creates the room
                // with the row's idUser, and only a successful response marks that user as read
                // and opens the chat.
                imgChat.setOnClickListener {
                    progressBar.visibility = View.VISIBLE
                    val call = buildApiClient(this@CommunicationsActivity)?.postCreateChat(allDrivers[position].idUser)
                    call?.enqueue(object : Callback<Room> {

                        override fun onResponse(call: Call<Room>, response: Response<Room>) {
                            progressBar.visibility = View.GONE
                            if(response.isSuccessful){
                                // Set before the chat opens, so the redraw in onActivityResult
                                // hides this row's badge.
                                idToRead = allDrivers[position].idUser
                                val intent = Intent(this@CommunicationsActivity, ChatSchoolRunActivity::class.java)
                                intent.putExtra("room",response.body())
                                startActivityForResult(intent,1)
                            }
                        }

                        override fun onFailure(call: Call<Room>, t: Throwable) {
                            val message = getString(R.string.connect_error)
                            showFailToast(this@CommunicationsActivity,message)
                            progressBar.visibility = View.GONE
                        }
                    })
                }

                val imgRequest = vh.imgRequest
                // The request dialog needs the children and stops in simpleDataRun, so taps do
                // nothing until it is loaded.
                imgRequest.setOnClickListener {
                    if(::simpleDataRun.isInitialized) showDialogRequest(allDrivers[position])
                }
            }
        }

        recyParents.adapter = mAdapter
    }

    /**
     * A RESULT_OK return from the chat (request code 1) rebinds every row, which applies the
     * idToRead badge hiding.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if(resultCode == Activity.RESULT_OK){
            when(requestCode){
                1 ->{
                    mAdapter.notifyDataSetChanged()
                }
            }
        }

    }

    /**
     * Collects a travel request for the chosen parent: child, stop, direction, date range and
     * weekdays. The request goes to postSendRequest only when at least one day is checked. Spinner
     * listeners and date listeners write into local variables and shared calendars, which Apply
     * reads when pressed.
     */
    private fun showDialogRequest(resultSearch: ResultSearch){
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_send_request)


        val imgClose = dialog.findViewById<ImageView>(R.id.imgClose)
        val lblClass = dialog.findViewById<TextView>(R.id.textView44)
        val spnClass = dialog.findViewById<Spinner>(R.id.spnClass)
        val imgSpnClass = dialog.findViewById<ImageView>(R.id.imgSpnClass)
        val lblDropoff = dialog.findViewById<TextView>(R.id.textView45)
        val spnStop = dialog.findViewById<Spinner>(R.id.spnStop)
        val imgSpnStop = dialog.findViewById<ImageView>(R.id.imgSpnStop)
        val spnTypeTravel = dialog.findViewById<Spinner>(R.id.spnTypeTravel)
        val spnStartDate = dialog.findViewById<TextView>(R.id.spnStartDateChangeRouteSbt)
        val spnEndDate = dialog.findViewById<TextView>(R.id.spnEndDateChangeRouteSbt)
        val chkMonday = dialog.findViewById<CheckBox>(R.id.chkMondayChangeRouteSbt)
        val chkTuesday = dialog.findViewById<CheckBox>(R.id.chkTuesdayChangeRouteSbt)
        val chkWednesday = dialog.findViewById<CheckBox>(R.id.chkWednesdayChangeRouteSbt)
        val chkThursday = dialog.findViewById<CheckBox>(R.id.chkThursdayChangeRouteSbt)
        val chkFriday = dialog.findViewById<CheckBox>(R.id.chkFridayChangeRouteSbt)
        val chkSaturday = dialog.findViewById<CheckBox>(R.id.chkSaturdayChangeRouteSbt)
        val chkSunday = dialog.findViewById<CheckBox>(R.id.chkSundayChangeRouteSbt)
        val btnApply = dialog.findViewById<Button>(R.id.btnApply)

        // These stay 0 until their spinner reports a first selection. Setting a non-empty adapter
        // selects position 0, which fills them with the first child and the first stop.
        var idChild = 0
        var idStop = 0
        // Defaults to the first direction entry, matching the spinner's initial position 0.
        var typeTravel = getString(R.string.to_school)

        if(userLogged?.permission == UserTypes.USER.type){
            lblClass.visibility=View.VISIBLE
            spnClass.visibility=View.VISIBLE
            imgSpnClass.visibility=View.VISIBLE
        }

        imgClose.setOnClickListener {
            dialog.dismiss()
        }


        // sdf formats dates for display in the text views and is parsed back on Apply. sdfApi
        // produces the yyyy-MM-dd form sent to the server.
        val sdf = SimpleDateFormat("dd/MM/yyyy")
        val sdfApi = SimpleDateFormat("yyyy-MM-dd", Locale.US)


        // These listeners are stored in activity fields and replaced each time this dialog opens.
        // The calendars they update are also activity fields, so a later dialog's pickers open on
        // the dates chosen last time.
        startDate = DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
            startDayCalendar.set(Calendar.YEAR, year)
            startDayCalendar.set(Calendar.MONTH, monthOfYear)
            startDayCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
            spnStartDate.text = sdf.format(startDayCalendar.time)
        }

        endDate = DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
            endDayCalendar.set(Calendar.YEAR, year)
            endDayCalendar.set(Calendar.MONTH, monthOfYear)
            endDayCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
            spnEndDate.text = sdf.format(endDayCalendar.time)
        }

        spnStartDate.setOnClickListener {
            val datePickerDialog = DatePickerDialog(
                this,
                R.style.AppThemeDatePicker,
                startDate,
                startDayCalendar.get(Calendar.YEAR),
                startDayCalendar.get(Calendar.MONTH),
                startDayCalendar.get(Calendar.DAY_OF_MONTH)
            )
            // The start picker cannot go earlier than today. The end picker at 596 is bound by the
            // start value, so an end date can never be picked before the start date.
            datePickerDialog.datePicker.minDate = System.currentTimeMillis()
            datePickerDialog.show()

        }

        spnEndDate.setOnClickListener {
            val datePickerDialog = DatePickerDialog(
                this,
                R.style.AppThemeDatePicker,
                endDate,
                endDayCalendar.get(Calendar.YEAR),
                endDayCalendar.get(Calendar.MONTH),
                endDayCalendar.get(Calendar.DAY_OF_MONTH)
            )
            // The end picker's lower bound is read from startDayCalendar when the end field is
            // tapped.
            datePickerDialog.datePicker.minDate = startDayCalendar.timeInMillis
            datePickerDialog.show()

        }

        /* SPN CHILD */
        val listChild = ArrayList<String>()

        // Spinner position n maps directly to children[n] because this list has no placeholder.
        for(child in simpleDataRun.children){
            listChild.add(child.name)
        }

        val adapterMilage = ArrayAdapter(
            this,
            R.layout.item_spinner, R.id.lblTextSpinner, listChild
        )
        adapterMilage.setDropDownViewResource(R.layout.item_spinner)
        spnClass.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parentView: AdapterView<*>?,
                selectedItemView: View?,
                position: Int,
                id: Long
            ) {
                // Reads the child by position. This spinner is filled with children although its
                // id is spnClass.
                idChild = simpleDataRun.children[position].id
            }

            override fun onNothingSelected(parentView: AdapterView<*>?) {}
        }
        spnClass.adapter = adapterMilage
        /* SPN CHILD */

        /* SPN STOP */
        val listStops = ArrayList<String>()

        for(stop in simpleDataRun.stops){
            listStops.add(stop.name)
        }

        val adapterStops = ArrayAdapter(
            this,
            R.layout.item_spinner, R.id.lblTextSpinner, listStops
        )
        adapterStops.setDropDownViewResource(R.layout.item_spinner)
        spnStop.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parentView: AdapterView<*>?,
                selectedItemView: View?,
                position: Int,
                id: Long
            ) {
                // idStop keeps the last chosen stop even while the stop controls are hidden for
                // the from-school direction.
                idStop = simpleDataRun.stops[position].id
            }

            override fun onNothingSelected(parentView: AdapterView<*>?) {}
        }
        spnStop.adapter = adapterStops
        /* SPN Stop */

        /* SPN TYPE TRAVE */
        val listTypeTravel = ArrayList<String>()
        listTypeTravel.add(getString(R.string.to_school))
        listTypeTravel.add(getString(R.string.from_school))

        val adapterTypeTravel = ArrayAdapter(
            this,
            R.layout.item_spinner, R.id.lblTextSpinner, listTypeTravel
        )
        adapterTypeTravel.setDropDownViewResource(R.layout.item_spinner)
        spnTypeTravel.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parentView: AdapterView<*>?,
                selectedItemView: View?,
                position: Int,
                id: Long
            ) {
                // Position 0 is to school and shows the drop-off stop controls. Position 1 is from
                // school and hides them. typeTravel carries the localized label that is later sent
                // to the server.
                if(position == 0){
                    typeTravel = getString(R.string.to_school)
                    lblDropoff.visibility=View.VISIBLE
                    spnStop.visibility=View.VISIBLE
                    imgSpnStop.visibility=View.VISIBLE
                }else {
                    typeTravel = getString(R.string.from_school)
                    lblDropoff.visibility=View.GONE
                    spnStop.visibility=View.GONE
                    imgSpnStop.visibility=View.GONE
                }
            }

            override fun onNothingSelected(parentView: AdapterView<*>?) {}
        }
        spnTypeTravel.adapter = adapterTypeTravel
        /* SPN TYPE TRAVE */

        btnApply.setOnClickListener {

            // Builds a comma-separated list of checked days in Monday-to-Sunday order. For
            // example, Monday and Wednesday checked give "monday,wednesday". With nothing checked
            // the string stays empty, and the request is not sent.
            var days = ""


            if(chkMonday.isChecked){
                days += if(days.isEmpty()){
                    "monday"
                } else {
                    ",monday"
                }
            }

            if(chkTuesday.isChecked){
                days += if(days.isEmpty()){
                    "tuesday"
                } else {
                    ",tuesday"
                }
            }

            if(chkWednesday.isChecked){
                days += if(days.isEmpty()){
                    "wednesday"
                } else {
                    ",wednesday"
                }
            }

            if(chkThursday.isChecked){
                days += if(days.isEmpty()){
                    "thursday"
                } else {
                    ",thursday"
                }
            }

            if(chkFriday.isChecked){
                days += if(days.isEmpty()){
                    "friday"
                } else {
                    ",friday"
                }
            }

            if(chkSaturday.isChecked){
                days += if(days.isEmpty()){
                    "saturday"
                } else {
                    ",saturday"
                }
            }

            if(chkSunday.isChecked){
                days += if(days.isEmpty()){
                    "sunday"
                } else {
                    ",sunday"
                }
            }


            // An unchanged start field still shows the today label, which becomes the current
            // date. Otherwise the displayed dd/MM/yyyy text is parsed and reformatted as
            // yyyy-MM-dd.
            val startDate = if(spnStartDate.text.toString() == getString(R.string.today)){
                sdfApi.format(Date())
            }else{
                sdfApi.format(sdf.parse(spnStartDate.text.toString()))
            }

            // An end field still showing the optional label is sent as an empty string.
            val endDate = if(spnEndDate.text.toString() == getString(R.string.optional)){
                ""
            }else{
                sdfApi.format(sdf.parse(spnEndDate.text.toString()))
            }


            // Non-parent users send the request for themselves
            if(userLogged?.permission != UserTypes.USER.type){
                // For these users the logged user's idUserapp replaces any child picked in the
                // spinner.
                idChild = userLogged?.idUserapp!!
            }


            // With no day checked, only a toast is shown and the dialog stays open.
            if(days.isNotEmpty()){
                val call = buildApiClient(this)?.postSendRequest(idChild,resultSearch.idUser,startDate,endDate,days,typeTravel,idStop)
                call?.enqueue(object : Callback<ResponseBody>{
                    override fun onResponse(
                        call: Call<ResponseBody>,
                        response: Response<ResponseBody>
                    ) {
                        if(response.isSuccessful){
                            StyleableToast.Builder(this@CommunicationsActivity)
                                .text(getString(R.string.resquest_success))
                                .textColor(Color.WHITE)
                                .backgroundColor(resources.getColor(R.color.Green))
                                .show()

                            // The dialog closes only on success. A non-success response leaves it
                            // open and shows the connection-error toast.
                            dialog.dismiss()
                        } else {
                            StyleableToast.Builder(this@CommunicationsActivity)
                                .text(getString(R.string.connect_error))
                                .textColor(Color.WHITE)
                                .backgroundColor(resources.getColor(R.color.Pink))
                                .show()
                        }
                    }

                    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                        StyleableToast.Builder(this@CommunicationsActivity)
                            .text(getString(R.string.connect_error))
                            .textColor(Color.WHITE)
                            .backgroundColor(resources.getColor(R.color.Pink))
                            .show()
                    }

                })
            }else{
                StyleableToast.Builder(this)
                    .text(getString(R.string.select_day_least))
                    .textColor(Color.WHITE)
                    .backgroundColor(resources.getColor(R.color.Pink))
                    .show()
            }


        }

        // Unlike the filter dialog, this one fills both the width and the height of the screen.
        dialog.show()

        val window = dialog.window!!
        val layoutParams = window.attributes
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT
        window.attributes = layoutParams
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    /**
     * Holds the views of one item_parent_search row, each looked up once, so onBindViewHolder only
     * sets their content and listeners.
     */
    class ViewHolderImpl(val view: View) : RecyclerView.ViewHolder(view) {

        val lblName: TextView = view.findViewById(R.id.lblName)
        val lblDistance: TextView = view.findViewById(R.id.lblDistance)
        val imgChat: ImageView = view.findViewById(R.id.imgChat)
        val imgRequest: ImageView = view.findViewById(R.id.imgRequest)
        val clNumber: ConstraintLayout = view.findViewById(R.id.clNumber)
        val lblSchool: TextView = view.findViewById(R.id.lblSchool)
    }


     /**
      * Assigned on each showDialogRequest call before any picker can be opened.
      */
     lateinit var startDate: DatePickerDialog.OnDateSetListener
     lateinit var endDate: DatePickerDialog.OnDateSetListener
     /**
      * Shared by the start and end pickers and by the end picker's minDate. They start at the time
      * the activity is created and keep later picks for the activity's lifetime.
      */
     var startDayCalendar = Calendar.getInstance()
     var endDayCalendar = Calendar.getInstance()


    /**
     * Calls loadMoreItems when the list is scrolled to its last item, unless the owner reports a
     * load in progress or no further pages. The owner has to set isLoading before its request
     * returns, or more scroll events can start duplicate loads.
     */
    abstract class PaginationScrollListener
        (var layoutManager: LinearLayoutManager) : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)

            // childCount is the number of rows attached on screen, and itemCount is the adapter's
            // total.
            val visibleItemCount = layoutManager.childCount
            val totalItemCount = layoutManager.itemCount
            val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()

            if (!isLoading() && !isLastPage()) {
                // True once the last item is on screen. For example, with 20 items, the first
                // visible at 14 and 6 visible, 14 + 6 >= 20 triggers a load. The position check
                // skips the -1 that an empty list returns.
                if (visibleItemCount + firstVisibleItemPosition >= totalItemCount
                    && firstVisibleItemPosition >= 0
                ) {
                    loadMoreItems()
                }
            }
        }

        // Implemented by the activity as another searchList call with the current pageSelected.
        abstract fun loadMoreItems()

        abstract fun isLastPage(): Boolean

        abstract fun isLoading(): Boolean
    }

    /**
     * Back gives the same RESULT_OK as the close icon.
     */
    override fun onBackPressed() {
        setResult(Activity.RESULT_OK)
        finish()
    }
}
