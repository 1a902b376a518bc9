/*
 * Serializable wrapper around one mutable payment id; equality is by reference, not by value.
 */
package com.obvaria.sbt_integration.ui.sbt.model

import java.io.Serializable

class IdPayment (var idPayment: Int): Serializable {
}
