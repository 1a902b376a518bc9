package com.obvaria.sbt_integration.utils

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaPlayer
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.util.Patterns
import android.view.View
import android.widget.TextView
import androidx.annotation.RawRes
import androidx.annotation.StyleRes
import com.muddzdev.styleabletoastlibrary.StyleableToast
import com.obvaria.sbt_integration.BuildConfig
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.model.Login
import com.obvaria.sbt_integration.ui.news.Model.News
import com.obvaria.sbt_integration.ui.notes.model.NoteModel
import io.socket.client.Socket
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

const val PREFS_FILENAME = "SHARED_PREFERENCES"

private var session: Login? = null

/** The user of this session: set on login and auto-login, cleared by logOut. */
val userLogged: Login?
    @JvmName("userLogged") get() = session

fun getUserLogged(): Login? = session

fun setUserLogged(login: Login?) {
    session = login
}

/** The note that DetailsNoteActivity answers, with one answer slot per option. */
var noteToSend: NoteModel? = null

/** The news that NewsFragment lists. */
var newsList: List<News> = ArrayList()

/** Whether a push message is posted as a notification; the chat turns it off while it is open. */
var receiveNotification: Boolean = true

/** socket.io connections: the chat, the position feed, and the "arriving" signal. */
lateinit var mSocket: Socket
lateinit var mSocketPosition: Socket
var socketPosition: Socket? = null

/** Base of the files that the chat uploads (their paths come relative). */
val httpBaseUrl: String = BuildConfig.API_URL

fun getEmailSchool(): String = BuildConfig.EMAIL_SCHOOL

fun getEmailSupport(): String = BuildConfig.EMAIL_SUPPORT

val emailSchool: String
    @JvmName("emailSchool") get() = getEmailSchool()

val emailSupport: String
    @JvmName("emailSupport") get() = getEmailSupport()

/**
 * The REST client: relative paths of [Api] against the base-URL setting, JSON through Gson, the
 * session token saved as "token" sent as a header, and callbacks on the main thread.
 */
fun buildApiClient(context: Context): Api? {
    val prefs = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE)
    val client = OkHttpClient.Builder()
        .readTimeout(60, TimeUnit.SECONDS)
        .addInterceptor { chain ->
            chain.proceed(chain.request().newBuilder().header("token", prefs.getString("token", "")!!).build())
        }
        .build()
    val mainThread = Handler(Looper.getMainLooper())
    return Retrofit.Builder()
        .baseUrl(BuildConfig.API_URL)
        .client(client)
        .addConverterFactory(GsonConverterFactory.create())
        .callbackExecutor(Executor { mainThread.post(it) })
        .build()
        .create(Api::class.java)
}

/** Ends the session on this device: the user, the saved token and the auto-login flag. */
fun logOut(context: Context) {
    setUserLogged(null)
    context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE).edit()
        .remove("token").remove("auto").apply()
}

fun putStringPref(key: String, value: String, context: Context) {
    context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE).edit().putString(key, value).apply()
}

fun putBoolPref(key: String, value: Boolean, context: Context) {
    context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE).edit().putBoolean(key, value).apply()
}

fun showFailToast(context: Context, message: String) = context.showFailToast(message)

fun showSuccessToast(context: Context, message: String) = context.showSuccessToast(message)

@JvmName("showFailToastOn")
fun Context.showFailToast(message: String) = showToast(this, message, R.color.Pink)

@JvmName("showSuccessToastOn")
fun Context.showSuccessToast(message: String) = showToast(this, message, R.color.Green)

/** A toast in the colour given; spoken too when the accessibility setting asks for it. */
private fun showToast(context: Context, message: String, color: Int) {
    StyleableToast.Builder(context).text(message).textColor(Color.WHITE)
        .backgroundColor(context.getColor(color)).show()
    if (context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE).getBoolean("ACCESSIBILITY_TOAST_VOICE", false))
        textToVoice(context, message)
}

/** Speaks the text once the speech engine is ready. */
fun textToVoice(context: Context, text: String) {
    var speech: TextToSpeech? = null
    speech = TextToSpeech(context.applicationContext) { status ->
        if (status == TextToSpeech.SUCCESS) {
            speech?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(utteranceId: String?) {}
                override fun onDone(utteranceId: String?) { speech?.shutdown() }
                @Deprecated("Deprecated in Java")
                override fun onError(utteranceId: String?) { speech?.shutdown() }
            })
            if (speech?.speak(text, TextToSpeech.QUEUE_FLUSH, null, text) == TextToSpeech.ERROR) speech?.shutdown()
        } else speech?.shutdown()
    }
}

/** A date picker that starts at the view's date (dd/MM/yyyy), if any, and writes the chosen one there. */
fun askForDate(context: Context, view: TextView, @StyleRes theme: Int) {
    val format = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
    val calendar = Calendar.getInstance()
    runCatching { calendar.time = format.parse(view.text.toString())!! }
    DatePickerDialog(context, theme, { _, year, month, day ->
        calendar.set(year, month, day)
        view.text = format.format(calendar.time)
    }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show()
}

/** A time picker that writes the chosen hour (HH:mm) into the view. */
fun askForHour(context: Context, view: TextView, @StyleRes theme: Int) {
    val calendar = Calendar.getInstance()
    TimePickerDialog(context, theme, { _, hour, minute ->
        view.text = String.format(Locale.getDefault(), "%02d:%02d", hour, minute)
    }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show()
}

/** Sets the view's height in pixels, and its width when one is given. */
fun changeParamsView(width: Int?, height: Int, view: View) {
    val params = view.layoutParams
    if (width != null) params.width = width
    params.height = height
    view.layoutParams = params
}

fun copyInputStreamToFile(file: File, inputStream: InputStream) {
    inputStream.use { input -> FileOutputStream(file).use { input.copyTo(it) } }
}

/** Writes the bitmap as a JPEG file of its own, for an upload. */
fun savebitmap(bmp: Bitmap): File {
    val file = File.createTempFile("bmp", ".jpg", Environment.getExternalStorageDirectory())
    FileOutputStream(file).use { bmp.compress(Bitmap.CompressFormat.JPEG, 50, it) }
    return file
}

/** The digest of the input, in upper-case hex; type is an algorithm such as "SHA-1". */
fun hashString(type: String, input: String): String =
    MessageDigest.getInstance(type).digest(input.toByteArray()).joinToString("") { "%02X".format(it) }

fun String.isEmailValid(): Boolean = isNotEmpty() && Patterns.EMAIL_ADDRESS.matcher(this).matches()

fun playSound(context: Context, @RawRes res: Int) {
    MediaPlayer.create(context, res)?.apply {
        setOnCompletionListener { it.release() }
        start()
    }
}
