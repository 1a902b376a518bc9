/*
 * Declares the app's backend HTTP endpoints as one Retrofit service interface. The endpoints cover
 * accounts, excuses, notes, health records, bus routes and bookings, school-run sharing, chat,
 * payments, news and notifications. Retrofit builds a proxy from the annotations, so calling a
 * method only assembles a request and returns an unstarted Call that the caller must execute or
 * enqueue. Form-encoded methods send each @Field as text and append @FieldMap entries in map
 * order. Multipart methods mix RequestBody values, converter-encoded numbers and ready-made file
 * parts. Call<ResponseBody> methods return the raw reply, others parse it into a model, and some
 * paths are bound to several methods with different fields or response types.
 */
package com.obvaria.sbt_integration.utils

import com.obvaria.sbt_integration.BuildConfig
import com.obvaria.sbt_integration.model.BookingVTC
import com.obvaria.sbt_integration.model.Card
import com.obvaria.sbt_integration.model.CardAux
import com.obvaria.sbt_integration.model.EventModel
import com.obvaria.sbt_integration.model.FAQ
import com.obvaria.sbt_integration.model.Login
import com.obvaria.sbt_integration.model.Notification
import com.obvaria.sbt_integration.model.PIStripe
import com.obvaria.sbt_integration.model.ResponseBooking
import com.obvaria.sbt_integration.model.RouteBooking
import com.obvaria.sbt_integration.model.RoutePoint
import com.obvaria.sbt_integration.model.Survey
import com.obvaria.sbt_integration.model.SurveyFC
import com.obvaria.sbt_integration.ui.chat.model.FileUpload
import com.obvaria.sbt_integration.ui.chat.model.Message
import com.obvaria.sbt_integration.ui.chat.model.Room
import com.obvaria.sbt_integration.ui.health.model.ChildHealth
import com.obvaria.sbt_integration.ui.health.model.HealthNote
import com.obvaria.sbt_integration.ui.news.Model.Gallery
import com.obvaria.sbt_integration.ui.news.Model.News
import com.obvaria.sbt_integration.ui.notes.model.NoteModel
import com.obvaria.sbt_integration.ui.performance.model.ChartsPerf
import com.obvaria.sbt_integration.ui.performance.model.PerformanceChild
import com.obvaria.sbt_integration.ui.performance.model.PerformanceTeacher
import com.obvaria.sbt_integration.ui.sat.model.Child
import com.obvaria.sbt_integration.ui.sat.model.Schedule
import com.obvaria.sbt_integration.ui.sat.model.Subject
import com.obvaria.sbt_integration.ui.sat.model.SubjectExcuse
import com.obvaria.sbt_integration.ui.sat.model.SubjectTeacher
import com.obvaria.sbt_integration.ui.sat.model.analytics.ChartsSat
import com.obvaria.sbt_integration.ui.sbt.model.AllStopsHD
import com.obvaria.sbt_integration.ui.sbt.model.Booking
import com.obvaria.sbt_integration.ui.sbt.model.BookingListHD
import com.obvaria.sbt_integration.ui.sbt.model.BusRoute
import com.obvaria.sbt_integration.ui.sbt.model.DataElite
import com.obvaria.sbt_integration.ui.sbt.model.Facility
import com.obvaria.sbt_integration.ui.sbt.model.IdPayment
import com.obvaria.sbt_integration.ui.sbt.model.InfoLate
import com.obvaria.sbt_integration.ui.sbt.model.InfoSbt
import com.obvaria.sbt_integration.ui.sbt.model.PriceAPIHD
import com.obvaria.sbt_integration.ui.sbt.model.Route
import com.obvaria.sbt_integration.ui.sbt.model.RouteChange
import com.obvaria.sbt_integration.ui.sbt.model.RouteDropOff
import com.obvaria.sbt_integration.ui.sbt.model.RoutePrice
import com.obvaria.sbt_integration.ui.sbt.model.RoutePriceOptionDuration
import com.obvaria.sbt_integration.ui.sbt.model.RouteShort
import com.obvaria.sbt_integration.ui.sbt.model.StudentRoute
import com.obvaria.sbt_integration.ui.sbt.model.StudentSimple
import com.obvaria.sbt_integration.ui.sbt.model.StudentsAbsences
import com.obvaria.sbt_integration.ui.schoolrun.model.InfoRun
import com.obvaria.sbt_integration.ui.schoolrun.model.InfoTracking
import com.obvaria.sbt_integration.ui.schoolrun.model.Request
import com.obvaria.sbt_integration.ui.schoolrun.model.ResultSearch
import com.obvaria.sbt_integration.ui.schoolrun.model.SimpleDataRun
import com.obvaria.sbt_integration.ui.schoolrun.model.StudentsSchoolsSRT

import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.PartMap
import retrofit2.http.Path

/**
 * Nothing here touches the network when called; each method returns a Call that runs once, so a
 * retry needs clone(). Relative paths such as "login" resolve against the base URL given to
 * Retrofit. For a typed Call, a non-2xx status leaves body() null and puts the server's reply in
 * errorBody().
 */
interface Api {

        /**
         * Sends five form fields in parameter order. idSchool goes as its decimal text, so 12
         * becomes "12". The reply is parsed into Login by the configured converter.
         */
        @FormUrlEncoded
        @POST("login")
        fun postLogin(
                @Field("username") user: String,
                @Field("password") password: String,
                @Field("token_app") token: String,
                @Field("device") deviceType: String,
                @Field("idSchool") idSchool: Int,
        ): Call<Login>

        @POST("is_alive")
        fun postIsAlive(): Call<Login>

        /**
         * Only the new password is sent. The raw ResponseBody must be closed by whoever reads it,
         * as with every ResponseBody returned in this interface.
         */
        @FormUrlEncoded
        @POST("changePassword")
        fun changePassword(@Field("password") password: String): Call<ResponseBody>

        /**
         * Uses the same token_app field name as postLogin, so the caller is expected to pass the
         * token value that postLogin sent.
         */
        @FormUrlEncoded
        @POST("logout")
        fun postLogout(@Field("token_app") token: String): Call<ResponseBody>

