package com.obvaria.sbt_integration.ui.performance.model

import java.io.Serializable

/**
 * How many marked homework got one mark.
 */
class ChartMark(val mark: String, val total: Int) : Serializable
