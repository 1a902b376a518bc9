package com.obvaria.sbt_integration.ui.sbt

/**
 * Answer to an outbound route-change request: handled as the inbound one.
 */
class ChangeRequestCallbackOutbound(activity: ChangeRouteActivity) : ChangeRequestCallback(activity)
