/*
 * Ticket record with barcode, event, seat row and number, holder, partner, price, status, an
 * inside flag, a use count, and created and modified dates, all declared as non-null properties.
 */
package org.pelvomex.ticketscanner.refactoring.data.network.entities.response

import java.util.Date

data class TicketResponse(

        var barcode: String,
        var category: String,
        var created: Date,
        var event: String,
        var holder: String,
        var id: String,
        var inside: Boolean,
        var modified: Date,
        var number: String,
        var partner: String,
        var price: String,
        var row: String,
        var seat: String,
        var status: String,
        var tc_id: String,
        var ticketset: String,
        var titlse: String,
        var uses: Int
)
