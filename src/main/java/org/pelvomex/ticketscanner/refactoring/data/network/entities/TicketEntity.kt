/*
 * Check request body: the scanned barcode and a process flag, false by default.
 */
package org.pelvomex.ticketscanner.refactoring.data.network.entities

data class TicketEntity(

        var barcode: String,
        var process: Boolean = false)
