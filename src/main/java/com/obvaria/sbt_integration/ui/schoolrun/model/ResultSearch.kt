/*
 * Has the same fields as ResultDriver plus a school name, and is also serializable.
 */
package com.obvaria.sbt_integration.ui.schoolrun.model

import java.io.Serializable

data class ResultSearch(
	val idUser: Int,
	val name: String,
	val distance: Double,
	val isNewMessage: Int,
	val school: String
) : Serializable
