/*
 * Lets a user either file a new absence excuse for a chosen date and set of subjects, or view and
 * answer an existing excuse passed in through the intent. getIntentData picks the mode from an
 * intent flag and shows one of two layouts, and the click handlers in clicks lead to a date picker
 * that loads subjects, or to a permission check, a picker and onActivityResult for attachments. Up
 * to two images and two PDFs are kept in shared fields (flags, files and multipart parts) until
 * sendNewExcuse or updateExcuse reads them. Both sends upload a multipart request and, on success,
 * delete the temporary files and close the screen.
 */
package com.obvaria.sbt_integration.ui.sat

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.news.Activities.ShowImageActivity
import com.obvaria.sbt_integration.ui.sat.adapter.SubjectExcuseAdapter
import com.obvaria.sbt_integration.ui.sat.model.Excuse
import com.obvaria.sbt_integration.ui.sat.model.SubjectExcuse
import com.obvaria.sbt_integration.ui.sat.viewmodel.AttendanceViewModel
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.copyInputStreamToFile
import com.obvaria.sbt_integration.utils.savebitmap
import com.karumi.dexter.Dexter
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.single.PermissionListener
import com.muddzdev.styleabletoastlibrary.StyleableToast
import com.squareup.picasso.Picasso
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.Calendar
import kotlinx.android.synthetic.main.activity_send_excuse.*
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Acts as the adapter's SubjectClickListener, so subject taps come back to onChangeSubjectListener
 * and rebuild the list.
 */
class SendExcuseActivity : AppCompatActivity(), SubjectExcuseAdapter.SubjectClickListener {

    /**
     * True selects the new-excuse layout; false means an existing Excuse must arrive in the intent
     * extras.
     */
    private var isExcuseInAdvance: Boolean = false
    private lateinit var vm : AttendanceViewModel
    /**
     * Filled from the "idStudent" extra only in new-excuse mode and sent with both the subject
     * lookup and the new excuse.
     */
    var idStudent : Int = 0
    /**
     * Intent extra key whose boolean value selects the mode in getIntentData.
     */
    private val EXCUSETYPE = "IS_EXUCSE_IN_ADANCE"
    /**
     * Index 0 always holds the "all day" entry with id -1, added in getIntentData.
     * onChangeSubjectListener relies on that position when it updates the entry.
     */
    var subjectsAll : ArrayList<SubjectExcuse> = arrayListOf()
    /**
     * Assigned only once a subject list has loaded, so it must not be read before a date is
     * picked.
     */
    lateinit var adapterSubjects: SubjectExcuseAdapter
    /**
     * Set only in existing-excuse mode. Its type decides whether the screen is editable
     * ("pending") or read-only.
     */
    var excuse : Excuse? = null
    /**
     * file1/file2 are set in onActivityResult once a PDF has been copied, and tell the send
     * methods to attach selectedFile/selectedFile1.
     */
    var file1 = false
    var file2 = false
    /**
     * selectedFile backs slot "file1" (imgFileExcuse1) and selectedFile1 backs slot "file2"
     * (imgFileExcuse); the names are crossed relative to the slots.
     */
    var selectedFile1 : File? = null
    var selectedFile : File? = null
    /**
     * Request code 0 for the gallery picker, compared against requestCode in onActivityResult
     * alongside REQUEST_CAMERA (1) and the PDF code 111.
     */
    var SELECTED_FILE : Int = 0
        private set
    val REQUEST_CAMERA = 1
    var bm: Bitmap? = null
    /**
     * image1/image2 are set when a bitmap is placed in imgPicExcuse/imgPicExcuse1, and they make
     * the send methods upload that ImageView's current bitmap.
     */
    var image1 = false
    var image2 = false
    /**
     * Holds one of "img1", "img2", "file1" or "file2" from the last attachment tap. The permission
     * result and onActivityResult use it to route to the right slot.
     */
    var whoSelect = ""
    var subjectsSelected = arrayListOf<SubjectExcuse>()
    /**
     * Server-format date built in the date picker as year-month-day with two-digit month and day;
     * empty until a date is picked.
     */
    var date = ""

