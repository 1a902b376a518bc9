/*
 * Serializable pairing of route price lists with duration options; equality is by reference, not
 * content.
 */
package com.obvaria.sbt_integration.ui.sbt.model

import java.io.Serializable
import java.util.ArrayList

class RoutePriceOptionDuration (
    val routes: ArrayList<RoutePrice>,
    val options: ArrayList<OptionDurationBooking>,
):
    Serializable
