/*
 * Runs the chat screen for one room. Past messages are paged from the HTTP API into a
 * reverse-ordered list, while live messages, typing status and join/leave events travel over a
 * Socket.IO connection. onCreate reads the room from the intent, wires the listeners, builds the
 * list, requests the first history page and then opens the socket. Sending stays blocked until
 * that first request ends. Attachments pass through a permission check, a picker or the camera,
 * and an upload to the API, and are then announced on the socket. Messages, typing names and
 * paging state are activity fields shared by the HTTP callbacks and the socket listeners, and both
 * kinds of handler run on the UI thread.
 */
package com.obvaria.sbt_integration.ui.schoolrun

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.DatePicker
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.obvaria.sbt_integration.BuildConfig
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.chat.model.FileUpload
import com.obvaria.sbt_integration.ui.chat.model.Message
import com.obvaria.sbt_integration.ui.chat.model.Room
import com.obvaria.sbt_integration.ui.schoolrun.model.SimpleDataRun
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.copyInputStreamToFile
import com.obvaria.sbt_integration.utils.httpBaseUrl
import com.obvaria.sbt_integration.utils.mSocket
import com.obvaria.sbt_integration.utils.playSound
import com.obvaria.sbt_integration.utils.receiveNotification
import com.obvaria.sbt_integration.utils.savebitmap
import com.obvaria.sbt_integration.utils.showFailToast
import com.obvaria.sbt_integration.utils.userLogged
import com.obvaria.sbt_integration.utils.UserTypes
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener
import com.muddzdev.styleabletoastlibrary.StyleableToast
import es.alesagal.recycleradapter.RecyclerAdapter
import io.socket.client.IO
import io.socket.emitter.Emitter
import kotlinx.android.synthetic.main.activity_chat_school_run.*
import java.io.File
import java.io.IOException
import java.security.KeyStore
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ChatSchoolRunActivity : AppCompatActivity() {
    /**
     * Socket.IO event names. Events match only by exact string. EVENT_TYPING is both emitted by
     * sendTypingStatus and listened to by onTypingStatus.
     */
    private val EVENT_SEND_MESSAGE = "createMessage"
    private val RECEIVE_MESSAGE = "newMessage"
    private val EVENT_JOIN = "join"
    private val EVENT_LEAVE = "leave"
    private val EVENT_TYPING = "isTyping"
    /**
     * The scroll listener in configList reads isLoading and isLastPage to decide whether to page.
     * loadMoreItems sets isLoading before each fetch, and either downloadHistory callback clears
     * it.
     */
    var isLoading = false
    var isLastPage = false
    /**
     * Becomes true once the first history request ends, whether it succeeded or failed. Until then
     * sendMessage shows a toast instead of sending, and onNewMessageReceive drops incoming
     * messages.
     */
    var isFirstDownloaded = false
    /**
     * Senders currently typing in this room, with no duplicates because onTypingStatus checks
     * contains before adding. A received message also removes its sender. updateLabelTypingInGroup
     * renders this list.
     */
    internal val namesOfTypings = ArrayList<String>()
    lateinit var room:Room
    /**
     * Time of the latest keystroke in the current typing burst. Null means no "typing true" is
     * outstanding, so the next keystroke emits one.
     */
    var dateTyping:Date? = null
    /**
     * True while uploadAttach waits for the server. onBackPressed refuses to leave while it is
     * set.
     */
    var isUploading = false
    /**
     * Index 0 holds the newest entry. Local sends and socket messages are inserted at 0, and
     * history pages are appended after them. With the reversed layout manager, index 0 is drawn at
     * the bottom.
     */
    var allHistory = arrayListOf<Message>()
    /**
     * Index of the next history page to request. Only a successful response with a body advances
     * it, so a failed page is requested again on the next scroll.
     */
    var pageSelected = 0
    val formatPrettyMinutes = SimpleDateFormat("HH:mm")
    /**
     * Timestamp format for locally created messages. It is fixed to Locale.US so digits and
     * separators do not follow the device locale.
     */
    val formatBD = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
    /**
     * Request codes for startActivityForResult. onActivityResult tells gallery (0), camera (1),
     * document (2) and reload (6) results apart only by these values, so they must stay distinct.
     */
    private var SELECTED_FILE = 0
    /**
     * createImageFile sets this before the camera starts. The camera result is then read from this
     * path, not from the returned intent.
     */
    private var currentPhotoPath = ""
    private val REQUEST_CAMERA = 1
    private val REQUEST_DOCUMENT = 2
    internal lateinit var mAdapter: RecyclerAdapter<ViewHolderImpl>
    private val REQUEST_RELOAD_TITLE_AND_IMAGE = 6
    /**
     * Set only when the intent carries a simpleData extra. showChatOrRequest checks isInitialized
     * before opening the request dialog, which reads children and stops from it.
     */
    internal lateinit var simpleDataRun:SimpleDataRun
    /**
     * The adapter is created in configList before downloadHistory runs, because the history
     * callback calls mAdapter.setData. The socket is opened last, once the room and the list
     * exist.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat_school_run)
        this.room = intent.getSerializableExtra("room") as Room
        if (intent.getSerializableExtra("simpleData") != null)
            this.simpleDataRun = intent.getSerializableExtra("simpleData") as SimpleDataRun
        clicks()
        configList()
        downloadHistory()
        lblTitleRoom.text = room.name
        if(room.photo != null && room.photo.isNotEmpty()){
            imgChat.visibility = View.VISIBLE
            lblInit.visibility = View.GONE
            Glide.with(this).load(room.photo).apply(RequestOptions.circleCropTransform()).into(imgChat)
        } else {
            imgChat.visibility = View.GONE
            // With no photo, the badge shows two initials: the first letters of the first two
            // words, or the first two letters of a single word. For example "Blue Route" gives
            // "BR" and "Zebra" gives "ZE". A one-letter single word gives one letter, because
            // drop(1).take(1) is then empty.
            var namesMatches = room.name.split(" ").filter { it.isNotEmpty() }
            var lblA = "${namesMatches[0][0].toString().toUpperCase()}"
            lblA += if (namesMatches.size > 1) "${namesMatches[1][0].toString().toUpperCase()}" else namesMatches[0].drop(1).take(1).toUpperCase()
            lblInit.text = lblA
            clPhoto.background.setTint(Color.WHITE)
        }
        prepareSocket()
    }

    /**
     * Builds an OkHttp client that uses the platform trust managers and the default hostname
     * check, and gives it to Socket.IO for both polling and websocket transports. The new socket
     * replaces the shared mSocket, the listeners are attached, and the room is joined. onDestroy
     * reverses these steps.
     */
    fun prepareSocket() {
        // The SSL context is initialised with trustAllCerts from the bottom of the class, so it
        // checks certificates against the system CA store.
        val sslContext: SSLContext = SSLContext.getInstance("TLS")
        sslContext.init(null, trustAllCerts, null)
        val sslSocketFactory: SSLSocketFactory = sslContext.socketFactory

        // A one-minute read timeout applies to the socket's HTTP and websocket traffic alike.
        val okHttpClient = OkHttpClient.Builder()
            .hostnameVerifier(myHostnameVerifier)
            .sslSocketFactory(sslSocketFactory, trustAllCerts[0] as X509TrustManager)
            .readTimeout(1, TimeUnit.MINUTES)
            .build()

        val options = IO.Options()
        options.callFactory = okHttpClient
        options.webSocketFactory = okHttpClient
        // forceNew makes IO.socket build a new connection on every call instead of reusing a
        // cached one, so each screen gets its own connection.
        options.forceNew = true
        // The server address comes from the build configuration, so each build variant can point
        // at its own chat server.
        var hostname = BuildConfig.SOCKET_CHAT_URL
        mSocket = IO.socket(hostname, options)
        mSocket.connect()
        // Socket listeners are called off the main thread, so both handlers below post their work
        // with runOnUiThread.
        mSocket.on(RECEIVE_MESSAGE, onNewMessageReceive)
        mSocket.on(EVENT_TYPING, onTypingStatus)
        // On "reconnect" the same socket emits join again. Its listeners stay attached.
        mSocket.on("reconnect") {
            joinToRoom()
        }
        joinToRoom()
    }



    /**
     * Wires the back, send, attach and text listeners. The text watcher sends "typing true" on the
     * first keystroke of a burst, and "typing false" once no key has been pressed for at least two
     * seconds.
     */
    fun clicks (){
        imgBack.setOnClickListener {
            setResult(Activity.RESULT_OK)
            finish()
        }
        btnSend.setOnClickListener {
            sendMessage()
        }
        lblTitleRoom.setOnClickListener {

        }

        btnAttach.setOnClickListener {
            // Both camera and storage permission are needed. If either is missing,
            // validatePermissions asks for both and then opens the dialog itself.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                showAttachDialog()
            } else {
                validatePermissions()
            }
        }
        txtMessage.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Only the first change after an idle period emits "typing true". Later changes
                // just move the timestamp, so the socket is not flooded with typing events.
                if (dateTyping == null) {
                    dateTyping = Date()
                    sendTypingStatus(true)
                } else {
                    dateTyping = Date()
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun afterTextChanged(s: Editable) {
                // Each change posts its own check three seconds later, so several checks can be
                // pending at once. Only a check that runs at least two whole seconds after the
                // latest keystroke clears dateTyping. For example, with keys at 0 s and 1.5 s, the
                // check at 3 s sees 1 s (integer division) and does nothing. The check at 4.5 s
                // sees 3 s and sends "typing false".
                val handler = Handler()
                handler.postDelayed({
                    if (dateTyping != null) {
                        val currentDate = Date()
                        val seconds = (currentDate.time - dateTyping!!.time) / 1000
                        if (seconds >= 2) {
                            dateTyping = null
                            sendTypingStatus(false)
                        }
                    }
                }, 3000)
            }
        })
    }



    /**
     * "Typing false" and the leave event are emitted before disconnect, while the socket is still
     * open. Only the two handlers added in prepareSocket are removed by reference.
     */
    override fun onDestroy() {
        sendTypingStatus(false)
        mSocket.off(RECEIVE_MESSAGE, onNewMessageReceive)
        mSocket.off(EVENT_TYPING, onTypingStatus)
        leaveRoom()
        mSocket.disconnect()
        super.onDestroy()

    }

    /**
     * Leaving is blocked during an upload, because the upload callbacks still touch this screen's
     * views and send the result over the socket.
     */
    override fun onBackPressed() {
        if (!isUploading){
            setResult(Activity.RESULT_OK)
            finish()
        } else {
            showFailToast(this, getString(R.string.uploading))
        }
    }



    private fun configList(){
        // reverseLayout=true draws index 0 at the bottom, next to the input. Older messages at
        // higher indexes appear as the user scrolls up.
        val layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, true)
        rcMessages.layoutManager = layoutManager
        mAdapter = MessagesAdapter(this, allHistory, ViewHolderImpl::class.java)
        rcMessages.adapter = mAdapter
        rcMessages.addOnScrollListener(object : PaginationScrollListener(layoutManager) {
            override val isLoading: Boolean
                get() = this@ChatSchoolRunActivity.isLoading
            override val isLastPage: Boolean
                get() = this@ChatSchoolRunActivity.isLastPage

            // isLoading stays true until downloadHistory gets a response or fails, which blocks
            // repeated triggers while a page is in flight.
            override fun loadMoreItems() {
                this@ChatSchoolRunActivity.isLoading = true
                downloadHistory()
            }
        })
    }


    /**
     * The join payload carries only the room id. On reconnect, prepareSocket calls this again.
     */
    private fun joinToRoom(){
        val data = JSONObject()
        data.put("room", room.idRoom)
        mSocket.emit(EVENT_JOIN, data)
    }

    /**
     * Unlike join, leave also carries the logged user's id. That value may be null if no user is
     * logged.
     */
    private fun leaveRoom(){
        val data = JSONObject()
        data.put("room", room.idRoom)
        data.put("idUser", userLogged?.idUserapp)
        mSocket.emit(EVENT_LEAVE, data)
    }

    /**
     * A text message goes out with type 1 and no file (idFile -1, empty file name). A local copy
     * with an empty sender and the local time is inserted at index 0 at once, without waiting for
     * the server.
     */
    private fun sendMessage(){
        if (isFirstDownloaded) {
            var message = txtMessage.text.toString()
            if (message != ""){
                txtMessage.setText("")
                val data = JSONObject()
                data.put("from", userLogged!!.name)
                data.put("text", message)
                data.put("type", 1)
                data.put("idFile", -1)
                data.put("idRoomUser", room.idRoomUser)
                data.put("nameFile", "")
                data.put("idUser", userLogged!!.idUserapp)
                mSocket.emit(EVENT_SEND_MESSAGE, data)
                var dateOfMessage = formatBD.format(Date())
                allHistory.add(0, Message("", message, 1, -1, dateOfMessage, "", userLogged?.idUserapp!!))
                mAdapter.setData(allHistory)
            }
        } else {
            showFailToast(this@ChatSchoolRunActivity, getString(R.string.loading_messages))
        }
    }

    /**
     * Same payload as sendMessage, except that text carries the uploaded file's URL and type is 2
     * or 3 as chosen by uploadAttach. The local copy keeps the URL exactly as uploadFile returned
     * it, while onNewMessageReceive prefixes httpBaseUrl to non-text messages.
     */
    private fun sendAttach(type:Int, idFile:Int, url:String, name:String){
        val data = JSONObject()
        data.put("from", userLogged!!.name)
        data.put("text", url)
        data.put("type", type)
        data.put("idFile", idFile)
        data.put("idRoomUser", room.idRoomUser)
        data.put("nameFile", name)
        data.put("idUser", userLogged!!.idUserapp)
        mSocket.emit(EVENT_SEND_MESSAGE, data)
       var dateOfMessage = formatBD.format(Date())

        allHistory.add(0, Message("", url, type, idFile, dateOfMessage, name, userLogged?.idUserapp!!))
        mAdapter.setData(allHistory)
    }

    /**
     * The room id is sent so receivers can match the event to their own room. onTypingStatus
     * compares it as a string.
     */
    private fun sendTypingStatus(isTyping:Boolean){
        val data = JSONObject()
        data.put("from", userLogged!!.name)
        data.put("room", room.idRoom)
        data.put("isTyping", isTyping)
        mSocket.emit(EVENT_TYPING, data)
    }


    /**
     * Fetches page pageSelected for this room and appends it to allHistory. Both callbacks mark
     * the first download as done and clear isLoading, so a failure still unblocks sending and
     * paging.
     */
    fun downloadHistory(){
        prgBar.visibility = View.VISIBLE
        val client = buildApiClient(this)
        client!!.getHistory(this.room.idRoom!!, pageSelected).enqueue(object : Callback<ArrayList<Message>> {
            override fun onFailure(call: Call<ArrayList<Message>>, t: Throwable) {
                isFirstDownloaded = true
                isLoading = false
                prgBar.visibility = View.INVISIBLE
                showFailToast(this@ChatSchoolRunActivity, resources.getString(R.string.connect_error))
            }

            override fun onResponse(call: Call<ArrayList<Message>>, response: Response<ArrayList<Message>>) {
                isFirstDownloaded = true
                isLoading = false
                prgBar.visibility = View.INVISIBLE
                // An empty but non-null body still counts as a page: pageSelected advances and
                // nothing is added.
                if (response.isSuccessful && response.body() != null) {
                    pageSelected++
                    allHistory.addAll(response.body()!!)
                    mAdapter.setData(allHistory)
                }
            }
        })
    }

    /**
     * Builds the typing label from namesOfTypings. Zero names gives text that is hidden. One name
     * gives "A" plus is_typing, and two give "A, B" plus are_typing. Three or more collapse to a
     * count, such as "3" plus people_is_typing.
     */
    fun updateLabelTypingInGroup(){
        var messageToPresent = ""
        when {
            namesOfTypings.size >= 3 -> messageToPresent = String.format("%d %s", namesOfTypings.size, this.resources.getText(R.string.people_is_typing))
            else -> {
                for ((index,value) in namesOfTypings.withIndex()) {
                    messageToPresent = if (index == 0) String.format("%s", value) else String.format("%s, %s", messageToPresent, value)
                }
                messageToPresent = if (namesOfTypings.size > 1) String.format("%s %s", messageToPresent, this.resources!!.getText(R.string.are_typing))
                else String.format("%s %s", messageToPresent, this.resources!!.getText(R.string.is_typing))
            }
        }
        lblIsTyping.text = messageToPresent
        if(namesOfTypings.isNotEmpty()){
            lblIsTyping.visibility = View.VISIBLE
        } else {
            lblIsTyping.visibility = View.GONE
        }
    }

    /**
     * Offers a choice between two actions for another user. Option 0 does nothing when no
     * simpleData extra was passed to this screen.
     */
    internal fun showChatOrRequest(idParent:Int){
        var dialog = AlertDialog.Builder(this)
        dialog.setTitle(getString(R.string.select_action))
        dialog.setItems(arrayOf(getString(R.string.send_a_request), getString(R.string.open_private_chat))) { dialogInterface: DialogInterface, i: Int ->
            when(i){
                0 -> if (::simpleDataRun.isInitialized) showDialogRequest(idParent)
                1 -> openPrivateChat(idParent)
            }
        }
        dialog.show()
    }

    /**
     * Builds the request dialog. Its spinners and date pickers write into local variables captured
     * by the listeners, and btnApply reads those variables to post the request.
     */
    private fun showDialogRequest(idParent:Int){
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_send_request)


        val imgClose = dialog.findViewById<ImageView>(R.id.imgClose)
        val lblChild = dialog.findViewById<TextView>(R.id.textView44)
        val spnChild = dialog.findViewById<Spinner>(R.id.spnClass)
        val imgSpnChild = dialog.findViewById<ImageView>(R.id.imgSpnClass)
        val lblStop = dialog.findViewById<TextView>(R.id.textView45)
        val spnStop = dialog.findViewById<Spinner>(R.id.spnStop)
        val imgSpnStop = dialog.findViewById<ImageView>(R.id.imgSpnStop)
        val spnTypeTravel = dialog.findViewById<Spinner>(R.id.spnTypeTravel)
        val tvsStartDate = dialog.findViewById<TextView>(R.id.spnStartDateChangeRouteSbt)
        val tvsEndDate = dialog.findViewById<TextView>(R.id.spnEndDateChangeRouteSbt)
        val chkMonday = dialog.findViewById<CheckBox>(R.id.chkMondayChangeRouteSbt)
        val chkTuesday = dialog.findViewById<CheckBox>(R.id.chkTuesdayChangeRouteSbt)
        val chkWednesday = dialog.findViewById<CheckBox>(R.id.chkWednesdayChangeRouteSbt)
        val chkThursday = dialog.findViewById<CheckBox>(R.id.chkThursdayChangeRouteSbt)
        val chkFriday = dialog.findViewById<CheckBox>(R.id.chkFridayChangeRouteSbt)
        val chkSaturday = dialog.findViewById<CheckBox>(R.id.chkSaturdayChangeRouteSbt)
        val chkSunday = dialog.findViewById<CheckBox>(R.id.chkSundayChangeRouteSbt)
        val btnApply = dialog.findViewById<Button>(R.id.btnApply)

        // Defaults used if nothing is chosen: parent and stop ids 0, direction "inbound". A
        // Spinner reports its initial selection after layout, so non-empty lists replace these
        // with their first entries.
        var parentIdSelected = 0
        var stopIdSelected = 0
        var typeSelected = "inbound"
        // The child selector is shown only to USER accounts. For any other account, btnApply
        // replaces parentIdSelected with the logged user's own id.
        if(userLogged?.permission == UserTypes.USER.type){
            lblChild.visibility = View.VISIBLE
            spnChild.visibility = View.VISIBLE
            imgSpnChild.visibility = View.VISIBLE
        }
        imgClose.setOnClickListener {
            dialog.dismiss()
        }
        // fmt is the format shown on the date labels, and fmtDB is the one sent to the API. At
        // apply time the label text is parsed with fmt and formatted again with fmtDB.
        val fmt = SimpleDateFormat("dd/MM/yyyy")
        val fmtDB = SimpleDateFormat("yyyy-MM-dd", Locale.US)

        // The picker listeners write into the activity-level calendars, so a chosen date is kept
        // if the dialog is opened again. DatePicker months are 0-based like Calendar.MONTH, so
        // they are stored unchanged.
        startDate = DatePickerDialog.OnDateSetListener { datePicker: DatePicker, year: Int, month: Int, date: Int ->
            startDayCalendar.set(Calendar.YEAR, year)
            startDayCalendar.set(Calendar.MONTH, month)
            startDayCalendar.set(Calendar.DATE, date)
            tvsStartDate.text = fmt.format(startDayCalendar.time)
        }
        endDate = DatePickerDialog.OnDateSetListener { datePicker: DatePicker, year: Int, month: Int, date: Int ->
            endDayCalendar.set(Calendar.YEAR, year)
            endDayCalendar.set(Calendar.MONTH, month)
            endDayCalendar.set(Calendar.DATE, date)
            tvsEndDate.text = fmt.format(endDayCalendar.time)
        }
        tvsStartDate.setOnClickListener {
            val picker = DatePickerDialog(this, R.style.AppThemeDatePicker, startDate, startDayCalendar.get(Calendar.YEAR), startDayCalendar.get(Calendar.MONTH), startDayCalendar.get(Calendar.DATE))
            // The start date can't be earlier than now. The end picker uses the chosen start date
            // as its minimum.
            picker.datePicker.minDate = System.currentTimeMillis()
            picker.show()
        }
        tvsEndDate.setOnClickListener {
            val picker = DatePickerDialog(this, R.style.AppThemeDatePicker, endDate, endDayCalendar.get(Calendar.YEAR), endDayCalendar.get(Calendar.MONTH), endDayCalendar.get(Calendar.DATE))
            picker.datePicker.minDate = startDayCalendar.timeInMillis
            picker.show()
        }


        // Spinner positions follow the order of simpleDataRun.children, so a position maps
        // directly to that child's id.
        val listChildren = ArrayList<String>()
        for (child in simpleDataRun.children){
            listChildren.add(child.name)
        }
        val adapterChildren = ArrayAdapter(this, R.layout.item_spinner, R.id.lblTextSpinner, listChildren)
        adapterChildren.setDropDownViewResource(R.layout.item_spinner)
        spnChild.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {
            }

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                parentIdSelected = simpleDataRun.children[position].id
            }
        }
        spnChild.adapter = adapterChildren

        // Stops are mapped by position in the same way, through simpleDataRun.stops.
        val listStops = arrayListOf<String>()
        for (stop in simpleDataRun.stops){
            listStops.add(stop.name)
        }
        val adapterStops = ArrayAdapter(this, R.layout.item_spinner, R.id.lblTextSpinner, listStops)
        adapterStops.setDropDownViewResource(R.layout.item_spinner)
        spnStop.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {
            }

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                stopIdSelected = simpleDataRun.stops[position].id
            }
        }
        spnStop.adapter = adapterStops


        // Position 0 means "inbound" and any other position means "outbound". Only "outbound"
        // shows the stop selector, although stopIdSelected is sent in both cases.
        val listTypes = arrayListOf<String>(getString(R.string.inbound_low), getString(R.string.outbound_low))
        val adapterTypes = ArrayAdapter(this, R.layout.item_spinner, R.id.lblTextSpinner, listTypes)
        adapterTypes.setDropDownViewResource(R.layout.item_spinner)
        spnTypeTravel.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {
            }

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                typeSelected =  when(position){
                    0 -> {
                        spnStop.visibility = View.GONE
                        imgSpnStop.visibility = View.GONE
                        lblStop.visibility = View.GONE
                        "inbound"
                    }
                    else -> {
                        lblStop.visibility = View.VISIBLE
                        spnStop.visibility = View.VISIBLE
                        imgSpnStop.visibility = View.VISIBLE
                        "outbound"
                    }
                }
            }
        }
        spnTypeTravel.adapter = adapterTypes
        btnApply.setOnClickListener {

            // Checked days are joined with commas in Monday-to-Sunday order, whatever order they
            // were tapped in. For example, Monday, Wednesday and Friday give
            // "monday,wednesday,friday".
            var selectedDaysToQuery = ""
            if (chkMonday.isChecked) {
                selectedDaysToQuery += if(selectedDaysToQuery.isEmpty()) "monday" else ",monday"
            }
            if (chkTuesday.isChecked) {
                selectedDaysToQuery += if(selectedDaysToQuery.isEmpty()) "tuesday" else ",tuesday"
            }
            if (chkWednesday.isChecked) {
                selectedDaysToQuery += if(selectedDaysToQuery.isEmpty()) "wednesday" else ",wednesday"
            }
            if (chkThursday.isChecked) {
                selectedDaysToQuery += if(selectedDaysToQuery.isEmpty()) "thursday" else ",thursday"
            }
            if (chkFriday.isChecked) {
                selectedDaysToQuery += if(selectedDaysToQuery.isEmpty()) "friday" else ",friday"
            }
            if (chkSaturday.isChecked) {
                selectedDaysToQuery += if(selectedDaysToQuery.isEmpty()) "saturday" else ",saturday"
            }
            if (chkSunday.isChecked) {
                selectedDaysToQuery += if(selectedDaysToQuery.isEmpty()) "sunday" else ",sunday"
            }
            //iniciar, finalizar, days, type, idChild, idStop
            val startDateToQuery = if (tvsStartDate.text.toString() == getString(R.string.today)) {
                fmtDB.format(Date())
            } else {
                fmtDB.format(fmt.parse(tvsStartDate.text.toString()))
            }
            // The end date is sent as an empty string while its label still shows the optional
            // placeholder.
            var endDateToQuery = ""
            if (tvsEndDate.text.toString() != getString(R.string.optional)) {
                endDateToQuery = fmtDB.format(fmt.parse(tvsEndDate.text.toString()))
            }
            var req: Call<ResponseBody>? = null
            if (userLogged?.permission != UserTypes.USER.type) {
                parentIdSelected = userLogged?.idUserapp!!
            }
            // At least one day is required. Otherwise only a toast is shown and the dialog stays
            // open. On success, the dialog is passed to SendRequestCallback together with the
            // activity.
            if (selectedDaysToQuery.isNotEmpty()) {
                val client = buildApiClient(this@ChatSchoolRunActivity)
                req = client?.postSendRequest(parentIdSelected, idParent, startDateToQuery, endDateToQuery, selectedDaysToQuery, typeSelected, stopIdSelected)
                req?.enqueue(SendRequestCallback(this@ChatSchoolRunActivity, dialog))
            } else {
                StyleableToast.Builder(this@ChatSchoolRunActivity)
                    .text(getString(R.string.select_day_least))
                    .textColor(Color.WHITE)
                    .backgroundColor(resources.getColor(R.color.Pink))
                    .show()
            }
        }

        // The size is set after show(), and the attributes are assigned back so the window applies
        // the new width and height.
        dialog.show()
        dialog.window!!.attributes?.width = ViewGroup.LayoutParams.MATCH_PARENT
        dialog.window!!.attributes?.height = ViewGroup.LayoutParams.WRAP_CONTENT
        dialog.window!!.attributes = dialog.window!!.attributes
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }
    /**
     * The listeners and calendars live on the activity, so date choices persist across openings of
     * the request dialog.
     */
    lateinit var startDate: DatePickerDialog.OnDateSetListener
    lateinit var endDate: DatePickerDialog.OnDateSetListener
    var startDayCalendar = Calendar.getInstance()
    var endDayCalendar = Calendar.getInstance()

    /**
     * Asks the API for a private room with idParent. On success, a new instance of this screen is
     * started with only the room extra, so the request option is unavailable there, and this
     * instance finishes. A non-success status only hides the progress bar.
     */
    private fun openPrivateChat(idParent:Int){
        prgBar.visibility = View.VISIBLE
        val client = buildApiClient(this)
        val room = client?.postCreateChat(idParent)
        room?.enqueue(object:Callback<Room>{
            override fun onResponse(call: Call<Room>, response: Response<Room>) {
                prgBar.visibility = View.GONE
                if(response.isSuccessful){
                    val intent = Intent(this@ChatSchoolRunActivity, ChatSchoolRunActivity::class.java)
                    intent.putExtra("room", response.body())
                    startActivity(intent)
                    finish()
                }
            }

            override fun onFailure(call: Call<Room>, t: Throwable) {
                showFailToast(this@ChatSchoolRunActivity, getString(R.string.connect_error))
                prgBar.visibility = View.GONE
            }
        })
    }


    /**
     * Dexter's report is ignored. Both permissions are checked again directly, and the attach
     * dialog opens only if both are granted. A rationale request simply continues the system
     * prompt.
     */
    private fun validatePermissions() {
        Dexter.withActivity(this).withPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            .withListener(object : MultiplePermissionsListener {
                override fun onPermissionsChecked(report: MultiplePermissionsReport) {
                    // check if all permissions are granted
                    if (ContextCompat.checkSelfPermission(this@ChatSchoolRunActivity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(this@ChatSchoolRunActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        showAttachDialog()
                    } else {
                        showFailToast(this@ChatSchoolRunActivity, getString(R.string.should_permissions))
                    }
                }

                override fun onPermissionRationaleShouldBeShown(permissions: List<PermissionRequest>, token: PermissionToken) { token.continuePermissionRequest() }
            }).check()
    }

    /**
     * Item order matters: 0 opens the gallery, 1 the camera and 2 the document picker.
     */
    private fun showAttachDialog(){
        var dialog = AlertDialog.Builder(this)
        dialog.setTitle(getString(R.string.select_action))
        dialog.setItems(arrayOf(getString(R.string.select_photo_gallery), getString(R.string.capture_photo), getString(R.string.select_file))) { dialogInterface: DialogInterface, i: Int ->
            when(i){
                0 -> openGallery()
                1 -> openCamera()
                2 -> openPickDocument()
            }
        }
        dialog.show()
    }

    private fun openPickDocument() {
        var docuIntent = Intent().setType("application/*").setAction(Intent.ACTION_GET_CONTENT)
        startActivityForResult(Intent.createChooser(docuIntent, getString(R.string.select_file)), REQUEST_DOCUMENT)
    }

    private fun openGallery() {
        val intent = Intent()
        intent.type = "image/*"
        intent.action = Intent.ACTION_GET_CONTENT         //get all image types
        startActivityForResult(Intent.createChooser(intent, getString((R.string.select_an_image))), SELECTED_FILE)
    }

    /**
     * Starts the camera only if an app can handle the capture intent and the target file was
     * created. The FileProvider authority built here has to match the provider the app declares,
     * or getUriForFile throws.
     */
    private fun openCamera() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        if (takePictureIntent.resolveActivity(packageManager) != null) {
            var photoFile: File? = null
            try {
                photoFile = createImageFile()
            } catch (ex: IOException) {
            }
            if (photoFile != null) {
                val photoURI = FileProvider.getUriForFile(
                    this,
                    this.application.packageName + ".fileprovider",
                    photoFile
                )
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                startActivityForResult(takePictureIntent, REQUEST_CAMERA)
            }
        }
    }

    /**
     * createTempFile adds a unique part between the "JPEG_<timestamp>_" prefix and ".jpg", so two
     * shots in the same second still get different files in the app-specific Pictures folder.
     */
    private fun createImageFile(): File {
        var timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        var imageFileName = "JPEG_" + timeStamp + "_"
        val storageDir: File? = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        val image = File.createTempFile(imageFileName, ".jpg", storageDir)
        currentPhotoPath = image.absolutePath
        return image
    }

    /**
     * Uses the provider's DISPLAY_NAME for content URIs. If that yields nothing, it falls back to
     * the text after the last '/' of the path; for example "/a/b/report.pdf" gives "report.pdf".
     * It returns null only when that name is missing and the URI has no path.
     */
    fun getFileName(uri: Uri): String? {
        var result: String? = null
        if (uri.scheme == "content") {
            val cursor: Cursor? = contentResolver.query(uri, null, null, null, null)
            cursor?.use {
                if (it.moveToFirst()) {
                    result = it.getString(it.getColumnIndex(OpenableColumns.DISPLAY_NAME))
                }
            }
        }
        if (result == null) {
            result = uri.path
            val cut: Int? = result?.lastIndexOf('/')
            if (cut != null && cut != -1) {
                result = result?.substring(cut + 1)
            }
        }
        return result
    }

    /**
     * Camera and gallery results are both uploaded as images, and a picked document as a file. A
     * reload result resets paging and refetches from page 0.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CAMERA && resultCode == Activity.RESULT_OK) {
            val file = File(currentPhotoPath)
            uploadAttach(file, true)
        } else if (requestCode == SELECTED_FILE && resultCode == Activity.RESULT_OK && data != null) {
            try {
                // A gallery pick is decoded to a bitmap and written to a file by savebitmap before
                // upload. A read error is only logged.
                val bitmap = MediaStore.Images.Media.getBitmap(applicationContext.contentResolver, data.data)
                uploadAttach(savebitmap(bitmap), true)
            } catch (e: IOException) {
                e.printStackTrace()
            }
        } else if (requestCode == REQUEST_DOCUMENT && resultCode == Activity.RESULT_OK && data != null) {
            // mimeType here holds the name from getFileName, which becomes the file name of the
            // copy in the cache directory.
            val uri:Uri = data.data as Uri
            var mimeType = getFileName(uri)
            val baseDir = cacheDir
            var file = File(baseDir, mimeType)
            // The picked name must resolve to a path inside the app's cache directory. Names such
            // as "../x" that resolve elsewhere end handling with no copy or upload.
            if (!file.canonicalPath.startsWith(baseDir.canonicalPath + File.separator)) {
                return
            }
            val inputStream = contentResolver.openInputStream(uri)
            copyInputStreamToFile(file, inputStream!!)
            uploadAttach(file, false)
        } else if (requestCode == REQUEST_RELOAD_TITLE_AND_IMAGE && resultCode == Activity.RESULT_OK) {
            // Clearing the list and resetting isLastPage, isLoading and pageSelected makes the
            // next downloadHistory start again from the first page.
            updateTitleAndPhoto()
            allHistory.clear()
            isLastPage = false
            isLoading = false
            pageSelected = 0
            downloadHistory()
        }
    }

    /**
     * Disables back, attach and send, and sets isUploading, for the whole upload; both callbacks
     * undo this. Images are sent as type 3 and other files as type 2. On success, sendAttach
     * announces the returned id, URL and name on the socket. A failed HTTP status restores the
     * controls but shows no message.
     */
    fun uploadAttach(file: File, isImage: Boolean){
        //2-Doc,3-Imagen
        var mimeType = if (isImage) "image/*" else "application/*"
        var typeSelected = if (isImage) 3 else 2
        prgBar.visibility = View.VISIBLE
        imgBack.isEnabled = false
        btnAttach.isEnabled = false
        btnSend.isEnabled = false
        isUploading = true
        val requestFile = RequestBody.create(MediaType.parse(mimeType), file)
        // The server receives the file under the multipart field "file", named with the local
        // file's name.
        val body = MultipartBody.Part.createFormData("file", file.name, requestFile)

        val client = buildApiClient(this)
        val res = client!!.uploadFile(body)
        res.enqueue(object :Callback<FileUpload> {
            override fun onResponse(call: Call<FileUpload>, response: Response<FileUpload>) {
                prgBar.visibility = View.GONE
                imgBack.isEnabled = true
                btnAttach.isEnabled = true
                btnSend.isEnabled = true
                isUploading = false
                if(response.isSuccessful && response.body() != null){
                    var upload = response.body()!!
                    sendAttach(typeSelected, upload.idFile, upload.url, upload.name)
                }
            }

            override fun onFailure(call: Call<FileUpload>, t: Throwable) {
                prgBar.visibility = View.GONE
                imgBack.isEnabled = true
                btnAttach.isEnabled = true
                btnSend.isEnabled = true
                isUploading = false
                showFailToast(this@ChatSchoolRunActivity, getString(R.string.connect_error))
            }
        })
    }




    internal fun updateTitleAndPhoto(){

    }

    /**
     * Incoming messages are ignored until the first history load ends. For any type other than 1,
     * httpBaseUrl is put in front of text, turning the server's path into a full URL. The sender
     * leaves the typing list even when the message is for another room. Only messages for this
     * room are inserted, and a sound plays only when idFrom differs from the logged user.
     * Malformed payloads are dropped by the catch.
     */
    private val onNewMessageReceive = Emitter.Listener { args ->
        this@ChatSchoolRunActivity.runOnUiThread(Runnable {
            if (isFirstDownloaded) {
                val data = args[0] as JSONObject?
                try {
                    val from = data!!.getString("from")
                    val type = data.getInt("type")
                    val idRoom = data.getString("idRoom")
                    var text = data.getString("text")
                    if (type != 1) {
                        text = httpBaseUrl + text
                    }

                    val message = Message(from, text, type, data.getInt("idFile"), data.getString("dateOfCreation"), data.getString("nameFile"), data.getInt("idFrom"))
                    namesOfTypings.remove(from)
                    if (this.room.idRoom == idRoom) {
                        allHistory.add(0, message)
                        updateLabelTypingInGroup()
                        mAdapter.setData(allHistory)
                        if (userLogged!!.idUserapp != message.idUserapp)
                            playSound(this, R.raw.send_friendly)
                    }
                } catch (e: Exception) { }
            }
        })
    }
    /**
     * Updates the typing list from events for this room only. Unlike onNewMessageReceive, this
     * listener does not wait for the first history load. Payloads missing from, isTyping or room
     * are dropped by the catch.
     */
    private val onTypingStatus = Emitter.Listener { args ->
        this@ChatSchoolRunActivity.runOnUiThread(Runnable {
                try {
                    val data = args[0] as JSONObject?
                    val from = data!!.getString("from")
                    val isTyping =  data.getBoolean("isTyping")
                    if(this.room.idRoom == data.getString("room")){
                        if(isTyping){
                            if (!namesOfTypings.contains(from)) namesOfTypings.add(from)
                        } else {
                            namesOfTypings.remove(from)
                        }
                        updateLabelTypingInGroup()
                    }
                } catch (e : Exception){ }
        })

    }
    /**
     * Calls loadMoreItems once the item at the highest adapter index is on screen; with the
     * reversed layout, that is the top of the list. For example, with 20 items, 8 laid-out
     * children and first visible position 12, 12 + 8 >= 20 starts a load. On an empty list the
     * first position is -1, so nothing loads.
     */
    abstract class PaginationScrollListener(var layoutManager: LinearLayoutManager) : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            val visibleItemCount = layoutManager!!.childCount
            val totalItemCount = layoutManager!!.itemCount
            val firstVisibleItemPosition = layoutManager!!.findFirstVisibleItemPosition()
            if (!isLoading && !isLastPage) {
                if (visibleItemCount + firstVisibleItemPosition >= totalItemCount && firstVisibleItemPosition >= 0) {
                    loadMoreItems()
                }
            }
        }
        abstract fun loadMoreItems()
        abstract val isLastPage: Boolean
        abstract val isLoading: Boolean
    }

    /**
     * Caches the views of every message variant: text, document and image, each in an own and an
     * other form, plus an event row.
     */
    class ViewHolderImpl(val view: View) : RecyclerView.ViewHolder(view) {
        val clMyText: ConstraintLayout = view.findViewById(R.id.clMyText)
        val lblMyText: TextView = view.findViewById(R.id.lblMyText)
        val lblMyCreated: TextView = view.findViewById(R.id.lblMyCreated)
        val clOtherText: ConstraintLayout = view.findViewById(R.id.clOtherText)
        val lblNamePersonText: TextView = view.findViewById(R.id.lblNamePersonText)
        val lblOtherText: TextView = view.findViewById(R.id.lblOtherText)
        val lblOtherCreated: TextView = view.findViewById(R.id.lblOtherCreated)
        val clMyDocument: ConstraintLayout = view.findViewById(R.id.clMyDocument)
        val lblMyDocument: TextView = view.findViewById(R.id.lblMyDocument)
        val lblMyCreatedDocument: TextView = view.findViewById(R.id.lblMyCreatedDocument)
        val clOtherDocument: ConstraintLayout = view.findViewById(R.id.clOtherDocument)
        val lblNamePersonDocument: TextView = view.findViewById(R.id.lblNamePersonDocument)
        val lblOtherDocument: TextView = view.findViewById(R.id.lblOtherDocument)
        val lblOtherCreatedDocument: TextView = view.findViewById(R.id.lblOtherCreatedDocument)
        val clMyImage: ConstraintLayout = view.findViewById(R.id.clMyImage)
        val imgMyImage: ImageView = view.findViewById(R.id.imgMyImage)
        val lblMyCreatedImage: TextView = view.findViewById(R.id.lblMyCreatedImage)
        val clOtherImage: ConstraintLayout = view.findViewById(R.id.clOtherImage)
        val lblNamePersonImage: TextView = view.findViewById(R.id.lblNamePersonImage)
        val imgOtherImage: ImageView = view.findViewById(R.id.imgOtherImage)
        val lblOtherCreatedImage: TextView = view.findViewById(R.id.lblOtherCreatedImage)
        val clEvents: ConstraintLayout = view.findViewById(R.id.clEvents)
        val lblTextEvent: TextView = view.findViewById(R.id.lblTextEvent)
    }

    /**
     * onStop and onResume each flip the shared flag, but only in alternation. From its starting
     * value, the flag is inverted while this screen is in the foreground and restored after it
     * stops.
     */
    private var isNotificationFlipped = false
    override fun onStop() {
        if (isNotificationFlipped) {
            receiveNotification = !receiveNotification
            isNotificationFlipped = false
        }
        super.onStop()
    }

    /**
     * Worked case: if the flag starts true, the first onResume sets it false. A second onResume
     * before onStop changes nothing, and onStop sets it back to true.
     */
    override fun onResume() {
        if (!isNotificationFlipped) {
            receiveNotification = !receiveNotification
            isNotificationFlipped = true
        }
        super.onResume()
    }

    /**
     * Delegates every check to the platform's default HTTPS hostname verifier.
     */
    val myHostnameVerifier = HostnameVerifier { host, session -> HttpsURLConnection.getDefaultHostnameVerifier().verify(host, session) }

    // Platform default trust managers (system CA store)
    val trustAllCerts: Array<TrustManager> = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        .apply { init(null as KeyStore?) }
        .trustManagers

}
