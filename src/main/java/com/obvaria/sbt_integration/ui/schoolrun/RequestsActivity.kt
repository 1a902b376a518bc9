/*
 * Shows the current user's travel requests in a vertical list and lets them cancel their own
 * requests or accept or reject incoming ones. onCreate sets up the list and calls loadRequests,
 * which fetches the requests from the API into allRequests and then calls drawRequest to build a
 * new adapter over them. Each row is filled from one Request, with server date strings converted
 * to display formats by the four shared SimpleDateFormat fields. A status change sent from a row
 * reloads the list once the server answers, and row buttons do nothing while the progress bar is
 * showing.
 */
package com.obvaria.sbt_integration.ui.schoolrun

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.schoolrun.model.Request
import com.obvaria.sbt_integration.utils.UserTypes
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.userLogged
import com.muddzdev.styleabletoastlibrary.StyleableToast
import es.alesagal.recycleradapter.RecyclerAdapter
import kotlinx.android.synthetic.main.activity_requests.*
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * The screen returns RESULT_OK to its caller whether it is left through the close icon or the back
 * button.
 */
class RequestsActivity : AppCompatActivity() {

    /**
     * Assigned only in drawRequest, after a successful load. A new adapter replaces the old one
     * each time.
     */
    private lateinit var mAdapter :  RecyclerAdapter<RequestsActivity.ViewHolderImpl>
    /**
     * Replaced as a whole on each successful load. Row binding reads from this list by adapter
     * position, so it must stay the list the current adapter was built from.
     */
    var allRequests = ArrayList<Request>()

