/*
 * Serializable card record whose expiry month and year are separate Int fields.
 */
package com.obvaria.sbt_integration.model

import java.io.Serializable

data class Card(
    var id: String,
    var last4: String,
    var exp_month: Int,
    var exp_year: Int,
    var brand: String
):Serializable
