package com.obvaria.sbt_integration.ui.performance.model

import java.io.Serializable

/**
 * A child's homework chart in one subject.
 */
class ChartsPerf(val homework: ChartsHomework) : Serializable
