package com.obvaria.sbt_integration.model

/**
 * A payment intent: its id goes back to the server as "pi" once the card is charged.
 */
class PIStripe(val id: String, val clientSecret: String)
