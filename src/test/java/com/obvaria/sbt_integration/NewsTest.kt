/*
 * Robolectric tests of the news module: the news list and its empty state, the detail screen's
 * like button, the photo gallery, and the emergency call and coach whisper actions shown to
 * students. Each test logs in, opens NewsActivity through openModule, and checks what the screens
 * show, which activities they start, and which rows reach the newsLikes and coachWhispers tables.
 * Stub data and handlers can be replaced before the screen opens, as the empty news table and the
 * refusing sendCoachWhisper handler show.
 */
package com.obvaria.sbt_integration

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.GridView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.obvaria.sbt_integration.ui.news.Activities.CoachWhisperActivity
import com.obvaria.sbt_integration.ui.news.Activities.NewsActivity
import com.obvaria.sbt_integration.ui.news.Activities.NewsDetailActivity
import com.obvaria.sbt_integration.ui.news.Activities.ShowImageActivity
import com.google.gson.JsonArray
import kotlinx.android.synthetic.main.activity_coach_whisper.*
import kotlinx.android.synthetic.main.activity_news.*
import kotlinx.android.synthetic.main.activity_news_detail.*
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubserver.Reply
import java.io.File
import java.net.URL

class NewsTest : AppTest() {

    private fun news(): NewsActivity = openModule(loginAs("parent@oakfield.example"), 3, NewsActivity::class.java)

    private fun NewsActivity.list() = findViewById<RecyclerView>(R.id.news_recycler_view)

    @Test
    fun parentReadsTheNews() {
        val news = news()
        waitFor("the news") { news.list()?.adapter?.itemCount == 2 }
        assertEquals(View.GONE, news.findViewById<View>(R.id.lblEmptyNews).visibility)
    }

    @Test
    fun anEmptyNewsListSaysSo() {
        // The empty array is stored before the screen opens, so the list it loads holds no items
        // and the empty label shows.
        server.db.add("news", JsonArray())
        val news = news()
        waitFor("the empty label") { news.findViewById<View>(R.id.lblEmptyNews)?.visibility == View.VISIBLE }
    }

    @Test
    fun parentOpensANewsItemAndLikesIt() {
        val news = news()
        waitFor("the news") { news.list()?.adapter?.itemCount == 2 }
        news.list().clickRow(0)
        val detail = started(news, NewsDetailActivity::class.java)
        assertEquals("New school bus route", detail.lblNewsTitle.text.toString())
        detail.btnLike.performClick()
        // Liking news item 600 as user 1 writes one newsLikes row; the like counter is then
        // compared with the likes string formatted with 1.
        waitFor("the like") { server.rows("newsLikes").any { it["idNews"].asInt == 600 && it["idUserapp"].asInt == 1 } }
        waitFor("the count") { detail.lblLikes.text.toString() == detail.getString(R.string.likes, 1) }
    }

    @Test
    fun parentOpensAGalleryPhotoFullScreen() {
        val news = news()
        // the tabs are hidden in every build; their listener still loads the gallery
        news.rl2.performClick()
        // Assigned inside the wait condition through also, so the grid found at the moment the
        // gallery holds three photos is the one used below.
        lateinit var grid: GridView
        waitFor("the gallery") { news.findViewById<GridView>(R.id.gridGallery)?.also { grid = it }?.adapter?.count == 3 }
        // getView builds a fresh view for the second photo, and clicking it is expected to start
        // ShowImageActivity with that photo's URL as the image extra.
        grid.adapter.getView(1, null, grid).performClick()
        val intent = shadowOf(news).nextStartedActivity
        assertEquals(ShowImageActivity::class.java.name, intent.component!!.className)
        assertEquals("${BuildConfig.API_URL}media/gallery601.png", intent.getStringExtra("image"))
        // Reading the URL and comparing it with the stub's file checks that the server serves the
        // very bytes of that picture.
        assertArrayEquals(File("stubs/server/data/pictures/gallery601.png").readBytes(), URL(intent.getStringExtra("image")).readBytes())
    }

    @Test
    fun studentCallsEmergencySupportAfterTheWarning() {
        // idSchool 11 and 22 show this button to students; the default build hides it, the call stays the same
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE)
        val news = openModule(loginAs("student@oakfield.example"), 3, NewsActivity::class.java)
        news.clEmergencySupport.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // Other starts may be queued ahead of the call, so the queue is drained until the first
        // ACTION_CALL intent; first throws if none comes.
        val call = generateSequence { shadowOf(news).nextStartedActivity }.first { it.action == Intent.ACTION_CALL }
        assertEquals("tel:+44 7700 900000", call.data.toString())
    }

    @Test
    fun studentSendsACoachWhisperWithAMessageOnly() {
        val news = openModule(loginAs("student@oakfield.example"), 3, NewsActivity::class.java)
        // idSchool 11 shows this button to students; the default build hides it, the screen stays the same
        news.clCoachWhisper.performClick()
        val whisper = started(news, CoachWhisperActivity::class.java)
        whisper.btnSend.performClick()
        // Sending with every field empty is refused with a toast.
        assertEquals("The message field can't be empty", ShadowToast.getTextOfLatestToast())
        whisper.txtRoute.setText("Route 7")
        whisper.txtInfo.setText("The driver was on the phone")
        whisper.btnSend.performClick()
        waitFor("the whisper") { whisper.isFinishing }
        // single also proves the refused first click wrote no row; the untouched name field is
        // sent as an empty string.
        val sent = server.rows("coachWhispers").single()
        assertEquals(listOf("", "Route 7", "The driver was on the phone"),
            listOf(sent["name"].asString, sent["route"].asString, sent["info"].asString))
    }

    @Test
    fun aCoachWhisperThatTheServerRefusesCanBeSentAgain() {
        // Every send is answered with status 500, so the activity stays open and shows its
        // connection error.
        server.post("sendCoachWhisper") { throw Reply(500) }
        val news = openModule(loginAs("student@oakfield.example"), 3, NewsActivity::class.java)
        news.clCoachWhisper.performClick()
        val whisper = started(news, CoachWhisperActivity::class.java)
        whisper.txtInfo.setText("The driver was on the phone")
        whisper.btnSend.performClick()
        waitFor("the error") { ShadowToast.getTextOfLatestToast() == whisper.getString(R.string.connect_error) }
        // After the failure the send button is enabled again and the progress bar hidden, so the
        // user can send once more.
        assertTrue(whisper.btnSend.isEnabled)
        assertEquals(View.GONE, whisper.progressBar.visibility)
    }
}
