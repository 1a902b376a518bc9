/*
 * Holds one news item, and its likes, userLike, video and file can change.
 */
package com.obvaria.sbt_integration.ui.news.Model

class News(val idNews: Int, val title:String,  val content:String, val image: String, val date: String, var likes: Int, var userLike: Boolean, var video: String, var file: String)