        /**
         * The path is getChildrenSat although the method is getChildren. No arguments are taken,
         * so the request carries no query string or body of its own.
         */
        @GET("getChildrenSat")
        fun getChildren(): Call<List<Child>>

        @GET("getClasses")
        fun getClasses(): Call<List<SubjectTeacher>>

        /**
         * The reply is parsed as a plain list of strings rather than a model type.
         */
        @GET("getMarks")
        fun getMarks(): Call<List<String>>

        /**
         * Only the student id is posted. The returned subjects are parsed into Subject, the same
         * model that getSubjects returns by class.
         */
        @FormUrlEncoded
        @POST("getMySubjectByStudent")
        fun postMySubjectsByStudent(@Field("idStudent") idStudent: Int): Call<List<Subject>>

        /**
         * date is sent exactly as the caller formats it; nothing here checks or converts its
         * format.
         */
        @FormUrlEncoded
        @POST("getStudentSubjectDate")
        fun postSubjectsByDate(
                @Field("idStudent") idStudent: Int,
                @Field("date") date: String,
        ): Call<List<SubjectExcuse>>

        /**
         * All four file parameters are non-null Kotlin types, so every call must build four
         * MultipartBody.Part values. Each fieldMap entry becomes a separate part named by its key,
         * with its Int value encoded by the request converter. date and message keep the media
         * type the caller gave their RequestBody.
         */
        @Multipart
        @POST("newExcuse")
        fun postNewExcuse(
                @Part("idStudent") idStudent: Int,
                @Part("date") date: RequestBody,
                @Part("message") message: RequestBody,
                @PartMap fieldMap: Map<String, Int>,
                @Part image1: MultipartBody.Part,
                @Part image2: MultipartBody.Part,
                @Part file1: MultipartBody.Part,
                @Part file2: MultipartBody.Part,
        ): Call<ResponseBody>

        /**
         * Has the same four required file slots as postNewExcuse, but is keyed by idExcuse and
         * sends neither a date nor a PartMap.
         */
        @Multipart
        @POST("updateExcuse")
        fun postUpdateExcuse(
                @Part("idExcuse") idExcuse: Int,
                @Part("message") message: RequestBody,
                @Part image1: MultipartBody.Part,
                @Part image2: MultipartBody.Part,
                @Part file1: MultipartBody.Part,
                @Part file2: MultipartBody.Part,
        ): Call<ResponseBody>

        /**
         * Posts only the note id. The raw reply must be closed by the caller.
         */
        @FormUrlEncoded
        @POST("readNote")
        fun postReadNote(
                @Field("idNote") idNote: Int,
        ): Call<ResponseBody>

        /**
         * Posts only the excuse id, mirroring postReadNote.
         */
        @FormUrlEncoded
        @POST("readExcuse")
        fun postReadExcuse(
                @Field("idExcuse") idExcuse: Int,
        ): Call<ResponseBody>

        /**
         * status and reason are free strings; no allowed values are enforced here, so whatever the
         * caller passes reaches the server unchanged.
         */
        @FormUrlEncoded
        @POST("validateExcuse")
        fun postValidateExcuse(
                @Field("idExcuse") idExcuse: Int,
                @Field("status") status: String,
                @Field("reason") reason: String,
        ): Call<ResponseBody>

        /**
         * A single survey id is posted, but the reply is parsed as a list of Survey.
         */
        @FormUrlEncoded
        @POST("get_info_surveys")
        fun postInfoSurvey(
                @Field("idSurvey") idSurvey: Int,
        ): Call<List<Survey>>

        @GET("get_surveys")
        fun getSurveys(): Call<List<SurveyFC>>

        /**
         * The whole form comes from fieldMap, so its keys must be the exact field names. Retrofit
         * form-encodes keys and values, and an empty map sends an empty form.
         */
        @FormUrlEncoded
        @POST("answerSurvey")
        fun postAnswerSurvey(
                @FieldMap fieldMap: Map<String, String>
        ): Call<ResponseBody>

        /**
         * The two fixed fields come first, then the fieldMap entries in iteration order. A map
         * from mapOf keeps insertion order, so a caller building it that way controls the order of
         * the sent fields.
         */
        @FormUrlEncoded
        @POST("startLesson")
        fun postStartLesson(
                @Field("idSubjectTimetable") idSubjectTimetable: Int,
                @Field("dateStart") dateStart: String,
                @FieldMap fieldMap: Map<String, String>,
        ): Call<ResponseBody>

        /**
         * Has the same shape as postStartLesson without dateStart. It is the update counterpart
         * for the same idSubjectTimetable.
         */
        @FormUrlEncoded
        @POST("updateLessonAttendance")
        fun postUpdateLesson(
                @Field("idSubjectTimetable") idSubjectTimetable: Int,
                @FieldMap fieldMap: Map<String, String>,
        ): Call<ResponseBody>

        /**
         * Despite the get prefix, this is a form POST carrying idClass. The reply is parsed into
         * Schedule, the same model as getSchedule.
         */
        @FormUrlEncoded
        @POST("getClass")
        fun getOtherClass(
                @Field("idClass") idClass: Int,
        ): Call<Schedule>

        /**
         * The path getSubjectsAndExcuses has no parameters. Its reply fills the Schedule model
         * shared with getOtherClass.
         */
        @GET("getSubjectsAndExcuses")
        fun getSchedule(): Call<Schedule>

        /**
         * The converter must produce an ArrayList here, not just a List, because of the declared
         * response type.
         */
        @GET("getChildrenHealthParent")
        fun getChildrenHealthParent(): Call<ArrayList<ChildHealth>>

        /**
         * Posts one student id and returns that student's health notes as an ArrayList of
         * HealthNote.
         */
        @FormUrlEncoded
        @POST("getChildHealthTeacher")
        fun postGetHealthTeacher(
                @Field("idStudent") idStudent: Int,
        ): Call<ArrayList<HealthNote>>

