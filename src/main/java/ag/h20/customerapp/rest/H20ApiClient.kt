/*
 * Declares the backend's REST calls as a Retrofit interface, and create() builds the
 * implementation. Gson turns JSON bodies into the model types. The RxJava2 adapter returns each
 * call as an Observable or Completable, so a request is sent only when that stream is subscribed.
 * Every request passes through HeaderInterceptor on the OkHttp client built in create().
 */
package ag.h20.customerapp.rest

import ag.h20.customerapp.model.UserPrefModel
import ag.h20.customerapp.`object`.AlertHistoryEmbedded
import ag.h20.customerapp.`object`.AlertsEmbedded
import ag.h20.customerapp.`object`.ConditionEmbedded
import ag.h20.customerapp.`object`.PhoneDevice
import ag.h20.customerapp.`object`.User
import ag.h20.customerapp.`object`.UserEmbedded
import android.content.Context
import io.reactivex.Completable
import io.reactivex.Observable
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface H20ApiClient
{
    @GET("users")
    fun getUsers() : Observable<UserEmbedded>

    @POST("phoneDevices")
    fun savePhone(@Body phoneDevice: PhoneDevice) : Completable

    @GET("alerts")
    fun getAlerts() : Observable<AlertsEmbedded>

    // The id fills the path segment, so an id of 7 requests alertHistoryGroups/7/conditions
    // relative to the base URL.
    @GET("alertHistoryGroups/{alertHistoryId}/conditions")
    fun getConditionAlertHistoryGroupById(@Path("alertHistoryId") alertHistoryId: Long): Observable<ConditionEmbedded>

    @GET("alertHistories/search/findByAlertId?")
    fun getAlertHistoryById(@Query("id") alertId: Long): Observable<AlertHistoryEmbedded>

    // The value is sent as the cognitoSub query parameter, and the response body is read as a
    // single User.
    @GET("users/search/findByCognitoSub?")
    fun findByCognitoSub(@Query("cognitoSub") cognitoSub: String): Observable<User>

    companion object
    {
        fun create(baseContext: Context): H20ApiClient
        {
            val okBuilder = OkHttpClient.Builder()
            // The interceptor is added before build(), so every call made through the returned
            // client carries its headers.
            okBuilder.addInterceptor(HeaderInterceptor(UserPrefModel.accessToken, UserPrefModel.instance))
            val okClient = okBuilder.build()
            return Retrofit.Builder()
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    // The setting h20.api.url (a system property) points the client at another server.
                    .baseUrl(System.getProperty("h20.api.url") ?: "https://backend.customerapp.example")
                    .client(okClient)
                    .build()
                    .create(H20ApiClient::class.java)
        }
    }
}
