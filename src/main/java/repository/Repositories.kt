/*
 * Repositories sit between view models and the API: each suspend method makes exactly one API call
 * inside safeApiCall. Repository is an empty base that serves only as the RP type bound on
 * fragments. The post list and details repositories share bookmark updates through
 * BookmarkRepository, and the repositories at the end declare no members.
 */
package repository

import app.tramaeditorial.android.network.API
import app.tramaeditorial.android.network.models.Bookmark
import app.tramaeditorial.android.network.models.Review
import base.safeApiCall

/**
 * Has no members; it exists so fragments can bound their repository type.
 */
abstract class Repository

// The one place where a bookmark change goes to the server
open class BookmarkRepository(protected val api: API) : Repository() {
    /**
     * With isAdd true this POSTs a Bookmark with the id to bookmarks; with false it sends DELETE
     * to bookmarks/{id}. api is protected so that subclasses reuse this client.
     */
    suspend fun updateBookmark(id: Long, isAdd: Boolean) =
        safeApiCall { if (isAdd) api.addBookmark(Bookmark(id)) else api.removeBookmark(id) }
}

class SplashRepository(private val api: API) : Repository() {
    suspend fun defaultData() = safeApiCall { api.defaultData() }
    suspend fun settings() = safeApiCall { api.settings() }
}

class LoginRepository(private val api: API) : Repository() {
    suspend fun customer() = safeApiCall { api.customer() }
    suspend fun deleteCustomer() = safeApiCall { api.deleteCustomer() }
}

class CustomPageRepository(private val api: API) : Repository() {
    suspend fun pages(page: Int, perPage: Int) = safeApiCall { api.pages(page, perPage) }
}

/**
 * The constructor parameter is not a property, so posts() uses the inherited protected api.
 */
class PostListRepository(api: API) : BookmarkRepository(api) {
    suspend fun posts() = safeApiCall { api.posts() }
}

class DetailsRepository(api: API) : BookmarkRepository(api) {
    suspend fun post(id: Long) = safeApiCall { api.post(id) }
}

class CartRepository(private val api: API) : Repository() {
    suspend fun cart() = safeApiCall { api.cart() }
    /**
     * The code goes into the URL path, which Retrofit encodes by default.
     */
    suspend fun coupon(code: String) = safeApiCall { api.coupon(code) }
}

class MyOrdersRepository(private val api: API) : Repository() {
    suspend fun orders() = safeApiCall { api.orders() }
}

class PaymentsRepository(private val api: API) : Repository() {
    suspend fun paymentMethods() = safeApiCall { api.paymentMethods() }
}

class ShippingRepository(private val api: API) : Repository() {
    suspend fun shippingMethods() = safeApiCall { api.shippingMethods() }
}

class ReviewsRepository(private val api: API) : Repository() {
    /**
     * Builds the request body from the rating and the review text.
     */
    suspend fun addReview(rating: Int, review: String) = safeApiCall { api.addReview(Review(rating, review)) }
}

/**
 * These repositories declare nothing of their own and only satisfy the type bound; ChatFragment
 * uses WebviewRepository this way.
 */
class AddressRepository : Repository()
class AdditionalFieldRepository : Repository()
class ApplyCouponRepository : Repository()
class BillingRepository : Repository()
class CategoryRepository : Repository()
class CustomSearchRepository : Repository()
class DefaultErrorRepository : Repository()
class FieldEditorRepository : Repository()
class ForgotPasswordRepository : Repository()
class HomeRepository : Repository()
class MenuRepository : Repository()
class MyAppsRepository : Repository()
class PageListRepository : Repository()
class ProductCategoryRepository : Repository()
class ProductDetailsRepository : Repository()
class ProductListRepository : Repository()
class ProfileRepository : Repository()
class RewardsRepository : Repository()
class SettingsRepository : Repository()
class WebviewRepository : Repository()
