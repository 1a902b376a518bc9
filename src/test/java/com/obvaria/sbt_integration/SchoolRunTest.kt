/*
 * Drives the school-run screens end to end under Robolectric against the server inherited from
 * AppTest, then reads that server's JSON tables to check what each action stored. Most tests call
 * dashboard(), which logs in and opens the module. They move between screens with started(), which
 * takes the next matching Intent from the launching activity and builds that activity. socket()
 * gives another user's socket.io client that can send and record events. Every built screen and
 * socket is kept in a list, and the @After method tears them down, screens first. Some tests wrap
 * steps in synchronized(server) so that a request stays unanswered while they act on the screen.
 */
package com.obvaria.sbt_integration

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.obvaria.sbt_integration.ui.schoolrun.ChangeSchoolSrtActivity
import com.obvaria.sbt_integration.ui.schoolrun.ChatSchoolRunActivity
import com.obvaria.sbt_integration.ui.schoolrun.CommunicationsActivity
import com.obvaria.sbt_integration.ui.schoolrun.JourneyTrackerActivity
import com.obvaria.sbt_integration.ui.schoolrun.MainSchoolRunActivity
import com.obvaria.sbt_integration.ui.schoolrun.RequestsActivity
import com.obvaria.sbt_integration.ui.schoolrun.RouteInProgressActivity
import com.obvaria.sbt_integration.ui.schoolrun.TransportSettingsActivity
import io.socket.client.IO
import io.socket.client.Socket
import io.socket.engineio.client.transports.WebSocket
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.URL
import java.time.Duration

class SchoolRunTest : AppTest() {

    /**
     * Every client opened by socket(), kept so teardown can disconnect it even when a test fails
     * midway.
     */
    private val sockets = mutableListOf<Socket>()
    /**
     * Every controller built by started(), in creation order. A test that destroys a screen itself
     * must also remove it from this list, or teardown would destroy it a second time.
     */
    private val screens = mutableListOf<ActivityController<*>>()

    /** The screens end as the app's do, which closes their sockets before the next test's server. */
    @After
    fun closeScreensAndSockets() {
        // Each controller goes through pause, stop and destroy in that order, which follows the
        // resumed state that setup() leaves it in.
        screens.reversed().forEach { it.pause().stop().destroy() }
        // Runs only after every screen is destroyed, so no screen is still using its connection
        // when these clients drop.
        sockets.forEach { it.disconnect() }
    }

    /** From the start: the login, then Home's school-run module. */
    private fun dashboard(user: String = "parent@oakfield.example"): MainSchoolRunActivity {
        val home = loginAs(user)
        // indexOfFirst gives -1 when no module has this id, and row(-1) would then fail on its
        // null view holder.
        val position = home.modules.indexOfFirst { it.moduleId == 13 }
        // Scrolling first lets the module's row be bound even when it lies beyond the first
        // screenful that row() lays out.
        home.view<RecyclerView>(R.id.recyModules).apply { scrollToPosition(position) }.row(position).performClick()
        val main = started(home, MainSchoolRunActivity::class.java)
        // A non-null adapter on the passenger list is taken as the sign that the info has loaded.
        waitFor("the school run's info") { main.findViewById<RecyclerView>(R.id.recyPassengers).adapter != null }
        return main
    }

    /** The next screen that [from] started, of the given class, run. */
    private fun <T : Activity> started(from: Activity, cls: Class<T>): T {
        var intent: Intent? = null
        waitFor("${cls.simpleName} to start") {
            // The sequence ends when nextStartedActivity returns null. Any intents for other
            // classes that come before the match are consumed and lost, so a later call cannot
            // find them. The wait polls again until the wanted class shows up.
            intent = generateSequence { shadowOf(from).nextStartedActivity }.firstOrNull { it.component?.className == cls.name }
            intent != null
        }
        // The controller is listed before setup() runs, so teardown also reaches a screen whose
        // start-up threw.
        return Robolectric.buildActivity(cls, intent).also { screens.add(it) }.setup().get()
    }

