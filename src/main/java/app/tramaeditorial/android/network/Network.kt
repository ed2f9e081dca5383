/*
 * Builds the network layer: a Retrofit interface of suspend endpoints resolved against a base URL
 * from string resources, a builder that creates it with Gson conversion, and a Resource type for
 * results. ApiData is a single process-wide holder whose lateinit fields must be assigned before
 * any read, and which keeps bookmark ids in preferences as one comma-separated string.
 * NetworkManager turns default-network callbacks into LiveData that holds no value until the first
 * callback arrives.
 */
package app.tramaeditorial.android.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import app.tramaeditorial.android.R
import app.tramaeditorial.android.network.models.*
import app.tramaeditorial.android.network.models.cart.CartData
import app.tramaeditorial.android.network.models.cart.CouponModelElement
import app.tramaeditorial.android.network.response.ErrorBody
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.*
import utils.appPreferences

/**
 * Sealed with exactly two cases, so code that checks for Success can cast anything else to
 * Failure. Failure is a Resource<Nothing>, and because T is out it fits any Resource<T>; its code
 * and body may each be null.
 */
sealed class Resource<out T> {
    data class Success<out T>(val value: T) : Resource<T>()
    data class Failure(val isNetworkError: Boolean, val errorCode: Int?, val errorBody: ErrorBody?) : Resource<Nothing>()
}

interface API {
    @GET("app-data") suspend fun defaultData(): DefaultData
    @GET("settings") suspend fun settings(): SettingsData
    @GET("customer") suspend fun customer(): Customer
    @DELETE("customer") suspend fun deleteCustomer(): Customer
    @GET("pages") suspend fun pages(@Query("page") page: Int, @Query("per_page") perPage: Int): List<Page>
    @GET("posts") suspend fun posts(): List<Post>
    @GET("posts/{id}") suspend fun post(@Path("id") id: Long): Post
    @GET("cart") suspend fun cart(): CartData
    @GET("coupons/{code}") suspend fun coupon(@Path("code") code: String): CouponModelElement
    @GET("orders") suspend fun orders(): List<Order>
    @GET("payment_methods") suspend fun paymentMethods(): List<PaymentMethod>
    @GET("shipping_methods") suspend fun shippingMethods(): List<ShippingMethod>
    @POST("reviews") suspend fun addReview(@Body review: Review): Review
    @POST("bookmarks") suspend fun addBookmark(@Body bookmark: Bookmark): Bookmark
    @DELETE("bookmarks/{id}") suspend fun removeBookmark(@Path("id") id: Long): Bookmark

    companion object {
        const val APPETIZE_BUILD = false
    }
}

class RemoteDataSource {
    /**
     * Every call builds a new Retrofit instance. Retrofit rejects a base URL that does not end in
     * a slash, and relative paths such as app-data resolve against it.
     */
    fun <Api> buildApi(api: Class<Api>, context: Context): Api = Retrofit.Builder()
        .baseUrl(context.getString(R.string.base_url))
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(api)
}

/**
 * The private constructor and eager companion instance give exactly one ApiData per process.
 */
class ApiData private constructor() {
    var lastUsedFragment: Fragment? = null
        private set
    lateinit var defaultData: DefaultData
    lateinit var settingsData: SettingsData

    fun setLastUsedFragment(fragment: Fragment) {
        lastUsedFragment = fragment
    }

    /**
     * Example: a stored "12,7" gives [12, 7]. An empty string splits into [""], which the filter
     * drops, so no bookmarks gives an empty list; any token that is not a number makes toLong
     * throw NumberFormatException.
     */
    fun getBookmarkData(context: Context): List<Long> =
        appPreferences(context).getString(BOOKMARKS, "")!!.split(',').filter { it.isNotEmpty() }.map { it.toLong() }

    /**
     * apply writes in the background. [12, 7] is stored as "12,7", and an empty list as "", which
     * getBookmarkData reads back as empty.
     */
    fun setBookmarkData(context: Context, bookmarks: List<Long>) =
        appPreferences(context).edit().putString(BOOKMARKS, bookmarks.joinToString(",")).apply()

    companion object {
        private const val BOOKMARKS = "bookmarks"
        private val instance = ApiData()

        fun getInstance() = instance
    }
}

// Whether the device has a default network, while observed
class NetworkManager(context: Context) : LiveData<Boolean>() {
    private val connectivityManager = context.getSystemService(ConnectivityManager::class.java)
    /**
     * postValue rather than setValue, because these callbacks do not arrive on the main thread.
     */
    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) = postValue(true)
        override fun onLost(network: Network) = postValue(false)
    }

    /**
     * The callback is registered only while the LiveData has an active observer. LiveData
     * alternates onActive and onInactive, so each register is paired with one unregister, and a
     * second register of the same callback would throw.
     */
    override fun onActive() = connectivityManager.registerDefaultNetworkCallback(callback)

    override fun onInactive() = connectivityManager.unregisterNetworkCallback(callback)
}
