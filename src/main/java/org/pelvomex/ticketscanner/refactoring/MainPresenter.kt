/*
 * Checks a scanned barcode against the server and reports one of three outcomes to the attached
 * view. attach must run before any callback fires, because both callbacks read the lateinit view.
 * A status of new or active means success, any other status or a non-200 reply means a scan error,
 * and a transport failure means a network error.
 */
package org.pelvomex.ticketscanner.refactoring

import com.google.gson.Gson
import okhttp3.ResponseBody
import org.pelvomex.ticketscanner.model.Ticket
import org.pelvomex.ticketscanner.model.TicketCheck
import org.pelvomex.ticketscanner.refactoring.data.network.entities.TicketEntity
import org.pelvomex.ticketscanner.refactoring.data.repository.TicketsRepository
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MainPresenter : Presenter<MainView> {

    lateinit var view: MainView

    override fun attach(v: MainView) {
        view = v
    }

    lateinit var repository: TicketsRepository

    fun barcodeCheckRemote(data: TicketEntity) {
        TicketsRepository().check(data).enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                var scanSuccess = false
                // isSuccessful accepts any 2xx, but the extra check admits only 200, so a 204
                // reply goes to onScanError.
                if (response.isSuccessful && response.code() == 200) {
                    // string() reads the whole body once; the !! throws if a successful reply has
                    // no body.
                    val jsonResponse = Gson().fromJson(response.body()!!.string(), TicketCheck::class.java)

                    scanSuccess = jsonResponse.status == Ticket.STATUS_NEW || jsonResponse.status == Ticket.STATUS_ACTIVE
                }
                if (scanSuccess) {
                    view.onScanSuccess()
                } else {
                    view.onScanError()
                }
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                view.onNetworkError()
            }
        })
    }
}
