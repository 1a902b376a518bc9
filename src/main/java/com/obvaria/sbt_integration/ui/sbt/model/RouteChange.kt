package com.obvaria.sbt_integration.ui.sbt.model

/**
 * Routes by direction: inbound ones go to school, outbound ones come home.
 */
class RouteChange(
    val inbound: List<Route>,
    val outbound: List<Route>
)
