/*
 * Holds separate AM and PM StopHDBooking lists; the lists are fixed but their contents can change.
 */
package com.obvaria.sbt_integration.ui.sbt.model

import java.io.Serializable

data class AllStopsHD(
    val stopsAM: ArrayList<StopHDBooking>,
    val stopsPM: ArrayList<StopHDBooking>
): Serializable{
}
