/*
 * Plain class that copies its constructor parameters, including a supervisor string, into
 * read-only properties; equality is by reference.
 */
package com.obvaria.sbt_integration.ui.sbt.model

class RouteLower (
     name : String,
     type : String,
     idroute : Int,
     color : String,
     supervisor : String,
     stops : List<Stop>
){
    val name = name
    val type = type
    val idroute = idroute
    val color = color
    val supervisor = supervisor
    val stops = stops
}
