/*
 * Declares the nearby and push-registration endpoints and keeps one process-wide Retrofit service
 * for them, which parses JSON with the shared Moshi and answers with RxJava Singles. Setting
 * baseUrl builds a new service, so an instance read earlier keeps the old address. Every request
 * passes through an interceptor that adds the App-Version header.
 */
package network

import co.torvitia.nebuloapp.network.NearbyDataResponse
import co.torvitia.nebuloapp.network.RegisterPushPayload
import co.torvitia.nebuloapp.network.RegisterPushResponse
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import io.reactivex.Single
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.moshi.MoshiConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface NebuloService {
    @GET("nearby")
    fun getNearbyData(@Query("latitude") latitude: Double, @Query("longitude") longitude: Double): Single<NearbyDataResponse>

    @POST("push/register")
    fun registerPush(@Body payload: RegisterPushPayload): Single<RegisterPushResponse>
}

/**
 * The app's API client: one Retrofit service, the Moshi instance it parses with, and the app
 * version that goes with each request.
 */
object Network {
    /**
     * KotlinJsonAdapterFactory lets Moshi fill Kotlin data classes such as NearbyData through
     * Kotlin reflection.
     */
    val moshi: Moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()

    private var appVersion = ""

    /**
     * The API's base address, a setting: the service is rebuilt when it changes.
     */
    var baseUrl = "http://localhost:8080/"
        set(value) {
            field = value
            nebuloService = createService(value)
        }

    /**
     * The setter does not run for baseUrl's initial value, so this initializer builds the first
     * service.
     */
    var nebuloService = createService(baseUrl)
        private set

    fun setAppVersion(version: String?) {
        // A null version is sent as an empty header value.
        appVersion = version.orEmpty()
    }

    private fun createService(url: String): NebuloService = Retrofit.Builder()
        .baseUrl(url)
        .client(OkHttpClient.Builder()
            .addInterceptor { chain ->
                chain.proceed(chain.request().newBuilder().header("App-Version", appVersion).build())
            }
            .build())
        .addConverterFactory(MoshiConverterFactory.create(moshi))
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .build()
        .create(NebuloService::class.java)
}
