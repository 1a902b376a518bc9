/*
 * Robolectric tests of LateRouteActivity for a parent account, run against the stub server. Each
 * test opens the screen through lateRoutes, which holds until the route list shows two rows. It
 * then drives the child spinner, the route rows and the dialogs they open, and checks the
 * lateAssignments rows the server holds. The visibility of a row's unassign button is the sign
 * that a chosen child's routes have loaded.
 */
package com.obvaria.sbt_integration

import android.view.View
import android.widget.Button
import android.widget.CheckBox
import com.obvaria.sbt_integration.ui.late.LateRouteActivity
import kotlinx.android.synthetic.main.activity_late_route.*
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class LateRouteTest : AppTest() {

    /**
     * Called anew inside each wait condition rather than kept, so every check reads the table as
     * it stands then.
     */
    private fun assignments() = server.rows("lateAssignments")

    private fun lateRoutes(): LateRouteActivity {
        val late = openModule(loginAs("parent@oakfield.example"), 12, LateRouteActivity::class.java)
        waitFor("the routes") { late.recyRoutes.adapter?.itemCount == 2 }
        return late
    }

    private fun LateRouteActivity.unassignButton(position: Int) = recyRoutes.row(position).findViewById<Button>(R.id.btnCancel)

    @Test
    fun parentSeesTheLateRoutesOfEachChild() {
        val late = lateRoutes()
        // For the first child, the second route carries no unassign button.
        assertEquals(View.GONE, late.unassignButton(1).visibility)
        // Leo is on the second route
        late.spnChildChoose.choose(1)
        waitFor("Leo's routes") { late.unassignButton(1).visibility == View.VISIBLE }
        assertEquals(View.GONE, late.unassignButton(0).visibility)
    }

    @Test
    fun parentAssignsAChildToALateRoute() {
        val late = lateRoutes()
        late.recyRoutes.clickRow(0)
        idle()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<CheckBox>(R.id.chkMondayChangeRouteSbt).performClick()
        dialog.findViewById<CheckBox>(R.id.chkThursdayChangeRouteSbt).performClick()
        dialog.findViewById<Button>(R.id.btnAssign).performClick()
        // Student 201 starts with no assignment, so the first row found for it is the one this
        // dialog created.
        waitFor("the assignment") { assignments().any { it["idStudent"].asInt == 201 } }
        val row = assignments().first { it["idStudent"].asInt == 201 }
        // Both ticked days come back as one comma-joined weekDays value, and route 600 fills the
        // route and both stop fields.
        assertEquals(listOf("600", "600", "600", "monday,thursday"),
            listOf(row["idRoute"].asString, row["idStopUp"].asString, row["idStopDown"].asString, row["weekDays"].asString))
    }

    @Test
    fun anAssignmentNeedsAWeekday() {
        val late = lateRoutes()
        late.recyRoutes.clickRow(0)
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btnAssign).performClick()
        assertEquals(late.getString(R.string.select_day_least), ShadowToast.getTextOfLatestToast())
        // The table still holds only its one starting row, so a click with no weekday ticked sent
        // nothing.
        assertEquals(1, assignments().size)
    }

    @Test
    fun parentUnassignsAChild() {
        val late = lateRoutes()
        late.spnChildChoose.choose(1)
        waitFor("Leo's routes") { late.unassignButton(1).visibility == View.VISIBLE }
        late.unassignButton(1).performClick()
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btnAccept).performClick()
        // The second child's assignment is the table's only row, so removing it leaves the table
        // empty.
        waitFor("the assignment removed") { assignments().isEmpty() }
    }
}