        /**
         * Severity and type are sent as integer ids. title, content and phone go as text without
         * any validation in this interface.
         */
        @FormUrlEncoded
        @POST("addHealthNote")
        fun postAddNoteHealth(
                @Field("idStudent") idStudent: Int,
                @Field("idHealthNoteSeverity") idHealthNoteSeverity: Int,
                @Field("idHealthNoteType") idHealthNoteType: Int,
                @Field("title") title: String,
                @Field("content") content: String,
                @Field("phone") phone: String,
        ): Call<ResponseBody>

        /**
         * Takes the same fields as postAddNoteHealth plus idHealthNote, which picks the note to
         * change.
         */
        @FormUrlEncoded
        @POST("editHealthNote")
        fun postEditNoteHealth(
                @Field("idStudent") idStudent: Int,
                @Field("idHealthNote") idHealthNote: Int,
                @Field("idHealthNoteSeverity") idHealthNoteSeverity: Int,
                @Field("idHealthNoteType") idHealthNoteType: Int,
                @Field("title") title: String,
                @Field("content") content: String,
                @Field("phone") phone: String,
        ): Call<ResponseBody>

        /**
         * Both the student id and the note id are sent. Neither has a default, so the caller must
         * supply both.
         */
        @FormUrlEncoded
        @POST("deleteHealthNote")
        fun postDeleteNoteHealth(
                @Field("idStudent") idStudent: Int,
                @Field("idHealthNote") idHealthNote: Int,
        ): Call<ResponseBody>

        /**
         * emergencyNumber and dateOfBirth are posted as caller-formatted strings.
         */
        @FormUrlEncoded
        @POST("editChildHealth")
        fun postEditChildHealth(
                @Field("idStudent") idStudent: Int,
                @Field("emergencyNumber") emergencyNumber: String,
                @Field("dateOfBirth") dateOfBirth: String,
        ): Call<ResponseBody>

        /**
         * The name postGetChildrenHealt is kept as it stands. It posts a class id and reuses the
         * ChildHealth model from getChildrenHealthParent.
         */
        @FormUrlEncoded
        @POST("getChildrenHealthDropdown")
        fun postGetChildrenHealt(
                @Field("idClass") idClass: Int,
        ): Call<ArrayList<ChildHealth>>

        /**
         * Pairs with postRemoveChildHealthConsent; both post only idStudent to different paths.
         */
        @FormUrlEncoded
        @POST("giveChildHealthConsent")
        fun postGiveChildHealthConsent(
                @Field("idStudent") idStudent: Int,
        ): Call<ResponseBody>

        @FormUrlEncoded
        @POST("removeChildHealthConsent")
        fun postRemoveChildHealthConsent(
                @Field("idStudent") idStudent: Int,
        ): Call<ResponseBody>

        /**
         * The password is sent in the same form as the three name fields, so every call must pass
         * a password string.
         */
        @FormUrlEncoded
        @POST("updateUserapp")
        fun postUpdateUser(
                @Field("password") password: String,
                @Field("name") name: String,
                @Field("surname1") surname1: String,
                @Field("surname2") surname2: String,
        ): Call<ResponseBody>

        @Multipart
        @POST("updateUserappImg")
        fun postUpdateUserImg(
                @Part file: MultipartBody.Part,
        ): Call<ResponseBody>

        /**
         * The Kotlin parameter class_id fills the idClass field. fieldMap entries are placed
         * between type and needsSign, and needsSign goes as decimal text.
         */
        @FormUrlEncoded
        @POST("createNote")
        fun postCreateNote(
                @Field("idClass") class_id: Int,
                @Field("title") title: String,
                @Field("subtitle") subtitle: String,
                @Field("content") content: String,
                @Field("date") date: String,
                @Field("type") type: String,
                @FieldMap fieldMap: Map<String, String>,
                @Field("needsSign") needsSign: Int,
        ): Call<ResponseBody>

        /**
         * A note that needs no signature sends no signature part. Each fieldMap entry is its own
         * part.
         */
        @Multipart
        @POST("answerNote")
        fun postAnswerNote(
                @Part("idNote") idNote: Int,
                @PartMap fieldMap: Map<String, Int>,
                @Part("reason") reason: RequestBody,
                @Part sign: MultipartBody.Part?,
        ): Call<ResponseBody>

        /**
         * Posts only the note id.
         */
        @FormUrlEncoded
        @POST("hideNote")
        fun postHideNote(
                @Field("idNote") idNote: Int,
        ): Call<ResponseBody>

        /**
         * A single path covers both create and update. idHomework is a non-null Int, so it is
         * always sent, and fieldMap entries follow it.
         */
        @FormUrlEncoded
        @POST("createUpdateHomework")
        fun postCreateUpdateHomework(
                @Field("idSubject") idSubject: Int,
                @Field("description") description: String,
                @Field("title") title: String,
                @Field("idHomework") idHomework: Int,
                @FieldMap fieldMap: Map<String, String>,
        ): Call<ResponseBody>

        /**
         * Unlike postAnswerNote, the signature Part is non-null here, so a signature must always
         * be attached.
         */
        @Multipart
        @POST("signHomework")
        fun postSignHomework(
                @Part("idStudent") idStudent: Int,
                @Part("idHomework") idHomework: Int,
                @Part sign: MultipartBody.Part,
        ): Call<ResponseBody>

        /**
         * Has the same create-or-update shape as postCreateUpdateHomework, minus description.
         * idExam is always sent.
         */
        @FormUrlEncoded
        @POST("createUpdateExam")
        fun postCreateUpdateExam(
                @Field("idSubject") idSubject: Int,
                @Field("title") title: String,
                @Field("idExam") idExam: Int,
                @FieldMap fieldMap: Map<String, String>,
        ): Call<ResponseBody>

        /**
         * The student id is posted, and the reply is parsed into the ChartsSat model.
         */
        @FormUrlEncoded
        @POST("getChartSAT")
        fun postChartSat(
                @Field("idStudent") idStudent: Int,
        ): Call<ChartsSat>

        /**
         * The path is spelled getChartPerfomance, and requests to it must keep that exact
         * spelling. It takes both the student and the subject id.
         */
        @FormUrlEncoded
        @POST("getChartPerfomance")
        fun postChartPerformance(
                @Field("idStudent") idStudent: Int,
                @Field("idSubject") idSubject: Int,
        ): Call<ChartsPerf>