    /**
     * Converts the server's full timestamp (year-month-day with seconds) into day/month/year with
     * hours and minutes, dropping the seconds. Both formats use the device's default locale.
     */
    val simpleDB = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
    val simplePretty = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault())

    /**
     * Date-only pair for dateStart and dateEnd, converting year-month-day into day/month/year.
     */
    val simpleDBDate = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
    val simplePrettyDate = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_requests)

        // Setting the result before finish() makes the caller receive RESULT_OK.
        imgClose.setOnClickListener {
            setResult(RESULT_OK)
            finish()
        }

        // The layout manager is attached before loading starts, so the adapter that drawRequest
        // attaches later can lay out its rows at once.
        setupRecycler()

        loadRequests()
    }

    private fun setupRecycler(){
        val recyLayout = LinearLayoutManager(this)
        recyLayout.orientation = LinearLayoutManager.VERTICAL
        recyRequests.layoutManager = recyLayout

    }

    /**
     * Called only from loadRequests after a successful response, so it always works on freshly
     * loaded data.
     */
    private fun drawRequest() {
        // Shows the empty-state label when the server returned no requests and hides it otherwise.
        if(allRequests.isEmpty())
            lblEmptyRequests.visibility = View.VISIBLE
        else
            lblEmptyRequests.visibility = View.GONE
        // Rebuilding the adapter is how a reloaded list reaches the screen. Nothing else tells the
        // RecyclerView that allRequests changed.
        mAdapter = object : RecyclerAdapter<RequestsActivity.ViewHolderImpl>(allRequests, R.layout.item_request, RequestsActivity.ViewHolderImpl::class.java) {
            @SuppressLint("SetTextI18n")
            override fun onBindViewHolder(viewHolder: ViewHolderImpl, position: Int) {
                // Any permission other than the USER type gets the driver label. Only USER gets
                // the parent label.
                if(userLogged?.permission != UserTypes.USER.type)
                    viewHolder.lblParentTitle.text = getString(R.string.driver)
                else
                    viewHolder.lblParentTitle.text = getString(R.string.parent)

                viewHolder.lblParent.text = allRequests[position].parentName
                viewHolder.lblPassenger.text = allRequests[position].studentName
                // SimpleDateFormat.parse throws ParseException when the string does not match the
                // pattern, and that exception is not caught here.
                viewHolder.lblCreated.text = simplePretty.format(simpleDB.parse(allRequests[position].created))

                // Only the exact string "inbound" shows the stop name. Any other value is shown as
                // outbound and hides the stop label.
                if(allRequests[position].typeTravel == "inbound"){
                    viewHolder.lblType.text = String.format(getString(R.string.type_travel), getString(R.string.inbound_low))
                    viewHolder.lblNameStop.visibility = View.VISIBLE
                    viewHolder.lblNameStop.text = String.format(getString(R.string.drop_off_stop_name), allRequests[position].nameStop)
                }else{
                    viewHolder.lblType.text = String.format(getString(R.string.type_travel), getString(R.string.outbound_low))
                    viewHolder.lblNameStop.visibility = View.GONE
                }

                // The start date is converted from year-month-day to day/month/year before it is
                // placed into the from_date text.
                viewHolder.lblDateFrom.text = String.format(getString(R.string.from_date), simplePrettyDate.format(simpleDBDate.parse(allRequests[position].dateStart)))
                // an empty end date means the request lasts until the end of the course
                if(allRequests[position].dateEnd == "0000-00-00")
                    viewHolder.lblDateTo.text = getString(R.string.end_of_course)
                else
                    viewHolder.lblDateTo.text = String.format(getString(R.string.to_date), simplePrettyDate.format(simpleDBDate.parse(allRequests[position].dateEnd)))


                // Each weekday name the server sends is turned into a localized, comma-separated
                // list. For example, ["monday", "friday"] becomes the monday and friday strings
                // joined by ", ".
                viewHolder.lblDays.text = String.format(getString(R.string.days), getWeekDaysSelected(allRequests[position].weekdays))

                // Rows are recycled, so each branch sets the visibility of all three buttons.
                // Otherwise a row could keep the buttons of the request it showed before.
                if(allRequests[position].isMine){
                    viewHolder.lblTypeRequest.text = getString(R.string.outgoing_request)
                    viewHolder.imgType.setImageDrawable(resources.getDrawable(R.drawable.img_request_mine))
                    viewHolder.btnAccept.visibility = View.GONE
                    viewHolder.btnReject.visibility = View.GONE
                    viewHolder.btnCancel.visibility = View.VISIBLE

                    // The visible progress bar acts as a busy flag. A tap while a load or another
                    // status change is running is ignored.
                    viewHolder.btnCancel.setOnClickListener {
                        if(progressBar.visibility == View.GONE){
                            progressBar.visibility = View.VISIBLE
                            // The server is asked to set this request's status to "cancelled". If
                            // buildApiClient returns null, no call is made.
                            val service = buildApiClient(this@RequestsActivity)?.postChangeRequestStatus(allRequests[position].idRequest, "cancelled")
                            service?.enqueue(object : Callback<ResponseBody> {
                                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                                    progressBar.visibility = View.GONE
                                    // A non-successful HTTP answer only shows a toast. The list is
                                    // still reloaded, so the row shows whatever status the server
                                    // now holds.
                                    if (!response.isSuccessful)
                                        StyleableToast.Builder(this@RequestsActivity)
                                            .text(getString(R.string.connect_error))
                                            .textColor(Color.WHITE)
                                            .backgroundColor(resources.getColor(R.color.Pink))
                                            .show()
                                    // loadRequests shows the progress bar again, so the buttons
                                    // stay blocked until the refreshed list arrives.
                                    loadRequests()
                                }

                                // On a network failure the list is not reloaded, so the row keeps
                                // its old state.
                                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                                    StyleableToast.Builder(this@RequestsActivity)
                                        .text(getString(R.string.connect_error))
                                        .textColor(Color.WHITE)
                                        .backgroundColor(resources.getColor(R.color.Pink))
                                        .show()
                                    progressBar.visibility = View.GONE
                                }
                            })
                        }
                    }
                }else{
                    // An incoming request offers accept and reject, and the cancel button is
                    // hidden.
                    viewHolder.lblTypeRequest.text = getString(R.string.incoming_request)
                    viewHolder.imgType.setImageDrawable(resources.getDrawable(R.drawable.img_request_no_mine))
                    viewHolder.btnCancel.visibility = View.GONE
                    viewHolder.btnAccept.visibility = View.VISIBLE
                    viewHolder.btnReject.visibility = View.VISIBLE

                    viewHolder.btnAccept.setOnClickListener {
                        if(progressBar.visibility == View.GONE){
                            progressBar.visibility = View.VISIBLE
                            // Same flow as cancel, but the status sent is "accepted".
                            val service = buildApiClient(this@RequestsActivity)?.postChangeRequestStatus(allRequests[position].idRequest, "accepted")
                            service?.enqueue(object : Callback<ResponseBody> {
                                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                                    progressBar.visibility = View.GONE
                                    if (!response.isSuccessful)
                                        StyleableToast.Builder(this@RequestsActivity)
                                            .text(getString(R.string.connect_error))
                                            .textColor(Color.WHITE)
                                            .backgroundColor(resources.getColor(R.color.Pink))
                                            .show()
                                    // The reload runs after both success and error answers, so the
                                    // row reflects the server's state either way.
                                    loadRequests()
                                }

                                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                                    StyleableToast.Builder(this@RequestsActivity)
                                        .text(getString(R.string.connect_error))
                                        .textColor(Color.WHITE)
                                        .backgroundColor(resources.getColor(R.color.Pink))
                                        .show()
                                    progressBar.visibility = View.GONE
                                }
                            })
                        }
                    }

                    viewHolder.btnReject.setOnClickListener {
                        if(progressBar.visibility == View.GONE){
                            progressBar.visibility = View.VISIBLE
                            // Same flow as cancel, but the status sent is "rejected".
                            val service = buildApiClient(this@RequestsActivity)?.postChangeRequestStatus(allRequests[position].idRequest, "rejected")
                            service?.enqueue(object : Callback<ResponseBody> {
                                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                                    progressBar.visibility = View.GONE
                                    if (!response.isSuccessful)
                                        StyleableToast.Builder(this@RequestsActivity)
                                            .text(getString(R.string.connect_error))
                                            .textColor(Color.WHITE)
                                            .backgroundColor(resources.getColor(R.color.Pink))
                                            .show()
                                    // Reloading after an error answer as well keeps the list in
                                    // step with the server.
                                    loadRequests()
                                }

                                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                                    StyleableToast.Builder(this@RequestsActivity)
                                        .text(getString(R.string.connect_error))
                                        .textColor(Color.WHITE)
                                        .backgroundColor(resources.getColor(R.color.Pink))
                                        .show()
                                    progressBar.visibility = View.GONE
                                }
                            })
                        }
                    }
                }

                // This check runs after the isMine branch, so for accepted requests it overrides
                // that branch's label and hides every button, whoever made the request.
                if(allRequests[position].status == "accepted"){
                    viewHolder.lblTypeRequest.text = getString(R.string.accepted_request)
                    viewHolder.btnAccept.visibility = View.GONE
                    viewHolder.btnReject.visibility = View.GONE
                    viewHolder.btnCancel.visibility = View.GONE
                }

            }
        }
        recyRequests.adapter = mAdapter

    }

    /**
     * Values are joined in the order the list gives them, and unknown strings are skipped. An
     * empty list gives an empty string, and a repeated day appears twice. The ", " separator is
     * added only once something has already been appended.
     */
    fun getWeekDaysSelected(weekDaysSelected: ArrayList<String>) : String{
        var cadena = ""
        for (day in weekDaysSelected)
            when(day){
                "monday" ->{
                    if(cadena.isEmpty())
                        cadena += getString(R.string.monday)
                    else
                        cadena += ", "+ getString(R.string.monday)
                }

                "tuesday" ->{
                    if(cadena.isEmpty())
                        cadena += getString(R.string.tuesday)
                    else
                        cadena += ", "+ getString(R.string.tuesday)
                }
                "wednesday" ->{
                    if(cadena.isEmpty())
                        cadena += getString(R.string.wednesday)
                    else
                        cadena += ", "+ getString(R.string.wednesday)
                }

                "thursday" ->{
                    if(cadena.isEmpty())
                        cadena += getString(R.string.thursday)
                    else
                        cadena += ", "+ getString(R.string.thursday)
                }

                "friday"->{
                    if(cadena.isEmpty())
                        cadena += getString(R.string.friday)
                    else
                        cadena += ", "+ getString(R.string.friday)
                }

                "saturday"->{
                    if(cadena.isEmpty())
                        cadena += getString(R.string.saturday)
                    else
                        cadena += ", "+ getString(R.string.saturday)
                }

                "sunday"->{
                    if(cadena.isEmpty())
                        cadena += getString(R.string.sunday)
                    else
                        cadena += ", "+ getString(R.string.sunday)
                }
            }

        // For ["tuesday", "holiday", "sunday"], the result is the tuesday and sunday strings
        // joined by ", ". "holiday" matches no case and is skipped.
        return cadena
    }

    /**
     * Called from onCreate and after every status change answered by the server. It sets the
     * progress bar before the call, which also blocks the row buttons until the call ends.
     */
    fun loadRequests(){
        progressBar.visibility = View.VISIBLE
        val requests = buildApiClient(this)?.getRequests()
        requests?.enqueue(object : Callback<ArrayList<Request>> {
            override fun onResponse(call: Call<ArrayList<Request>>, response: Response<ArrayList<Request>>) {
                // On a non-successful answer the current list and adapter are kept, and no toast
                // is shown. The progress bar is hidden in every case.
                if (response.isSuccessful){
                    allRequests = response.body()!!
                    drawRequest()
                }
                progressBar.visibility = View.GONE
            }

            // On a network failure the previous list stays on screen, and a toast is shown.
            override fun onFailure(call: Call<ArrayList<Request>>, t: Throwable) {
                StyleableToast.Builder(this@RequestsActivity)
                    .text(getString(R.string.connect_error))
                    .textColor(Color.WHITE)
                    .backgroundColor(resources.getColor(R.color.Pink))
                    .show()
                progressBar.visibility = View.GONE
            }
        })
    }

    /**
     * Back behaves like the close icon: it returns RESULT_OK and finishes.
     */
    override fun onBackPressed() {
        setResult(RESULT_OK)
        finish()
    }

    /**
     * Looks up every row view once, when the holder is created, so binding only sets values. Each
     * id must exist in R.layout.item_request, because the fields are non-null.
     */
    class ViewHolderImpl(view: View) : RecyclerView.ViewHolder(view) {
        val view = view
        val lblParent: TextView = view.findViewById(R.id.lblParent)
        val imgType: ImageView = view.findViewById(R.id.imgType)
        val lblParentTitle: TextView = view.findViewById(R.id.lblParentTitle)
        val lblPassenger: TextView = view.findViewById(R.id.lblPassenger)
        val lblType: TextView = view.findViewById(R.id.lblType)
        val lblNameStop: TextView = view.findViewById(R.id.lblNameStop)
        val lblDateFrom: TextView = view.findViewById(R.id.lblDateFrom)
        val lblDateTo: TextView = view.findViewById(R.id.lblDateTo)
        val lblDays: TextView = view.findViewById(R.id.lblDays)
        val lblCreated: TextView = view.findViewById(R.id.lblCreated)
        val btnAccept: Button = view.findViewById(R.id.btnAccept)
        val btnReject: Button = view.findViewById(R.id.btnReject)
        val btnCancel: Button = view.findViewById(R.id.btnCancel)
        val lblTypeRequest : TextView = view.findViewById(R.id.lblTypeRequest)
    }
}