    /**
     * Each part starts as a named form field with an empty value, so every request carries all
     * four field names even when nothing was attached.
     */
    var fileToUpload1: MultipartBody.Part = MultipartBody.Part.createFormData("image1", "")
    var fileToUpload2: MultipartBody.Part = MultipartBody.Part.createFormData("image2", "")
    var fileToUpload3: MultipartBody.Part = MultipartBody.Part.createFormData("file1", "")
    var fileToUpload4: MultipartBody.Part = MultipartBody.Part.createFormData("file2", "")
    var fileImage1 : File? = null
    var fileImage2 : File? = null


    /**
     * Calls getIntentData before clicks, so mode, excuse and idStudent are set before any handler
     * can read them. The subject list gets its adapter only after a date-based fetch.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_send_excuse)

        vm = ViewModelProviders.of(this).get(AttendanceViewModel::class.java)

        getIntentData()
        val layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)

        recySubjects.layoutManager = layoutManager
        clicks()
    }

    /**
     * In new-excuse mode, seeds the subject list with the all-day entry. In existing mode, the
     * EXCUSE extra is required: a missing one makes the non-null cast throw.
     */
    private fun getIntentData (){
        if (intent != null) {
            if (intent.hasExtra(EXCUSETYPE)){
                isExcuseInAdvance = intent.getBooleanExtra(EXCUSETYPE, false)
            }
        }
        if (isExcuseInAdvance){
            clExcuseInAdvance.visibility = View.VISIBLE
            clExcuse.visibility = View.GONE
            idStudent = intent.getIntExtra("idStudent", 0)
            subjectsAll.add(SubjectExcuse(-1, getString(R.string.all_day), false))
        }else{
            val extras = intent.extras
            excuse = extras?.get("EXCUSE") as Excuse
            // Reports the excuse as read. The response and any failure are ignored, so the screen
            // builds the same either way.
            val api = buildApiClient(this)
            val call = api?.postReadExcuse(excuse!!.idExcuse)
            call?.enqueue(object : Callback<ResponseBody> {
                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                }

                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                }
            })

            clExcuseInAdvance.visibility = View.GONE
            clExcuse.visibility = View.VISIBLE

            // Any type other than "pending" shows the excuse read-only: the send/discard buttons
            // are hidden, the message is locked to the stored text, and only attachments whose
            // stored value is non-empty stay visible.
            if (excuse!!.type != "pending"){
                btnSendExcuse.visibility = View.GONE
                btnDiscardExcuse.visibility = View.GONE
                txtMessageExcuse.isEnabled = false
                txtMessageExcuse.setText(excuse!!.message)

                if (excuse?.image1 != "")
                    // Stored images load from their stored value and are rotated 90 degrees for
                    // display; ShowImageActivity is given a rotate flag for the same images.
                    Picasso.get().load(excuse!!.image1).rotate(90F).into(imgPicExcuse)
                else imgPicExcuse.visibility = View.GONE

                if (excuse?.image2 != "")
                    Picasso.get().load(excuse!!.image2).rotate(90F).into(imgPicExcuse1)
                else imgPicExcuse1.visibility = View.GONE

                if (excuse?.file1 != "")
                    imgFileExcuse1.setImageDrawable(resources.getDrawable(R.drawable.doc))
                else imgFileExcuse1.visibility = View.GONE

                if (excuse?.file2 != "")
                    imgFileExcuse.setImageDrawable(resources.getDrawable(R.drawable.doc))
                else imgFileExcuse.visibility = View.GONE
            }


