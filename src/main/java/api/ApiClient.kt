/*
 * Builds a new Retrofit client on each get() call and exposes one request, GET servers, whose JSON
 * body Gson turns into a list of Server. The Response wrapper lets callers check the HTTP status
 * before reading the body.
 */
package api

import android.content.Context
import com.brilelin.ovpn.data.models.Server
import com.spartan.com.telo.vpn.online.proxy.master.proxy.master.R
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import utils.AppPrefs

/** The app's API: its address is the api_url setting, or the built-in one. */
interface ApiClient {
    @GET("servers")
    suspend fun getServers(): Response<List<Server>>

    companion object {
        // A stored api_url wins over the built-in one. Retrofit rejects a base URL that does not
        // end in "/" with IllegalArgumentException.
        fun get(context: Context): ApiClient = Retrofit.Builder()
            .baseUrl(AppPrefs.getPrefs().getString(AppPrefs.KEY_API_URL, null) ?: context.getString(R.string.api_url))
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiClient::class.java)
    }
}