        /**
         * Has no parameters. It lists absences as StudentsAbsences.
         */
        @GET("getStudentAbsent")
        fun getStudentAbsent(): Call<ArrayList<StudentsAbsences>>

        /**
         * removeComplete is an Int sent alongside the date range. The dates are caller-formatted
         * strings.
         */
        @FormUrlEncoded
        @POST("partiallyCancelAbsent")
        fun partiallyCancelAbsent(
                @Field("idException") idException: Int,
                @Field("removeComplete") removeComplete: Int,
                @Field("dateStart") dateStart: String,
                @Field("dateEnd") dateEnd: String,
        ): Call<ResponseBody>

        /**
         * inbound and outbound are separate integer fields. exitTime and the dates are passed
         * through unformatted.
         */
        @FormUrlEncoded
        @POST("noBusAttendance")
        fun postNoBusAttendance(
                @Field("idStudent") idStudent: Int,
                @Field("startDate") startDate: String,
                @Field("endDate") endDate: String,
                @Field("inbound") inbound: Int,
                @Field("outbound") outbound: Int,
                @Field("message") message: String,
                @Field("exitTime") exitTime: String,
        ): Call<ResponseBody>

        /**
         * The booking is identified by idException, the same field name partiallyCancelAbsent
         * uses.
         */
        @FormUrlEncoded
        @POST("deleteBooking")
        fun postDeleteBooking(
                @Field("idException") idException: Int,
        ): Call<ResponseBody>

        /**
         * getStudentsSimpleData, getStudentsPrep and getStudentsSimple all parse into
         * StudentSimple from three different paths.
         */
        @GET("getStudentsSimpleData")
        fun getStudentsSimpleData(): Call<ArrayList<StudentSimple>>

        @GET("getStudentsPrep")
        fun getStudentsPrep(): Call<ArrayList<StudentSimple>>

        /**
         * The path is getStudentsTravelPassBSG, which does not match the method name.
         */
        @GET("getStudentsTravelPassBSG")
        fun getStudentsSimple(): Call<ArrayList<StudentSimple>>

        /**
         * Sends the new pass type under newTypePass, while the two send methods below use
         * typePass.
         */
        @FormUrlEncoded
        @POST("changeTypePassBSG")
        fun changeNextTermTypePassBSG(
                @Field("idStudent") idStudent: Int,
                @Field("newTypePass") newTypePass: String,
        ): Call<ResponseBody>

        /**
         * Has the same field set as postSendTypePassNextTerm; only the path differs.
         */
        @FormUrlEncoded
        @POST("sendTypePassBsg")
        fun postSendTypePass(
                @Field("typePass") typePass: String,
                @Field("idStudent") idStudent: Int,
        ): Call<ResponseBody>

        @FormUrlEncoded
        @POST("sendTypePassNextTermBsg")
        fun postSendTypePassNextTerm(
                @Field("typePass") typePass: String,
                @Field("idStudent") idStudent: Int,
        ): Call<ResponseBody>

        /**
         * Despite the get prefix, this is a POST. It returns the BusRoute options for one student.
         */
        @FormUrlEncoded
        @POST("getArrivinglate")
        fun getArrivinglate(
                @Field("idStudent") idStudent: Int,
        ): Call<ArrayList<BusRoute>>

        /**
         * Both ids are posted, and the reply is a list of plain strings.
         */
        @FormUrlEncoded
        @POST("getActualAssign")
        fun getActualAssign(
                @Field("idRoute") idRoute: Int,
                @Field("idStudent") idStudent: Int,
        ): Call<ArrayList<String>>

        /**
         * The reply uses RouteChange, the same model as postGetRoutesAssigned.
         */
        @GET("getRoutes")
        fun getRoutes(): Call<RouteChange>

        /**
         * Sends the chosen route for a late arrival together with the student id.
         */
        @FormUrlEncoded
        @POST("sendArrivinglate")
        fun postSendArrivinglate(
                @Field("idStudent") idStudent: Int,
                @Field("idRoute") idRoute: Int,
        ): Call<ResponseBody>

        /**
         * The reply is parsed into a list of RouteDropOff for the given student.
         */
        @FormUrlEncoded
        @POST("getDropoff")
        fun getDropoff(
                @Field("idStudent") idStudent: Int,
        ): Call<ArrayList<RouteDropOff>>

        /**
         * Saves with status, route and date range. postUnsaveDropoff posts to the same path with a
         * different field set.
         */
        @FormUrlEncoded
        @POST("saveDropoff")
        fun postSaveDropoff(
                @Field("idStudent") idStudent: Int,
                @Field("idRoute") idRoute: Int,
                @Field("status") status: Int,
                @Field("startDate") startDate: String,
                @Field("endDate") endDate: String,
        ): Call<ResponseBody>

        /**
         * Shares the saveDropoff path but sends only status and idDropoff. The server therefore
         * receives two field layouts on one path.
         */
        @FormUrlEncoded
        @POST("saveDropoff")
        fun postUnsaveDropoff(
                @Field("status") status: Int,
                @Field("idDropoff") idDropoff: Int,
        ): Call<ResponseBody>

        /**
         * The Kotlin weekDays parameter is sent as "weekdays", while postNewChangeRoute and others
         * use "weekDays". Form field names are case-sensitive.
         */
        @FormUrlEncoded
        @POST("sendRequest")
        fun postSendRequest(
                @Field("idPassenger") idPassenger: Int,
                @Field("idUserDriver") idUserDriver: Int,
                @Field("dateStart") dateStart: String,
                @Field("dateEnd") dateEnd: String,
                @Field("weekdays") weekDays: String,
                @Field("typeTravel") typeTravel: String,
                @Field("idStop") idStop: Int,
        ): Call<ResponseBody>

        @GET("getRequests")
        fun getRequests(): Call<ArrayList<Request>>

