/*
 * Retrofit endpoint for ticket checks: sends TicketEntity as the JSON POST body and returns the
 * raw response body for the caller to parse.
 */
package org.pelvomex.ticketscanner.refactoring.data.network

import okhttp3.ResponseBody
import org.pelvomex.ticketscanner.refactoring.data.network.entities.TicketEntity
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

interface TScanApiService {
    @POST("/api/v1/tickets/check")
    fun check(@Body data: TicketEntity): Call<ResponseBody>
}
