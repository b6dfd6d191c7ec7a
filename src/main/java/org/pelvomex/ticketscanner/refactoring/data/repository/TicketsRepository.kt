package org.pelvomex.ticketscanner.refactoring.data.repository

import android.os.Handler
import android.os.Looper
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import org.pelvomex.ticketscanner.TSApp
import org.pelvomex.ticketscanner.refactoring.data.network.TScanApiService
import org.pelvomex.ticketscanner.refactoring.data.network.entities.TicketEntity
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Checks tickets on the server at the stored base URL; each request carries the stored token in
 * X-TC-Token, as the app's other requests do. Callbacks come on the main thread, since
 * MainPresenter's view shows the result.
 */
class TicketsRepository {

    private val api: TScanApiService = Retrofit.Builder()
            .baseUrl(TSApp.getInstance().url)
            .client(OkHttpClient.Builder()
                    .addInterceptor { chain ->
                        chain.proceed(chain.request().newBuilder()
                                .header("X-TC-Token", TSApp.getInstance().token)
                                .build())
                    }
                    .build())
            .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(TScanApiService::class.java)

    fun check(data: TicketEntity): Call<ResponseBody> = api.check(data)
}