        /**
         * status is a free string sent unchanged.
         */
        @FormUrlEncoded
        @POST("changeRequestStatus")
        fun postChangeRequestStatus(
                @Field("idRequest") idRequest: Int,
                @Field("status") status: String,
        ): Call<ResponseBody>

        /**
         * The path keeps the spelling changePassangersStatus. Latitude and longitude go as Double
         * text, so 51.5 is sent as "51.5".
         */
        @FormUrlEncoded
        @POST("changePassangersStatus")
        fun postChangePassengerStatus(
                @Field("latitude") latitude: Double,
                @Field("longitude") longitude: Double,
                @Field("idChild") idChild: Int,
                @Field("status") status: String,
        ): Call<ResponseBody>

        /**
         * Posts only the current coordinates. It has the same shape as postStartRoute.
         */
        @FormUrlEncoded
        @POST("endRoute")
        fun postFinishRoute(
                @Field("latitude") latitude: Double,
                @Field("longitude") longitude: Double,
        ): Call<ResponseBody>

        @FormUrlEncoded
        @POST("startRoute")
        fun postStartRoute(
                @Field("latitude") latitude: Double,
                @Field("longitude") longitude: Double,
        ): Call<ResponseBody>

        /**
         * Sends ten fields, including both old and new route ids, two stop ids and an exception
         * flag as an Int.
         */
        @FormUrlEncoded
        @POST("newChangeRoutePetition")
        fun postNewChangeRoute(
                @Field("idStudent") idStudent: Int,
                @Field("dateStart") dateStart: String,
                @Field("dateEnd") dateEnd: String,
                @Field("idNewRoute") idNewRoute: Int,
                @Field("idOldRoute") idOldRoute: Int,
                @Field("idStopUp") idStopUp: Int,
                @Field("idStopDown") idStopDown: Int,
                @Field("exception") exception: Int,
                @Field("weekDays") weekDays: String,
                @Field("reason") reason: String,
        ): Call<ResponseBody>

        @GET("getFaq")
        fun getFaq(): Call<ArrayList<FAQ>>

        /**
         * Has no parameters. The reply is parsed into the InfoTracking model.
         */
        @GET("getInfTracking")
        fun getInfTracking(): Call<InfoTracking>

        @GET("getEliteServicesBookingData")
        fun getEliteServicesBookingData(): Call<DataElite>

        /**
         * Shares getBookingsChild with getBookingListHD but returns the raw body. The caller can
         * read it without the BookingListHD parsing.
         */
        @GET("getBookingsChild")
        fun getBookingListHDRaw(): Call<ResponseBody>

        @GET("getBookingsChild")
        fun getBookingListHD(): Call<ArrayList<BookingListHD>>

        /**
         * postInsertBookingHD and postInsertBookingBSG post to the same path. This variant alone
         * parses the reply into ResponseBooking.
         */
        @FormUrlEncoded
        @POST("insertBookingParent")
        fun postInsertBookingParent(
                @FieldMap fieldMap: Map<String, String>,
        ): Call<ResponseBooking>

        /**
         * Sends a stop id, a period and weekdays as strings. The reply is parsed into Booking.
         */
        @FormUrlEncoded
        @POST("calculatePriceBookingParent")
        fun postCalculatePriceBookingParent(
                @Field("idStop") idStop: Int,
                @Field("period") period: String,
                @Field("weekdays") weekdays: String,
        ): Call<Booking>

        /**
         * version is posted as an integer. The raw reply is left for the caller to interpret.
         */
        @FormUrlEncoded
        @POST("checkVersionBooking")
        fun checkVersionBooking(
                @Field("version") version: Int
        ): Call<ResponseBody>

        /**
         * getAllRoutes parses the same path into RoutePrice here and into RouteShort below. Which
         * model applies depends only on the method called.
         */
        @FormUrlEncoded
        @POST("getAllRoutes")
        fun getAllRoutesAndStops(
                @Field("routeType") routeType: Int
        ): Call<ArrayList<RoutePrice>>

        /**
         * Has the same routeType field as getAllRoutesAndStops on a separate path.
         */
        @FormUrlEncoded
        @POST("getAllPrepRoutes")
        fun getAllPrepRoutes(
                @Field("routeType") routeType: Int
        ): Call<ArrayList<RoutePrice>>

        /**
         * The same request as getAllRoutesAndStops, parsed into the lighter RouteShort model.
         */
        @FormUrlEncoded
        @POST("getAllRoutes")
        fun getAllRoutes(
                @Field("routeType") routeType: Int
        ): Call<ArrayList<RouteShort>>

        /**
         * Posts to checkCapacityPayment2 and returns a raw body, while postCheckCapacityPayment
         * uses checkCapacityPayment and parses a list of integers.
         */
        @FormUrlEncoded
        @POST("checkCapacityPayment2")
        fun checkCapacityBeforePay(
                @FieldMap fieldMap: Map<String, String>,
        ): Call<ResponseBody>

        /**
         * Fields come only from the map, as with informUnknowStripe.
         */
        @FormUrlEncoded
        @POST("logResultPaymentStripe")
        fun logResultPaymentStripe(
                @FieldMap fieldMap: Map<String, String>,
        ): Call<ResponseBody>

        @FormUrlEncoded
        @POST("informUnknowStripe")
        fun informUnknowStripe(
                @FieldMap fieldMap: Map<String, String>,
        ): Call<ResponseBody>

        /**
         * Fields come only from the map. The reply is parsed into PriceAPIHD.
         */
        @FormUrlEncoded
        @POST("calculatePriceByAPIHD")
        fun calculatePriceByAPIHD(
                @FieldMap fieldMap: Map<String, String>,
        ): Call<PriceAPIHD>

        /**
         * Same path and reply type as postInsertBookingBSG. The two differ only by name.
         */
        @FormUrlEncoded
        @POST("insertBookingParent")
        fun postInsertBookingHD(
                @FieldMap fieldMap: Map<String, String>,
        ): Call<ResponseBody>

        @FormUrlEncoded
        @POST("insertBookingParent")
        fun postInsertBookingBSG(
                @FieldMap fieldMap: Map<String, String>,
        ): Call<ResponseBody>