            lblDateExcuse1.text = excuse!!.date
            lblSubjectExcuse1.text = excuse!!.subject
        }
    }

    private fun clicks (){
        val activity = this

        // The picker opens on today's date. Each pick reloads the subjects for that date and
        // rebuilds the adapter.
        txtDateExcuse2.setOnClickListener {
            val c: Calendar = Calendar.getInstance()
            val year = c[Calendar.YEAR]
            val month = c[Calendar.MONTH]
            val day = c[Calendar.DAY_OF_MONTH]

            val dpd = DatePickerDialog(
                activity, R.style.AppThemeDatePickerNote,
                { view, year, monthOfYear, dayOfMonth ->
                    val month = monthOfYear + 1
                    // Day and month are zero-padded in both forms. For example, day 5 with
                    // monthOfYear 2 gives month 3, shown as 05/03/Y and stored in date as Y-03-05.
                    if (dayOfMonth < 10 && month < 10) {
                        txtDateExcuse2.text = "0" + dayOfMonth.toString() + "/0" + month.toString() + "/" + year.toString()
                        date = "$year-0$month-0$dayOfMonth"
                    }
                    else if (dayOfMonth < 10 && month >= 10) {
                        txtDateExcuse2.text = "0" + dayOfMonth.toString() + "/" + month.toString() + "/" + year.toString()
                        date = "$year-$month-0$dayOfMonth"
                    }
                    else if (dayOfMonth >= 10 && month < 10) {
                        txtDateExcuse2.text = dayOfMonth.toString() + "/0" + month.toString() + "/" + year.toString()
                        date = "$year-0$month-$dayOfMonth"
                    }
                    else {
                        txtDateExcuse2.text = dayOfMonth.toString() + "/" + month.toString() + "/" + year.toString()
                        date = "$year-$month-$dayOfMonth"
                    }

                    val api = buildApiClient(activity)
                    val call = api?.postSubjectsByDate(idStudent, date)
                    call?.enqueue(object : Callback<List<SubjectExcuse>> {
                        override fun onResponse(call: Call<List<SubjectExcuse>>, response: Response<List<SubjectExcuse>>) {
                            val subjects = response.body()
                            // An unsuccessful response or null body leaves the current list
                            // unchanged and shows no message.
                            if (response.isSuccessful && subjects != null) {
                                // keep only the "all day" entry before adding the subjects of the chosen date
                                subjectsAll.removeAll { it.idSubjectTimetable != -1 }
                                // Clears the all-day entry's check so it does not stay selected
                                // against the new date's subjects.
                                subjectsAll.forEach { it.check = false }
                                subjectsAll.addAll(subjects)
                                adapterSubjects = SubjectExcuseAdapter(subjectsAll)
                                adapterSubjects.setChangeChildStateClickListener(activity)
                                recySubjects.adapter = adapterSubjects
                            }
                        }

                        override fun onFailure(call: Call<List<SubjectExcuse>>, t: Throwable) {
                            showSendError(getString(R.string.connect_error))
                        }
                    })
                },
                year,
                month,
                day
            )
            dpd.show()
        }

        // The same button either creates a new excuse or answers the existing one, depending on
        // the mode read from the intent.
        btnSendExcuse.setOnClickListener {
            if (isExcuseInAdvance)
                sendNewExcuse()
            else updateExcuse()
        }

        btnDiscardExcuse.setOnClickListener {
            finish()
        }

        btnCloseExcuse.setOnClickListener {
            finish()
        }

        // For a non-pending existing excuse, a tap opens the stored image full screen. In
        // new-excuse mode or while pending, it picks an attachment for slot "img1" instead.
        imgPicExcuse.setOnClickListener{
            if (!isExcuseInAdvance){
                if (excuse?.type != "pending") {
                    val intent = Intent(this, ShowImageActivity::class.java)
                    intent.putExtra("image", excuse?.image1)
                    intent.putExtra("rotate", 1)
                    startActivity(intent)
                    return@setOnClickListener
                }
            }
            whoSelect = "img1"
            validatePermissions()
        }

        imgPicExcuse1.setOnClickListener{
            if (!isExcuseInAdvance){
                if (excuse?.type != "pending") {
                    val intent = Intent(this, ShowImageActivity::class.java)
                    intent.putExtra("image", excuse?.image2)
                    intent.putExtra("rotate", 1)
                    startActivity(intent)
                    return@setOnClickListener
                }
            }
            whoSelect = "img2"
            validatePermissions()
        }

        // For a non-pending excuse, opens the stored file2 value with any app that can view it. If
        // no app can, the ActivityNotFoundException is swallowed and nothing happens.
        imgFileExcuse.setOnClickListener{
            if (!isExcuseInAdvance){
                if (excuse?.type != "pending") {
                    try {
                        startActivity(Intent(Intent.ACTION_VIEW).setData(Uri.parse(excuse?.file2)))
                    } catch (e: ActivityNotFoundException) {
                    }
                    return@setOnClickListener
                }
            }
            whoSelect = "file2"
            validatePermissions()
        }

        // imgFileExcuse1 is tied to slot "file1", the reverse of imgFileExcuse and "file2".
        imgFileExcuse1.setOnClickListener{
            if (!isExcuseInAdvance){
                if (excuse?.type != "pending") {
                    try {
                        startActivity(Intent(Intent.ACTION_VIEW).setData(Uri.parse(excuse?.file1)))
                    } catch (e: ActivityNotFoundException) {
                    }
                    return@setOnClickListener
                }
            }
            whoSelect = "file1"
            validatePermissions()
        }
    }

    /**
     * Needs a non-empty message; otherwise it only shows a toast. Attachments are rebuilt from the
     * flags at each send, so a slot picked again replaces that slot's part.
     */
    private fun updateExcuse (){
        if (txtMessageExcuse.text.isEmpty()){
            val toast = StyleableToast.Builder(this)
                .text(getString(R.string.message_empty))
                .textColor(Color.WHITE)
                .backgroundColor(resources.getColor(R.color.Pink))
            toast.show()
        }
        else {
            if (image1) {
                // The ImageView is read, not the picked source, so the upload is whatever bitmap
                // onActivityResult placed there; savebitmap turns it into a file for the request
                // body.
                val bitmap = (imgPicExcuse.drawable as BitmapDrawable).bitmap
                fileImage1 = savebitmap(bitmap)
                val fileReqBody = RequestBody.create(MediaType.parse("image/*"), fileImage1)
                fileToUpload1 = MultipartBody.Part.createFormData("image1", fileImage1!!.name, fileReqBody)
            }
            if (image2) {
                val bitmap = (imgPicExcuse1.drawable as BitmapDrawable).bitmap
                fileImage2 = savebitmap(bitmap)
                val fileReqBody = RequestBody.create(MediaType.parse("image/*"), fileImage2)
                fileToUpload2 = MultipartBody.Part.createFormData("image2", fileImage2!!.name, fileReqBody)
            }
            if (file1) {
                // file1 maps to selectedFile, the cached copy written for slot "file1".
                val requestBody = RequestBody.create(MediaType.parse("application/pdf"), selectedFile)
                fileToUpload3 = MultipartBody.Part.createFormData("file1", selectedFile!!.name, requestBody)
            }
            if (file2) {
                val requestBody = RequestBody.create(MediaType.parse("application/pdf"), selectedFile1)
                fileToUpload4 = MultipartBody.Part.createFormData("file2", selectedFile1!!.name, requestBody)
            }

            val msg = RequestBody.create(MediaType.parse("text/plain"), txtMessageExcuse.text.toString())

            // Parts for unpicked slots stay empty fields. The fileToUpload fields keep their values
            // between taps, so a repeated send resends earlier parts.
            buildApiClient(this)!!.postUpdateExcuse(excuse!!.idExcuse, msg, fileToUpload1, fileToUpload2, fileToUpload3, fileToUpload4)
                .enqueue(object : Callback<ResponseBody> {
                    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                        // On success the temporary image and PDF files are deleted and RESULT_OK
                        // is returned to the caller. A non-2xx response and a network failure show
                        // the same connect_error toast.
                        if (response.isSuccessful) {
                            selectedFile?.delete()
                            selectedFile1?.delete()
                            fileImage1?.delete()
                            fileImage2?.delete()

                            val toast = StyleableToast.Builder(this@SendExcuseActivity)
                                .text(getString(R.string.excuse_sent))
                                .textColor(Color.WHITE)
                                .backgroundColor(resources.getColor(R.color.green))
                            toast.show()

                            setResult(Activity.RESULT_OK)
                            finish()
                        } else showSendError(getString(R.string.connect_error))
                    }

                    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                        val error = t.localizedMessage
                        showSendError(getString(R.string.connect_error))
                    }
                })
        }
    }

    /**
     * Checks run in order: a date must have been picked (the field no longer shows the select_date
     * text), then at least one entry checked (the all-day entry counts), then a non-empty message.
     * Each failed check shows its own toast and sends nothing.
     */
    private fun sendNewExcuse (){
        if (txtDateExcuse2.text.toString() != getString(R.string.select_date)){
            var any = false
            for (subject in subjectsAll) {
                if (subject.check) any = true
            }
            if (any){
                if (txtMessageExcuse.text.isEmpty()){
                    val toast = StyleableToast.Builder(this)
                        .text(getString(R.string.message_empty))
                        .textColor(Color.WHITE)
                        .backgroundColor(resources.getColor(R.color.Pink))
                    toast.show()
                }
                else {
                    if (image1) {
                        val bitmap = (imgPicExcuse.drawable as BitmapDrawable).bitmap
                        fileImage1 = savebitmap(bitmap)
                        val fileReqBody = RequestBody.create(MediaType.parse("image/*"), fileImage1)
                        fileToUpload1 = MultipartBody.Part.createFormData("image1", fileImage1!!.name, fileReqBody)
                    }
                    if (image2) {
                        val bitmap = (imgPicExcuse1.drawable as BitmapDrawable).bitmap
                        fileImage2 = savebitmap(bitmap)
                        val fileReqBody = RequestBody.create(MediaType.parse("image/*"), fileImage2)
                        fileToUpload2 = MultipartBody.Part.createFormData("image2", fileImage2!!.name, fileReqBody)
                    }
                    if (file1) {
                        val requestBody = RequestBody.create(MediaType.parse("application/pdf"), selectedFile)
                        fileToUpload3 = MultipartBody.Part.createFormData("file1", selectedFile!!.name, requestBody)
                    }
                    if (file2) {
                        val requestBody = RequestBody.create(MediaType.parse("application/pdf"), selectedFile1)
                        fileToUpload4 = MultipartBody.Part.createFormData("file2", selectedFile1!!.name, requestBody)
                    }

                    // A LinkedHashMap keeps the keys in list order for the form fields.
                    val params: MutableMap<String, Int> =
                        LinkedHashMap()

                    // Keys use the position in subjectsAll, where the all-day entry sits at 0, so
                    // the indices can skip numbers. For example, [-1 all day, 12 checked, 15
                    // unchecked, 20 checked] gives subjects[1]=12 and subjects[3]=20.
                    for((i,subject) in subjectsAll.withIndex()){
                        if (subject.idSubjectTimetable != -1 && subject.check)
                            params["subjects[$i]"] = subject.idSubjectTimetable
                    }

                    // date is already in year-month-day form from the picker.
                    val dateO = RequestBody.create(MediaType.parse("text/plain"), date)
                    val msg = RequestBody.create(MediaType.parse("text/plain"), txtMessageExcuse.text.toString())

                    buildApiClient(this)!!.postNewExcuse(idStudent, dateO, msg, params, fileToUpload1, fileToUpload2, fileToUpload3, fileToUpload4)
                        .enqueue(object : Callback<ResponseBody> {
                            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                                // Unlike updateExcuse, success finishes the screen without setting
                                // a result code.
                                if (response.isSuccessful) {
                                    selectedFile?.delete()
                                    selectedFile1?.delete()
                                    fileImage1?.delete()
                                    fileImage2?.delete()

                                    val toast = StyleableToast.Builder(this@SendExcuseActivity)
                                        .text(getString(R.string.excuse_sent))
                                        .textColor(Color.WHITE)
                                        .backgroundColor(resources.getColor(R.color.green))
                                    toast.show()

                                    finish()
                                } else showSendError(getString(R.string.connect_error))
                            }

                            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                                showSendError(getString(R.string.connect_error))
                            }
                        })
                }
            }
            else {
                val toast = StyleableToast.Builder(this)
                    .text(getString(R.string.you_select_subject))
                    .textColor(Color.WHITE)
                    .backgroundColor(resources.getColor(R.color.Pink))
                toast.show()
            }
        }
        else{
            val toast = StyleableToast.Builder(this)
                .text(getString(R.string.you_select_date))
                .textColor(Color.WHITE)
                .backgroundColor(resources.getColor(R.color.Pink))
            toast.show()
        }
    }

    /**
     * all=true checks every entry. A tap on the all-day entry (id -1) with all=false unchecks
     * every entry. Any other tap toggles that subject, then sets entry 0 to whether every real
     * subject is now checked. For example, with three subjects of which two are checked, checking
     * the third also checks all-day.
     */
    override fun onChangeSubjectListener(position: Int, subject: SubjectExcuse, all: Boolean) {
        if (all)
            subjectsAll.forEach { subj -> subj.check = true }
        else
        if (subject.idSubjectTimetable == -1) subjectsAll.forEach { subj -> subj.check = false }
        else {
            subjectsAll[position].check = !subjectsAll[position].check
            var any = true
            subjectsAll.forEach {
                if (it.idSubjectTimetable != -1 && !it.check) any = false
            }

            subjectsAll[0].check = any
        }
        // A fresh adapter is built and attached so the list shows the changed check states.
        adapterSubjects = SubjectExcuseAdapter(subjectsAll)
        adapterSubjects.setChangeChildStateClickListener(this)
        recySubjects.adapter = adapterSubjects
    }

    private fun showSendError(text: String) {
        StyleableToast.Builder(this)
            .text(text)
            .textColor(Color.WHITE)
            .backgroundColor(resources.getColor(R.color.Pink))
            .show()
    }

    /**
     * Asks for WRITE_EXTERNAL_STORAGE through Dexter. If granted, image slots get the
     * gallery/camera dialog and file slots get the PDF chooser. If denied, nothing happens, so the
     * tap has no visible effect.
     */
    private fun validatePermissions() {
        Dexter.withActivity(this)
            .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            .withListener(object : PermissionListener {
                override fun onPermissionGranted(response: PermissionGrantedResponse) {
                    if (whoSelect == "img1" || whoSelect == "img2")
                        showPictureDialog()
                    else openFile()
                }

                override fun onPermissionDenied(response: PermissionDeniedResponse) {
                }

                override fun onPermissionRationaleShouldBeShown(
                    permission: PermissionRequest,
                    token: PermissionToken
                ) {
                    // Continues the request so the system prompt is shown instead of a custom
                    // explanation.
                    token.continuePermissionRequest()
                }
            })
            .check()
    }

    /**
     * Request code 111 sends the chosen PDF to the PDF branch of onActivityResult.
     */
    private fun openFile (){
        val intent = Intent().setType("application/pdf").setAction(Intent.ACTION_GET_CONTENT)
        startActivityForResult(Intent.createChooser(intent, getString(R.string.select_pdf)), 111)
    }

    private fun showPictureDialog() {
        val pictureDialog: AlertDialog.Builder = AlertDialog.Builder(this)
        pictureDialog.setTitle(getString(R.string.select_action))
        pictureDialog.setItems(
            arrayOf(
                getString(R.string.select_photo_gallery),
                getString(R.string.capture_photo)
            )
        ) { dialog, which ->
            when (which) {
                0 -> openGallery()
                1 -> openCamera()
            }
        }
        pictureDialog.show()
    }

    /**
     * The camera result returns only the small bitmap in the "data" extra; that is what becomes
     * the preview and later the upload.
     */
    private fun openCamera() {
        val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        startActivityForResult(cameraIntent, REQUEST_CAMERA)
    }

    private fun openGallery() {
        val galleryIntent = Intent()
        galleryIntent.type = "image/*"
        galleryIntent.action = Intent.ACTION_GET_CONTENT
        startActivityForResult(Intent.createChooser(galleryIntent, getString(R.string.select_file)), SELECTED_FILE)
    }

    /**
     * resultCode is not checked. Each branch instead skips a null data intent, as on a cancelled
     * pick, and whoSelect chooses the slot.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == SELECTED_FILE) {
            if (data != null) {
                val contentURI = data.data
                try {
                    // A failed read is only logged, and the slot flag stays as it was.
                    bm = MediaStore.Images.Media.getBitmap(applicationContext.contentResolver, contentURI)
                    // Any value other than "img1" fills the second image slot.
                    if (whoSelect == "img1") {
                        image1 = true
                        imgPicExcuse.setImageBitmap(bm)
                    } else {
                        image2 = true
                        imgPicExcuse1.setImageBitmap(bm)
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        } else if (requestCode == REQUEST_CAMERA) {
            if (data != null) {
                // The data extra is required here: a missing extras bundle or bitmap makes the
                // non-null assertions throw.
                val thumbnail = data.extras!!["data"] as Bitmap?
                val bytes = ByteArrayOutputStream()
                thumbnail!!.compress(Bitmap.CompressFormat.JPEG, 90, bytes)
                val destination = File(Environment.getExternalStorageDirectory(),
                    System.currentTimeMillis().toString() + ".jpg")

                try {
                    destination.createNewFile()
                    FileOutputStream(destination).use { fo ->
                        fo.write(bytes.toByteArray())
                    }
                } catch (e: FileNotFoundException) {
                    e.printStackTrace()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
                destination.delete()
                // Sets the slot flag and shows the thumbnail, which the send methods later read
                // back from the ImageView.
                if (whoSelect == "img1") {
                    image1 = true
                    imgPicExcuse.setImageBitmap(thumbnail)
                } else {
                    image2 = true
                    imgPicExcuse1.setImageBitmap(thumbnail)
                }
            }
        } else if (requestCode == 111){
            if (data != null) {
                // The picked document is copied into cacheDir under a fixed name per slot. A
                // second pick for the same slot overwrites the earlier copy, and the copy is
                // deleted after a successful send.
                if (whoSelect == "file1"){
                    val uri: Uri = data.data!!
                    // A null stream from openInputStream makes the later non-null assertion throw.
                    val inputStream: InputStream? = contentResolver.openInputStream(uri)
                    selectedFile = File(cacheDir, "example.pdf")
                    copyInputStreamToFile(selectedFile!!, inputStream!!)
                    imgFileExcuse1.setImageDrawable(getDrawable(R.drawable.doc))
                    file1 = true
                }
                else{
                    val uri: Uri = data.data!!
                    val inputStream: InputStream? = contentResolver.openInputStream(uri)
                    selectedFile1 = File(cacheDir, "example1.pdf")
                    copyInputStreamToFile(selectedFile1!!, inputStream!!)
                    imgFileExcuse.setImageDrawable(getDrawable(R.drawable.doc))
                    file2 = true
                }
            }
        }
    }
}
