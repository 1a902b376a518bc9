package com.obvaria.sbt_integration

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.os.Parcel
import android.view.View
import android.widget.Spinner
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.obvaria.sbt_integration.ui.HomeActivity
import com.obvaria.sbt_integration.utils.userLogged
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer

// What the notes, news, health and late-route tests do as a user does: open a module, tap a row,
// choose a spinner item, and read the server's state.

/** Opens a module of the logged-in home as a tap on its tile does, and builds the screen that it starts. */
internal fun <T : Activity> AppTest.openModule(home: HomeActivity, moduleId: Int, cls: Class<T>): T {
    home.onModuleClick(View(home), 0, userLogged!!.modules.first { it.moduleId == moduleId })
    return started(home, cls)
}

/** Builds the activity that [from] started last, its extras passed through a parcel as the system does. */
internal fun <T : Activity> started(from: Activity, cls: Class<T>): T {
    val intent = shadowOf(from).nextStartedActivity
    val parcel = Parcel.obtain()
    intent.writeToParcel(parcel, 0)
    parcel.setDataPosition(0)
    return Robolectric.buildActivity(cls, Intent.CREATOR.createFromParcel(parcel)).setup().get()
}

/** A row of a list, laid out first: a list that the screen has only just filled has no rows yet. */
internal fun RecyclerView.row(position: Int): View {
    measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
    layout(0, 0, 1080, 1920)
    return findViewHolderForAdapterPosition(position)!!.itemView
}

/** Taps a row as a user does: the list is then drawn again, as the next frame would. */
internal fun RecyclerView.clickRow(position: Int) {
    row(position).performClick()
    measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
    layout(0, 0, 1080, 1920)
}

/** Chooses a spinner item as a user does: the listener hears of it when the spinner is laid out again. */
internal fun Spinner.choose(position: Int) {
    setSelection(position)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
}

/** A copy of a table of the server's state, taken while no request changes it. */
internal fun StubServer.rows(name: String): List<JsonObject> = synchronized(this) { table(name).map { it.asJsonObject.deepCopy() } }

/** Lets the main looper lay out what was just shown (a dialog, a list). */
internal fun idle() = shadowOf(Looper.getMainLooper()).idle()