        /**
         * cancelBookingHD, increaseBookingHD and reduceBookingHD all take a bare field map, so the
         * caller supplies every field name.
         */
        @FormUrlEncoded
        @POST("cancelBookingHD")
        fun cancelBookingHD(
                @FieldMap fieldMap: Map<String, String>,
        ): Call<ResponseBody>

        @FormUrlEncoded
        @POST("increaseBookingHD")
        fun increaseBookingHD(
                @FieldMap fieldMap: Map<String, String>,
        ): Call<ResponseBody>

        @FormUrlEncoded
        @POST("reduceBookingHD")
        fun reduceBookingHD(
                @FieldMap fieldMap: Map<String, String>,
        ): Call<ResponseBody>

        @GET("getAllStops")
        fun getAllStops(): Call<AllStopsHD>

        @GET("getFacilities")
        fun getFacilities(): Call<ArrayList<Facility>>

        @GET("getVtcBookings")
        fun getVtcBookings(): Call<ArrayList<BookingVTC>>

        /**
         * routeType is posted, and the reply is parsed into one RoutePriceOptionDuration object
         * rather than a list.
         */
        @FormUrlEncoded
        @POST("getAllRoutesAndOptions")
        fun getRoutesAndStopsAndOptionsDuration(
                @Field("routeType") routeType: Int
        ): Call<RoutePriceOptionDuration>

        /**
         * Sends username and idSchool. checkCodeForgotPassword posts the same two fields plus the
         * code and the new password.
         */
        @FormUrlEncoded
        @POST("generateCodeForgotPassword")
        fun generateCodeForgotPassword(
                @Field("username") username: String,
                @Field("idSchool") idSchool: Int,
        ): Call<ResponseBody>

        @FormUrlEncoded
        @POST("checkCodeForgotPassword")
        fun checkCodeForgotPassword(
                @Field("username") username: String,
                @Field("idSchool") idSchool: Int,
                @Field("code") code: String,
                @Field("password") password: String,
        ): Call<ResponseBody>

        /**
         * Both stop ids, the date range and weekDays go in one form. postUnassignStudentLate needs
         * only route and student.
         */
        @FormUrlEncoded
        @POST("assignStudentLateRoute")
        fun postAssignStudentLate(
                @Field("idStudent") idStudent: Int,
                @Field("idRoute") idRoute: Int,
                @Field("idStopUp") idStopUp: Int,
                @Field("idStopDown") idStopDown: Int,
                @Field("dateStart") dateStart: String,
                @Field("dateEnd") dateEnd: String,
                @Field("weekDays") weekDays: String,
        ): Call<ResponseBody>

        @FormUrlEncoded
        @POST("unassignStudentLateRoute")
        fun postUnassignStudentLate(
                @Field("idRoute") idRoute: Int,
                @Field("idStudent") idStudent: Int,
        ): Call<ResponseBody>

        @GET("getInfoLateRoute")
        fun getInfoLate(): Call<InfoLate>

        @FormUrlEncoded
        @POST("getRoutesAssignedStudent")
        fun postGetRoutesAssigned(
                @Field("idStudent") idStudent: Int,
        ): Call<RouteChange>

        /**
         * The path is getSingleData. The reply fills SimpleDataRun.
         */
        @GET("getSingleData")
        fun getSimpleData(): Call<SimpleDataRun>

        @GET("getStudentsAndSchoolsSRT")
        fun getStudentsAndSchoolsSRT(): Call<StudentsSchoolsSRT>

        /**
         * Posts a student id and a school id to setSchoolSRT.
         */
        @FormUrlEncoded
        @POST("setSchoolSRT")
        fun setSchoolSRT(
                @Field("idStudent") idStudent: Int,
                @Field("idSchool") idSchool: Int,
        ): Call<ResponseBody>

        @GET("getInfSchoolRun")
        fun getInfSchoolRun(): Call<InfoRun>

        /**
         * The path getRoute returns a list of Route. The path getBookings below returns
         * StudentRoute assignments.
         */
        @GET("getRoute")
        fun getRouteFromSchool(): Call<ArrayList<Route>>

        @GET("getBookings")
        fun getRoutesAssignments(): Call<ArrayList<StudentRoute>>

        /**
         * All four fields are free strings sent unchanged.
         */
        @FormUrlEncoded
        @POST("sendCoachWhisper")
        fun sendCoachWhisper(
                @Field("name") name: String,
                @Field("route") route: String,
                @Field("stop") stop: String,
                @Field("info") info: String
        ): Call<ResponseBody>

        /**
         * hourInbound and hourOutbound fill the timeInbound and timeOutbound fields. type is an
         * Int.
         */
        @FormUrlEncoded
        @POST("sendPetitionBooking")
        fun postSendBooking(
                @Field("numPassengers") numPassengers: Int,
                @Field("type") type: Int,
                @Field("dateInbound") dateInbound: String,
                @Field("timeInbound") hourInbound: String,
                @Field("dateOutbound") dateOutbound: String,
                @Field("timeOutbound") hourOutbound: String,
                @Field("description") description: String,
        ): Call<ResponseBody>

        /**
         * radius goes as an integer next to the Double coordinates.
         */
        @FormUrlEncoded
        @POST("setPointAlertParent")
        fun postSetPointAlertParent(
                @Field("idRoute") idRoute: Int,
                @Field("latitude") latitude: Double,
                @Field("longitude") longitude: Double,
                @Field("radius") radius: Int,
        ): Call<ResponseBody>

        @FormUrlEncoded
        @POST("getPointAlertParent")
        fun postGetPointAlertParent(
                @Field("idStudent") idStudent: Int,
        ): Call<ArrayList<RoutePoint>>

        /**
         * Both the student and the route are needed to pick the alert point to delete.
         */
        @FormUrlEncoded
        @POST("deletePointAlertParent")
        fun postDeletePointAlert(
                @Field("idStudent") idStudent: Int,
                @Field("idRoute") idRoute: Int,
        ): Call<ResponseBody>

