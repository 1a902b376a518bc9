package com.obvaria.sbt_integration.utils

import com.obvaria.sbt_integration.R

/** Versions of the booking screens; the server answers 410 to one that it no longer accepts. */
const val BOOKING_HD_VERSION = 1
const val BOOKING_WHITGIGT_VERSION = 1
const val BOOKING_BRIGHTON_VERSION = 1
const val BOOKING_HURST_VERSION = 1
const val BOOKING_RGS_VERSION = 1
const val BOOKING_REPTON_VERSION = 1
const val BOOKING_KES_VERSION = 1
const val BOOKING_BSG_VERSION = 1
const val BOOKING_MAIDWELL_VERSION = 1
const val BOOKING_ELITE_VERSION = 1

/** The five card colours of a child on the bus, at school and at home. */
val CARD_COLOR_BUS_RES_ID = intArrayOf(
    R.drawable.card_bus_0, R.drawable.card_bus_1, R.drawable.card_bus_2, R.drawable.card_bus_3, R.drawable.card_bus_4
)
val CARD_COLOR_SCHOOL_RES_ID = intArrayOf(
    R.drawable.card_school_0, R.drawable.card_school_1, R.drawable.card_school_2, R.drawable.card_school_3, R.drawable.card_school_4
)
val CARD_COLOR_HOME_RES_ID = intArrayOf(
    R.drawable.card_home_0, R.drawable.card_home_1, R.drawable.card_home_2, R.drawable.card_home_3, R.drawable.card_home_4
)

/** The permission strings of Login. */
enum class UserTypes(val type: String) {
    USER("user"),
    TEACHER("teacher"),
    STUDENT("student"),
    CORPORATE("corporate"),
    CORPORATE_PASSENGER("corporate_passenger"),
    UNIVERSITY("uni_passenger"),
    SCHOOLRUN("schoolrun"),
    ADMIN("admin")
}

/** The kinds of NoteModel.type. */
enum class NoteType(val type: String) {
    MULTIPLE("multiple"),
    SINGLE("single"),
    MULTIPLE_REASON("multiple_text"),
    SINGLE_REASON("single_text"),
    INFO("info"),
    TRIP("trip")
}
