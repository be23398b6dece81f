/*
 * Adds the Authorization and X-Instance headers to every outgoing request. Both values are read
 * from UserPrefModel when each request is sent, so a token stored after a refresh applies to later
 * requests.
 */
package ag.h20.customerapp.rest

import ag.h20.customerapp.model.UserPrefModel
import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

class HeaderInterceptor (token: String, instance: String) : Interceptor
{
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        return chain.proceed(
                chain.request()
                        .newBuilder()
                        .addHeader("Authorization", UserPrefModel.accessToken)
                        .addHeader("X-Instance", UserPrefModel.instance)
                        .build()
        )
    }
}