        /**
         * Sends postcode, routeType and a date range. The reply is a list of RouteBooking.
         */
        @FormUrlEncoded
        @POST("getRoutesBookingParent")
        fun postGetRoutesBookingParent(
                @Field("postcode") postcode: String,
                @Field("routeType") routeType: Int,
                @Field("startDate") startDate: String,
                @Field("endDate") endDate: String,
        ): Call<ArrayList<RouteBooking>>

        @FormUrlEncoded
        @POST("payBooking")
        fun postPayBooking(
                @Field("idBooking") idBooking: Int,
        ): Call<ResponseBody>

        /**
         * The Kotlin parameter type fills the "page" field. idRoom is a String, unlike most ids
         * here.
         */
        @FormUrlEncoded
        @POST("getHistorySr")
        fun getHistory(
                @Field("idRoom") idRoom: String,
                @Field("page") type: Int,
        ): Call<ArrayList<Message>>

        @FormUrlEncoded
        @POST("setFavourite")
        fun setFavourite(
                @Field("idRoute") idRoute: Int,
        ): Call<ResponseBody>

        /**
         * Both the AM and PM route ids are sent in every call.
         */
        @FormUrlEncoded
        @POST("updateChoosenRoute")
        fun updateChoosenRoute(
                @Field("idRouteAM") idRouteAM: Int,
                @Field("idRoutePM") idRoutePM: Int,
        ): Call<ResponseBody>

        @FormUrlEncoded
        @POST("generateCodeSr")
        fun generateCodeSr(
                @Field("email") email: String,
                @Field("idSchool") idSchool: Int,
        ): Call<ResponseBody>

        /**
         * The method is signUpSr but the path is signInSr. The code field is the one issued by
         * generateCodeSr.
         */
        @FormUrlEncoded
        @POST("signInSr")
        fun signUpSr(
                @Field("email") email: String,
                @Field("password") password: String,
                @Field("name") name: String,
                @Field("code") code: String,
                @Field("idSchool") idSchool: Int,
        ): Call<ResponseBody>

        /**
         * type fills "class", age_child fills "ageChild" and idSubschool fills "idSubSchool". The
         * page field sends pageNumber.
         */
        @FormUrlEncoded
        @POST("getListUsers")
        fun postGetListUsers(
                @Field("name") name: String,
                @Field("page") pageNumber: Int,
                @Field("class") type: Int,
                @Field("distance") distance: Int,
                @Field("ageChild") age_child: Int,
                @Field("unitCoordinates") unitCoordinates: String,
                @Field("idSubSchool") idSubschool: Int,
        ): Call<ArrayList<ResultSearch>>

        @POST("createChat")
        @FormUrlEncoded
        fun postCreateChat(
                @Field("idOtherUser") idOtherUser: Int,
        ): Call<Room>

        /**
         * The unnamed Part must carry its own form-data name and filename. The reply is parsed
         * into FileUpload.
         */
        @Multipart
        @POST("createFileSr")
        fun uploadFile(
                @Part file: MultipartBody.Part
        ): Call<FileUpload>

        /**
         * The reply is parsed as a list of integers.
         */
        @FormUrlEncoded
        @POST("checkCapacityPayment")
        fun postCheckCapacityPayment(
                @FieldMap fieldMap: Map<String, String>,
        ): Call<ArrayList<Int>>

        /**
         * coupon fills the "code" field. amount is a Double, so 10.0 is sent as "10.0", not "10".
         */
        @FormUrlEncoded
        @POST("pay")
        fun postPay(
                @Field("cardToken") cardToken: String,
                @Field("amount") amount: Double,
                @Field("currency") currency: String,
                @Field("code") coupon: String,
                @Field("id") id: Int,
        ): Call<ResponseBody>

        /**
         * The same pay path as postPay, with an added newCredit Double field.
         */
        @FormUrlEncoded
        @POST("pay")
        fun postPayCredit(
                @Field("cardToken") cardToken: String,
                @Field("amount") amount: Double,
                @Field("currency") currency: String,
                @Field("code") coupon: String,
                @Field("id") id: Int,
                @Field("newCredit") newCredit: Double,
        ): Call<ResponseBody>

        /**
         * Posts amount and currency, and parses the reply into PIStripe.
         */
        @POST("payIntent")
        @FormUrlEncoded
        fun payIntent(
                @Field("amount") amount: Double,
                @Field("currency") currency: String,
        ): Call<PIStripe>

        /**
         * coupon fills the "pi" field and code fills "code". The reply is parsed into IdPayment.
         */
        @POST("sendPIStripe")
        @FormUrlEncoded
        fun sendPIStripe(
                @Field("amount") amount: Double,
                @Field("currency") currency: String,
                @Field("pi") coupon: String,
                @Field("code") code: String,
                @Field("id") id: Int,
        ): Call<IdPayment>

        /**
         * The same as sendPIStripe plus newCredit, on the same path.
         */
        @POST("sendPIStripe")
        @FormUrlEncoded
        fun sendPIStripeWhitCredit(
                @Field("amount") amount: Double,
                @Field("currency") currency: String,
                @Field("pi") coupon: String,
                @Field("code") code: String,
                @Field("id") id: Int,
                @Field("newCredit") newCredit: Double,
        ): Call<IdPayment>

        /**
         * GET and POST share the card path. This reads the card list, while postRegisterCard adds
         * one by token.
         */
        @GET("card")
        fun getCards(): Call<List<Card>>

        @FormUrlEncoded
        @POST("card")
        fun postRegisterCard(
                @Field("cardToken") cardToken: String,
        ): Call<CardAux>

        @FormUrlEncoded
        @POST("delete_card")
        fun postDeleteCard(
                @Field("cardToken") cardToken: String,
        ): Call<ResponseBody>

        /**
         * Each of the four toggle methods sends a single integer status to its own path.
         */
        @FormUrlEncoded
        @POST("toggleChildStateChangeNotifications")
        fun postChildStateNotification(
                @Field("status") status: Int,
        ): Call<ResponseBody>

        @FormUrlEncoded
        @POST("toggleDestinationNotifications")
        fun postDestinationNotification(
                @Field("status") status: Int,
        ): Call<ResponseBody>

