/*
 * Mutable, serializable data class; dates are kept as strings and type as an Int, and equality
 * covers all five fields.
 */
package com.obvaria.sbt_integration.ui.sbt.model

import java.io.Serializable

data class OptionElite (var title: String,
                        var type: Int,
                        var startDate: String,
                        var endDate: String,
                        var school: String): Serializable