    /** Lets the main looper's clock run, for the screens' delayed checks. */
    private fun runFor(what: String, condition: () -> Boolean) {
        // The deadline is wall-clock, 15 seconds. The condition is checked before the deadline, so
        // a condition that holds is never reported as timed out.
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            // Each round moves the main looper's clock 500 ms ahead, which runs the screens'
            // postDelayed work. The 100 ms sleep gives other threads time to answer. For example,
            // waiting 4.5 real seconds takes about 45 rounds, or about 22 seconds of looper time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            Thread.sleep(100)
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
        }
    }

    /** Another user's socket.io connection, in the given rooms. */
    private fun socket(vararg rooms: Any, events: Map<String, MutableList<JSONObject>> = emptyMap()): Socket {
        // forceNew gives this client its own manager, so it never shares a connection with the
        // app's socket. Limiting transports to WebSocket skips the polling start.
        val socket = IO.socket(BuildConfig.SOCKET_CHAT_URL, IO.Options().apply { forceNew = true; transports = arrayOf(WebSocket.NAME) })
        // Listeners are attached before connect() so that no early event is missed. Each one locks
        // its list because socket.io calls back on its own thread, and the tests read the lists
        // from the test thread.
        events.forEach { (event, into) -> socket.on(event) { synchronized(into) { into.add(it[0] as JSONObject) } } }
        var connected = false
        // This flag is set from socket.io's thread and polled by the wait below.
        socket.on(Socket.EVENT_CONNECT) { connected = true }
        socket.connect()
        sockets.add(socket)
        waitFor("the socket to connect") { connected }
        // Joins go out only once connected. Each room goes into the JSON exactly as passed, so the
        // Int 1 and the String "701" are sent as different JSON types.
        rooms.forEach { socket.emit("join", JSONObject().put("room", it)) }
        // No acknowledgement is awaited for the joins. The pause gives the server time to handle
        // them before the caller sends or expects events.
        Thread.sleep(300)
        return socket
    }

    /**
     * Reads the server's in-memory table directly, not through the app. Each call sees the current
     * rows, which is why wait conditions can call it repeatedly.
     */
    private fun rows(table: String) = server.db.getAsJsonArray(table).map { it.asJsonObject }
    /**
     * Returns null when the passenger has no journey row. The cancel test relies on this to show
     * that the row was removed.
     */
    private fun journeyOf(idPassenger: Int) = rows("srtJourneys").firstOrNull { it["idPassenger"].asInt == idPassenger }
    private fun <T : View> Activity.view(id: Int): T = findViewById(id)
    private fun RecyclerView.row(position: Int): View {
        // The RecyclerView is measured and then laid out in a fixed 1080×1920 box so that holders
        // get bound. Only rows that fit in that box come back, and any other row fails on the !!.
        measure(0, 0); layout(0, 0, 1080, 1920)
        return findViewHolderForAdapterPosition(position)!!.itemView
    }
    /**
     * The most recent dialog shown anywhere in the process, so it must be read right after the
     * click that opens it.
     */
    private fun latestDialog(): Dialog = ShadowDialog.getLatestDialog()
    /**
     * The fix carries the current time as its timestamp.
     */
    private fun location(lat: Double, lng: Double) = Location(LocationManager.NETWORK_PROVIDER).apply {
        latitude = lat; longitude = lng; time = System.currentTimeMillis()
    }

    // ---- the jobs

    @Test
    fun dashboardShowsTodaysPassengersPendingRequestsAndNewMessages() {
        val main = dashboard()
        // The expected counts depend on the rows the server starts with for the default user.
        // lblNumber shows the pending count as text.
        assertEquals(2, main.view<RecyclerView>(R.id.recyPassengers).adapter!!.itemCount)
        assertEquals("1", main.view<TextView>(R.id.lblNumber).text.toString())
        assertEquals(View.VISIBLE, main.view<View>(R.id.clNewMessage).visibility)
        assertEquals(View.INVISIBLE, main.view<View>(R.id.lblEmptyPassengers).visibility)
    }

    @Test
    fun transportSettingsAreSavedAndReadBack() {
        // the first run's dialog, tapped while getInfSchoolRun is held (the server answers under its lock)
        val home = loginAs("hannah@oakfield.example")
        val position = home.modules.indexOfFirst { it.moduleId == 13 }
        home.view<RecyclerView>(R.id.recyModules).apply { scrollToPosition(position) }.row(position).performClick()
        val first = synchronized(server) {
            val firstMain = started(home, MainSchoolRunActivity::class.java)
            // btnGoSettings belongs to the dialog shown to this user on the first run. It can be
            // read here because the info request is still held.
            latestDialog().findViewById<Button>(R.id.btnGoSettings).performClick()
            started(firstMain, TransportSettingsActivity::class.java)
        }
        // This user has no car model stored yet.
        assertEquals("", first.view<EditText>(R.id.txtModel).text.toString())
        first.view<EditText>(R.id.txtPostCode).setText("E1 6AN")
        first.view<Button>(R.id.btnSave).performClick()
        // the point comes from the map, which Robolectric doesn't show
        if (BuildConfig.schoolRunWithCoordinates) assertEquals(first.getString(R.string.coordinates_required), ShadowToast.getTextOfLatestToast())
        else waitFor("the first settings to be saved") {
            rows("srtSettings").first { it["idUserapp"].asInt == 701 }["setting"].asJsonObject["postalCode"].asString == "E1 6AN"
        }

        // Logs in again as the default user. The first user's screens stay in the list until
        // teardown.
        val main = dashboard()
        main.view<ImageView>(R.id.imgSettings).performClick()
        val settings = started(main, TransportSettingsActivity::class.java)
        assertEquals("Focus", settings.view<EditText>(R.id.txtModel).text.toString())
        settings.view<EditText>(R.id.txtModel).setText("")
        settings.view<Button>(R.id.btnSave).performClick()
        // An empty model is refused before any request is sent, so the toast can be read right
        // after the click.
        assertEquals("The car's model is required", ShadowToast.getTextOfLatestToast())
        settings.view<EditText>(R.id.txtModel).setText("Mondeo")
        settings.view<CheckBox>(R.id.chkSaturdayChangeRouteSbt).isChecked = true
        settings.view<Button>(R.id.btnSave).performClick()
        // The screen finishing is the sign that the save was answered.
        waitFor("the settings to be saved") { settings.isFinishing }
        val saved = rows("srtSettings").first { it["idUserapp"].asInt == 1 }["setting"].asJsonObject
        assertEquals("Mondeo", saved["car"].asJsonObject["model"].asString)
        assertTrue(saved["weekdays"].asJsonArray.any { it.asString == "saturday" })
        // The latitude keeps its stored value because the map that would change it is never driven
        // here.
        assertEquals(51.5155, saved["latitude"].asDouble, 1e-9)
    }

    /** The driver starts the run from the dashboard, where the network gives the first position. */
    private fun startRun(main: MainSchoolRunActivity): RouteInProgressActivity {
        // The permission is granted before the tap, and the fix is simulated after it. The app
        // must therefore register for location updates during the click.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        main.view<Button>(R.id.btnInitiateRoute).performClick()
        shadowOf(main.getSystemService(LocationManager::class.java)).simulateLocation(location(51.51, -0.14))
        return started(main, RouteInProgressActivity::class.java)
    }

    @Test
    fun startingTheRunOpensTheRouteInProgress() {
        val route = startRun(dashboard())
        assertEquals(2, route.passengers.size)
        // Starting the run adds a run row whose first stop is named "start". An empty "ended"
        // marks the run as still open.
        assertEquals("start", rows("srtRuns").last()["stops"].asJsonArray[0].asJsonObject["name"].asString)
        assertEquals("", rows("srtRuns").last()["ended"].asString)
    }

    @Test
    fun routeInProgressSendsPositionsAndStatusesAndFinishes() {
        val positions = mutableListOf<JSONObject>()
        // This client joins room 1, where the app's position events are expected to arrive.
        socket(1, events = mapOf("position" to positions))
        val route = startRun(dashboard())
        // Called directly, as the location service would call it.
        route.onLocationChanged(location(51.52, -0.13))
        // the first position makes the trackers reload; with tracking on, every position follows
        waitFor("the positions to reach the driver's room") { synchronized(positions) { positions.size == 2 } }
        assertTrue(positions[0].getBoolean("needReload"))
        assertEquals(51.52, positions[1].getDouble("latitude"), 1e-9)

        route.view<RecyclerView>(R.id.recyPassengers).row(0).performClick()
        // The status is sent only after delayed work on the main looper, so runFor has to move
        // that clock forward.
        runFor("the status to be sent") { journeyOf(744)!!["status"].asString == "up" }

        route.view<TextView>(R.id.btnFinishRoute).performClick()
        // btnAccept is the confirmation dialog opened by the finish tap.
        latestDialog().findViewById<Button>(R.id.btnAccept).performClick()
        waitFor("the route to finish") { route.isFinishing }
        assertTrue(rows("srtRuns").last()["ended"].asString.isNotEmpty())
        // The final event sends latitude 0.0 with needReload set.
        waitFor("the last position, which makes trackers reload") { positions.last().getBoolean("needReload") && positions.last().getDouble("latitude") == 0.0 }
    }

    @Test
    fun passengerDialogListsParentsAndCancelsTheJourney() {
        val main = dashboard()
        main.view<RecyclerView>(R.id.recyPassengers).row(0).performClick()
        val dialog = latestDialog()
        assertEquals("Leo Price", dialog.findViewById<TextView>(R.id.lblChild).text.toString())
        val contacts = dialog.findViewById<RecyclerView>(R.id.recyContact)
        assertEquals("Hannah Price", contacts.row(0).findViewById<TextView>(R.id.lblName).text.toString())
        // Tapping a contact opens a chat room named after that contact.
        contacts.row(0).performClick()
        val chat = started(main, ChatSchoolRunActivity::class.java)
        assertEquals("Hannah Price", chat.room.name)

        // The dialog read earlier is still the one tapped, even after the chat screen was built.
        dialog.findViewById<Button>(R.id.btnCancelJourney).performClick()
        waitFor("the passenger to leave today's list") { main.view<RecyclerView>(R.id.recyPassengers).adapter!!.itemCount == 1 }
        // Cancelling deletes the journey row rather than changing its status.
        assertNull(journeyOf(744))
    }

    @Test
    fun requestsAreAcceptedAndCancelled() {
        val main = dashboard()
        main.view<ImageView>(R.id.imgRequest).performClick()
        val requests = started(main, RequestsActivity::class.java)
        val list = requests.view<RecyclerView>(R.id.recyRequests)
        waitFor("the requests") { list.adapter?.itemCount == 3 }
        // incoming from Aisha first, then my own to Tom
        list.row(0).findViewById<Button>(R.id.btnAccept).performClick()
        // Accepting a request changes its status and, as the next line checks, puts user 1 as
        // driver on journey 745.
        waitFor("the request to be accepted") { rows("srtRequests").first { it["idRequest"].asInt == 701 }["status"].asString == "accepted" }
        assertEquals(1, journeyOf(745)!!["idDriver"].asInt)
        // The list reloads after accepting. Waiting for the progress bar to hide avoids tapping a
        // row from before the reload.
        waitFor("the list to reload") { requests.view<View>(R.id.progressBar).visibility == View.GONE }
        list.row(1).findViewById<Button>(R.id.btnCancel).performClick()
        waitFor("the request to be cancelled") { rows("srtRequests").first { it["idRequest"].asInt == 702 }["status"].asString == "cancelled" }
        // The cancelled request drops out, so three rows become two.
        waitFor("the list without it") { list.adapter?.itemCount == 2 }
    }

    @Test
    fun driversAreFoundAndSentARequest() {
        val comms = communications()
        val list = comms.view<RecyclerView>(R.id.recyParents)
        comms.view<EditText>(R.id.txtSearch).setText("tom")
        comms.view<ImageView>(R.id.imgSearch).performClick()
        // The search for "tom" must narrow the three users to one.
        waitFor("the search") { list.adapter?.itemCount == 1 }
        assertEquals("Tom Baker", list.row(0).findViewById<TextView>(R.id.lblName).text.toString())
        list.row(0).findViewById<ImageView>(R.id.imgRequest).performClick()
        // Idling lets the request dialog, posted on the main looper, appear before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = latestDialog()
        dialog.findViewById<CheckBox>(R.id.chkTuesdayChangeRouteSbt).isChecked = true
        dialog.findViewById<Button>(R.id.btnApply).performClick()
        // The server starts with three requests, so the new one is the fourth and is taken as
        // last().
        waitFor("the request to be kept") { rows("srtRequests").size == 4 }
        val sent = rows("srtRequests").last()
        assertEquals(702, sent["idTo"].asInt)
        assertEquals(741, sent["idPassenger"].asInt)
        assertEquals("tuesday", sent["weekdays"].asJsonArray[0].asString)
        // "To school", the first choice, is the way in
        assertEquals("inbound", sent["typeTravel"].asString)
    }

    /** The search of drivers and parents, from the dashboard, with its first page of users. */
    private fun communications(): CommunicationsActivity {
        val main = dashboard()
        main.view<View>(R.id.clCommunications).performClick()
        val comms = started(main, CommunicationsActivity::class.java)
        // The first page is expected to hold three users.
        waitFor("the users") { comms.view<RecyclerView>(R.id.recyParents).adapter?.itemCount == 3 }
        return comms
    }

    /** The school's group chat, from the search of drivers and parents, with its history. */
    private fun groupChat(): ChatSchoolRunActivity {
        val comms = communications()
        comms.view<View>(R.id.fbPostalChat).performClick()
        val chat = started(comms, ChatSchoolRunActivity::class.java)
        // The history is complete once it holds the three stored messages.
        waitFor("the history") { chat.allHistory.size == 3 }
        return chat
    }

    @Test
    fun chatMessagesGoBothWaysAndStayInTheHistory() {
        val chat = groupChat()
        val received = mutableListOf<JSONObject>()
        // Room "701" is joined as a String, unlike the numeric rooms in other tests.
        val hannah = socket("701", events = mapOf("newMessage" to received))
        chat.view<EditText>(R.id.txtMessage).setText("Hello")
        chat.view<Button>(R.id.btnSend).performClick()
        waitFor("Hannah to get it") { received.isNotEmpty() }
        assertEquals("Hello", received[0].getString("text"))
        assertEquals("Laura", received[0].getString("from"))
        hannah.emit("isTyping", JSONObject().put("from", "Hannah").put("room", "701").put("isTyping", true))
        waitFor("Hannah to be seen typing") { chat.view<TextView>(R.id.lblIsTyping).visibility == View.VISIBLE }
        hannah.emit("createMessage", JSONObject().put("from", "Hannah").put("text", "Hi Laura").put("type", 1)
            .put("idFile", -1).put("idRoomUser", 702).put("nameFile", "").put("idUser", 701))
        // Five is the three older messages plus the one sent and the one received. Index 0 is the
        // newest.
        waitFor("Laura to get it") { chat.allHistory.size == 5 }
        assertEquals("Hannah", chat.allHistory[0].from)
        assertEquals("Hi Laura", chat.allHistory[0].text)
        // her message ends her typing
        assertEquals(View.GONE, chat.view<TextView>(R.id.lblIsTyping).visibility)
        // The table appends in order, so takeLast(2) gives [Hello, Hi Laura], and reversing it
        // gives the order asserted here.
        assertEquals(listOf("Hi Laura", "Hello"), rows("srtMessages").takeLast(2).map { it["text"].asString }.reversed())
        // a document goes by its name, and Hannah can fetch it
        val pdf = File(createTempDir(), "timetable.pdf").apply { writeBytes("%PDF-1.4 timetable".toByteArray()) }
        // The test only checks what the other client receives and can download for this upload.
        chat.uploadAttach(pdf, false)
        waitFor("Hannah to get the document") { received.size == 2 }
        assertEquals("timetable.pdf", received[1].getString("nameFile"))
        // The message text is a path that, joined to API_URL, returns the uploaded bytes
        // unchanged.
        assertArrayEquals(pdf.readBytes(), URL(BuildConfig.API_URL + received[1].getString("text")).readBytes())
    }

    @Test
    fun aRequestIsSentFromTheGroupChat() {
        val chat = groupChat()
        // newest first: my message, then Aisha's
        chat.view<RecyclerView>(R.id.rcMessages).row(1).findViewById<View>(R.id.clOtherText).performClick()
        (latestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        shadowOf(Looper.getMainLooper()).idle()
        val request = latestDialog()
        request.findViewById<CheckBox>(R.id.chkWednesdayChangeRouteSbt).isChecked = true
        request.findViewById<Button>(R.id.btnApply).performClick()
        // The chat screen finishes once the request has been sent.
        waitFor("the request to be sent") { chat.isFinishing }
        val sent = rows("srtRequests").last()
        assertEquals(703, sent["idTo"].asInt)
        assertEquals(741, sent["idPassenger"].asInt)
    }

    @Test
    fun trackerMovesTheDriversCar() {
        val main = dashboard()
        main.view<View>(R.id.clTracking).performClick()
        val tracker = started(main, JourneyTrackerActivity::class.java)
        waitFor("the tracking info") { tracker.view<RecyclerView>(R.id.recyPassengers).adapter?.itemCount == 1 }
        // Every overlay is cast to Marker, so any overlay of another type would throw. The car's
        // marker id is the driver id followed by "car".
        val car = tracker.view<MapView>(R.id.mapView).overlays.map { it as Marker }.first { it.id == "702car" }
        val tom = socket(702)
        // The payload has the same fields the app's own position events carry.
        tom.emit("position", JSONObject().put("idDriver", 702).put("latitude", 51.49).put("longitude", -0.15).put("needReload", false).put("battery", 80))
        // Moving the marker needs the main looper's clock to advance, so runFor is used rather
        // than a plain wait.
        runFor("the car to move") { Math.abs(car.position.latitude - 51.49) < 1e-6 }
        // Battery levels are kept per driver id.
        assertEquals(80, tracker.batteryMap[702])
    }

    @Test
    fun aChildsSchoolIsChanged() {
        val main = dashboard()
        main.view<ImageView>(R.id.imgChangeSchool).performClick()
        val change = started(main, ChangeSchoolSrtActivity::class.java)
        val schools = change.view<RecyclerView>(R.id.recySchools)
        waitFor("the schools") { schools.adapter?.itemCount == 3 }
        // Idling lets the school rows settle before one is tapped.
        shadowOf(Looper.getMainLooper()).idle()
        schools.row(1).performClick()
        // Tapping the second school must store school 701 on child 741.
        waitFor("the new school") { rows("srtChildren").first { it["id"].asInt == 741 }["idSchool"].asInt == 701 }
    }

    // ---- the rules that the jobs rest on

    @Test
    fun aDriverWithNoPassengersTodayCannotStartTheRun() {
        val main = dashboard("aisha@oakfield.example")
        assertEquals(View.VISIBLE, main.view<View>(R.id.lblEmptyPassengers).visibility)
        main.view<Button>(R.id.btnInitiateRoute).performClick()
        assertEquals(main.getString(R.string.you_don_t_have_passengers_today), ShadowToast.getTextOfLatestToast())
        // All started intents are drained, and none may be for the route screen.
        assertTrue(generateSequence { shadowOf(main).nextStartedActivity }.none { it.component?.className == RouteInProgressActivity::class.java.name })
    }

    @Test
    fun aRunAlreadyStartedElsewhereIsJoinedWithoutANewStart() {
        val main = dashboard()
        // The open run is added straight into the table after the dashboard has loaded, so the app
        // only finds it when the run is started.
        server.db.getAsJsonArray("srtRuns").add(JsonObject().apply {
            addProperty("idRun", 799); addProperty("idDriver", 1); addProperty("started", "2025-01-01 08:00:00")
            addProperty("ended", ""); add("stops", com.google.gson.JsonArray())
        })
        val route = startRun(main)
        // The route opens without the first-stop flag, and the next line checks that no second
        // open run was created.
        assertFalse(route.intent.getBooleanExtra("firstStop", true))
        assertEquals(1, rows("srtRuns").count { it["ended"].asString.isEmpty() })
    }

    @Test
    fun anEmptyMessageIsNotSent() {
        val chat = groupChat()
        chat.view<Button>(R.id.btnSend).performClick()
        // A fixed pause, because there is no event to wait for when nothing is sent.
        Thread.sleep(500)
        assertEquals(3, chat.allHistory.size)
        // The table already holds four rows while the history shows three, and neither count may
        // grow.
        assertEquals(4, rows("srtMessages").size)
    }

    @Test
    fun trackingNeedsASignedConsent() {
        val main = dashboard()
        main.view<ImageView>(R.id.imgSettings).performClick()
        val settings = started(main, TransportSettingsActivity::class.java)
        val tracking = settings.view<CheckBox>(R.id.chkAllowTracking)
        tracking.performClick()
        // The signing dialog is read only after the second click.
        tracking.performClick()
        val sign = latestDialog()
        // Sending without a signature is refused with a toast.
        sign.findViewById<Button>(R.id.btnSend).performClick()
        assertEquals(settings.getString(R.string.must_sign_consent), ShadowToast.getTextOfLatestToast())
        sign.findViewById<ImageView>(R.id.imgClose).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Closing the dialog unsigned leaves tracking unchecked, and the save below stores
        // isTracking as false.
        assertFalse(tracking.isChecked)
        settings.view<Button>(R.id.btnSave).performClick()
        waitFor("the settings to be saved") { settings.isFinishing }
        assertFalse(rows("srtSettings").first { it["idUserapp"].asInt == 1 }["setting"].asJsonObject["isTracking"].asBoolean)
    }

    @Test
    fun aSchoolFilterStaysWhenTheFilterIsClosedWithoutApplying() {
        val comms = communications()
        val list = comms.view<RecyclerView>(R.id.recyParents)
        comms.view<View>(R.id.imgAddFilter).performClick()
        idle()
        // Picks the second school in the filter's spinner.
        latestDialog().findViewById<Spinner>(R.id.spnSchool).choose(1)
        latestDialog().findViewById<Button>(R.id.btnApply).performClick()
        waitFor("the school's users") { list.adapter?.itemCount == 2 }
        comms.view<View>(R.id.imgAddFilter).performClick()
        idle()
        // The filter dialog is closed without applying. The search below must still use the school
        // chosen earlier.
        latestDialog().findViewById<ImageView>(R.id.imgClose).performClick()
        comms.view<ImageView>(R.id.imgSearch).performClick()
        waitFor("the search") { comms.view<View>(R.id.progressBar).visibility == View.GONE }
        assertEquals(2, list.adapter!!.itemCount)
        // The filter label still names the school.
        assertTrue(comms.view<TextView>(R.id.lblFilters).text.contains("Oakfield School"))
    }

    @Test
    fun aChatWhoseNameHasADoubleSpaceOpens() {
        // The stored room name is changed before the chat opens, so the screen reads the double
        // space.
        rows("srtRooms").first { it["idRoom"].asString == "701" }.addProperty("name", "Oakfield  school run")
        val chat = groupChat()
        // The expected initials are O and S, from the first two words, so the empty piece between
        // the two spaces must not count as a word.
        assertEquals("OS", chat.view<TextView>(R.id.lblInit).text.toString())
    }

    @Test
    fun aRouteThatTheServerFailsToFinishStaysOpen() {
        val route = startRun(dashboard())
        // The route is replaced only after the run has started, so only finishing fails with a
        // 500.
        server.route("POST", "endRoute") { throw stubserver.Reply(500) }
        route.view<TextView>(R.id.btnFinishRoute).performClick()
        latestDialog().findViewById<Button>(R.id.btnAccept).performClick()
        waitFor("the answer") { route.view<View>(R.id.progressBar).visibility == View.GONE }
        // On failure the screen stays open and shows the connection-error toast.
        assertFalse(route.isFinishing)
        assertEquals(route.getString(R.string.connect_error), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aRequestTappedWithoutTheSimpleDataDoesNotCrash() {
        // The route fails from the start, so the data the request dialog needs never arrives.
        server.route("GET", "getSingleData") { throw stubserver.Reply(500) }
        val comms = communications()
        val list = comms.view<RecyclerView>(R.id.recyParents)
        list.row(0).findViewById<ImageView>(R.id.imgRequest).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(comms.isFinishing)
    }

    @Test
    fun theRunTappedBeforeTheInfoArrivesWaitsForIt() {
        val home = loginAs("parent@oakfield.example")
        val position = home.modules.indexOfFirst { it.moduleId == 13 }
        home.view<RecyclerView>(R.id.recyModules).apply { scrollToPosition(position) }.row(position).performClick()
        val main = synchronized(server) {
            started(home, MainSchoolRunActivity::class.java).also {
                // Tapping start while the info is held must give the loading toast and not open
                // the route.
                it.view<Button>(R.id.btnInitiateRoute).performClick()
                assertEquals(it.getString(R.string.loading_info), ShadowToast.getTextOfLatestToast())
            }
        }
        // The lock is released by this point, so the held info arrives and the screen fills in.
        waitFor("the school run's info") { main.view<RecyclerView>(R.id.recyPassengers).adapter != null }
    }

    @Test
    fun aPassengerTappedBeforeTheFirstFixIsSentWithIt() {
        val route = startRun(dashboard())
        // The passenger is tapped before onLocationChanged has given the route screen any position
        // of its own.
        route.view<RecyclerView>(R.id.recyPassengers).row(0).performClick()
        val tapped = System.currentTimeMillis()
        // Over 4.5 real seconds pass, and runFor moves the looper far beyond the tap's 3 seconds.
        runFor("the tap's 3 seconds to pass") { System.currentTimeMillis() - tapped > 4_500 }
        route.onLocationChanged(location(51.52, -0.13))
        runFor("the status to be sent") { journeyOf(744)!!["status"].asString == "up" }
        // The stop recorded for that status takes the fix that came after the tap.
        assertEquals(51.52, rows("srtRuns").last()["stops"].asJsonArray.last().asJsonObject["latitude"].asDouble, 1e-9)
    }

    @Test
    fun theTrackerTappedAndClosedBeforeItsInfoArrives() {
        val main = dashboard()
        main.view<View>(R.id.clTracking).performClick()
        val tracker = synchronized(server) {
            started(main, JourneyTrackerActivity::class.java).also {
                it.view<View>(R.id.fabCar).performClick()
                // The screen is taken out of the list before it is destroyed, so teardown does not
                // destroy it again.
                screens.removeAt(screens.lastIndex).pause().stop().destroy()
            }
        }
        // The answer arrives after the screen is destroyed, and the screen must still hide its
        // progress bar.
        waitFor("the late answer") { tracker.view<View>(R.id.progressBar).visibility == View.GONE }
    }
}