        @FormUrlEncoded
        @POST("toggleOneStopAwayNotifications")
        fun postOneStopAwayNotification(
                @Field("status") status: Int,
        ): Call<ResponseBody>

        @FormUrlEncoded
        @POST("toggleRouteStartNotifications")
        fun postStartNotification(
                @Field("status") status: Int,
        ): Call<ResponseBody>

        /**
         * Posts only the passenger id.
         */
        @FormUrlEncoded
        @POST("cancelJourney")
        fun postCancelJourneys(
                @Field("idPassenger") idPassenger: Int,
        ): Call<ResponseBody>

        @GET("getChildrenPerformance")
        fun getChildrenPerformance(): Call<List<PerformanceChild>>

        @GET("getChildrenSbt")
        fun getChildrenSbt(): Call<InfoSbt>

        @GET("gallery")
        fun getGallery(): Call<List<Gallery>>

        /**
         * Posts only the news id.
         */
        @FormUrlEncoded
        @POST("like")
        fun postLike(
                @Field("idNews") idNews: Int,
        ): Call<ResponseBody>

        /**
         * Takes the same fields as postUnassignAchievement on its own path.
         */
        @FormUrlEncoded
        @POST("assignAchievement")
        fun postAssignAchievement(
                @Field("idAchievement") idAchievement: Int,
                @Field("idStudent") idStudent: Int,
        ): Call<ResponseBody>

        @FormUrlEncoded
        @POST("unassignAchievement")
        fun postUnassignAchievement(
                @Field("idAchievement") idAchievement: Int,
                @Field("idStudent") idStudent: Int,
        ): Call<ResponseBody>

        /**
         * idImage is an integer id sent with the title and description.
         */
        @FormUrlEncoded
        @POST("createAchievement")
        fun postCreateAchievement(
                @Field("title") title: String,
                @Field("description") description: String,
                @Field("idImage") idImage: Int,
        ): Call<ResponseBody>

        @GET("events")
        fun getEvents(): Call<List<EventModel>>

        @GET("notes")
        fun getNotes(): Call<List<NoteModel>>

        /**
         * idClass replaces {idClass} in the path, URL-encoded. For example, 7 gives
         * getSubjects/idClass/7.
         */
        @GET("getSubjects/idClass/{idClass}")
        fun getSubjects(
                @Path("idClass") idClass: Int,
        ): Call<List<Subject>>

        @GET("news")
        fun getNews(): Call<List<News>>

        /**
         * Placeholders match by name, not parameter order. A Kotlin caller that omits idSchool
         * gets BuildConfig.idSchool filled in before Retrofit sees the call. device is URL-encoded
         * into its segment.
         */
        @GET("notifications/idschool/{idschool}/device/{device}")
        fun getNotifications(
                @Path("device") device: String,
                @Path("idschool") idSchool: Int = BuildConfig.idSchool,
        ): Call<List<Notification>>

        /**
         * module is a free string naming what to clear.
         */
        @FormUrlEncoded
        @POST("removeNotifications")
        fun postRemoveNotifications(
                @Field("module") module: String,
        ): Call<ResponseBody>

        @FormUrlEncoded
        @POST("forgotUsernameBSG")
        fun forgotUsername(
                @Field("email") email: String,
        ): Call<ResponseBody>

        /**
         * Posts email and idSchool only.
         */
        @FormUrlEncoded
        @POST("generateFirstTimePasswordBSG")
        fun postGenerateFirstTimePassword(
                @Field("email") email: String,
                @Field("idSchool") idSchool: Int,
        ): Call<ResponseBody>

        /**
         * The Kotlin parameter subjectClass fills the idClass field.
         */
        @FormUrlEncoded
        @POST("getPerformanceTeacher")
        fun postPerformanceTeacher(
                @Field("idClass") subjectClass: Int,
        ): Call<PerformanceTeacher>

        /**
         * All fields come from params, so the caller chooses every key and value.
         */
        @FormUrlEncoded
        @POST("updateUserappNotificationsSettingsParent")
        fun postUpdateNotificationsSettings(
                @FieldMap params: Map<String, String>,
        ): Call<ResponseBody>

        /**
         * Plain Int and Double parts go through the converter, while the RequestBody parts keep
         * their own content type. signImage is null when no signature was drawn, and is then left
         * out of the request.
         */
        @Multipart
        @POST("setDriveSetting")
        fun postSetDriveSetting(
                @Part("transportType") transportType: RequestBody,
                @Part("postalCode") postalcode: RequestBody,
                @Part("latitude") latitude: Double,
                @Part("longitude") longitude: Double,
                @Part("isTracking") isTracking: Int,
                @Part("carMake") carMake: RequestBody,
                @Part("carModel") carModel: RequestBody,
                @Part("carPlate") carPlate: RequestBody,
                @Part("carYear") carYear: RequestBody,
                @Part("carFuelType") carFuelType: RequestBody,
                @Part("dateStart") dateStart: RequestBody,
                @Part("dateEnd") dateEnd: RequestBody,
                @Part("weekdays") weekdays: RequestBody,
                @Part("carCapacity") carCapacity: Int,
                @Part("isShare") isShare: Int,
                @Part signImage: MultipartBody.Part?,
        ): Call<ResponseBody>

        @Multipart
        @POST("requestVTCBooking")
        fun requestVTCBooking(
                @Part("passengersNumber") passengerNumber: Int,
                @Part("dateFrom") dateFrom: RequestBody,
                @Part("dateTo") dateTo: RequestBody,
                @Part("latitudeUp") latitudeUp: Double,
                @Part("longitudeUp") longitudeUp: Double,
                @Part("latitudeDown") latitudeDown: Double,
                @Part("longitudeDown") longitudeDown: Double,
                @Part("observations") observations: RequestBody,
                @PartMap map: Map<String, @JvmSuppressWildcards RequestBody>
        ): Call<ResponseBody>

        /**
         * Posts only the VTC booking id.
         */
        @FormUrlEncoded
        @POST("cancelVtcBooking")
        fun cancelVtcBooking(
                @Field("idVtcBooking") idVtcBooking: Int
        ): Call<ResponseBody>
}
