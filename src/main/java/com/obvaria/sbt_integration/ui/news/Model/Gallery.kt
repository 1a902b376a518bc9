/*
 * One gallery photo as the server lists it: only its image.
 */
package com.obvaria.sbt_integration.ui.news.Model

data class Gallery(val image: String)
