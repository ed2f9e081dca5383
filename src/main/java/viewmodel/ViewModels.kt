/*
 * Holds the app's view models, each built around one repository. Most of them launch a suspend
 * repository call in viewModelScope and publish the Resource result through LiveData for a
 * fragment to observe. LoadViewModel covers the single-request case: subclasses pass a suspend
 * lambda, and callers call load after they start observing data. Some view models write shared
 * state before they publish: SplashViewModel stores the settings in ApiData, and LoginViewModel
 * stores the customer id in preferences. CustomPageViewModel instead exposes Paging 3 pages,
 * numbered from 1.
 */
package viewmodel

import android.app.Application
import androidx.lifecycle.*
import androidx.paging.*
import app.tramaeditorial.android.network.ApiData
import app.tramaeditorial.android.network.Resource
import app.tramaeditorial.android.network.models.*
import app.tramaeditorial.android.network.models.cart.CartData
import app.tramaeditorial.android.network.models.cart.CouponModelElement
import java.io.IOException
import kotlinx.coroutines.launch
import repository.*
import utils.LOGIN
import utils.appPreferences

// Loads one answer of the server into data
open class LoadViewModel<T>(private val source: suspend () -> Resource<T>) : ViewModel() {
    /**
     * Empty until load finishes; each load replaces the previous value instead of appending to it.
     */
    val data = MutableLiveData<Resource<T>>()

    /**
     * Every call launches a new request; if two are in flight, the one that finishes last sets the
     * value. viewModelScope runs on the main dispatcher, so setting value from here is allowed.
     */
    fun load() = viewModelScope.launch { data.value = source() }
}

class SplashViewModel(private val repository: SplashRepository, application: Application) : AndroidViewModel(application) {
    val appData = MutableLiveData<Resource<DefaultData>>()

    /**
     * Settings are fetched and stored before the default data is published, so observers of
     * appData can read ApiData.settingsData. Failed settings are skipped and leave the earlier
     * value unchanged, but the default data is requested either way.
     */
    fun load() = viewModelScope.launch {
        val settings = repository.settings()
        if (settings is Resource.Success) ApiData.getInstance().settingsData = settings.value
        appData.value = repository.defaultData()
    }
}

class LoginViewModel(private val repository: LoginRepository, application: Application) : AndroidViewModel(application) {
    val login = MutableLiveData<Resource<Customer>>()

    fun signIn() = viewModelScope.launch {
        val result = repository.customer()
        // The customer id is stored before login is set, so an observer that reacts to success
        // already sees AppUtils.isLoggedIn as true.
        if (result is Resource.Success)
            appPreferences(getApplication()).edit().putLong(LOGIN, result.value.id).apply()
        login.value = result
    }
}

class CustomPageViewModel(private val repository: CustomPageRepository) : ViewModel() {
    /**
     * initialLoadSize is equal to pageSize, so every request asks for the same number of rows and
     * page n always covers the same rows on the server.
     */
    val pagingData = Pager(PagingConfig(pageSize = 5, initialLoadSize = 5, enablePlaceholders = false)) {
        object : PagingSource<Int, Page>() {
            /**
             * Returning null makes a refresh start again from page 1.
             */
            override fun getRefreshKey(state: PagingState<Int, Page>): Int? = null

            override suspend fun load(params: LoadParams<Int>): LoadResult<Int, Page> {
                // The first load has no key and asks for page 1.
                val page = params.key ?: 1
                // A page shorter than loadSize ends the list. For example, with 12 pages on the
                // server and a load size of 5, pages 1 and 2 return 5 rows each, page 3 returns 2
                // and gets no next key. Page 1 has no previous key.
                return when (val result = repository.pages(page, params.loadSize)) {
                    is Resource.Success -> LoadResult.Page(
                        result.value,
                        if (page == 1) null else page - 1,
                        if (result.value.size < params.loadSize) null else page + 1
                    )
                    is Resource.Failure -> LoadResult.Error(IOException(result.errorBody?.message))
                }
            }
        }
    }.flow.cachedIn(viewModelScope)
}

/**
 * bookmarks is filled by PostComposeFragment from ApiData and is not loaded here.
 */
class PostComposeViewModel(private val repository: PostListRepository) : LoadViewModel<List<Post>>({ repository.posts() }) {
    var bookmarks: List<Long> = emptyList()

    // The bookmark request is not awaited and its result is dropped, so a failed update does not
    // reach the screen.
    fun sendBookmark(id: Long, isAdd: Boolean) = viewModelScope.launch { repository.updateBookmark(id, isAdd) }
}

class DetailsViewModel(private val repository: DetailsRepository) : ViewModel() {
    var bookmarks: List<Long> = emptyList()
    val post = MutableLiveData<Resource<Post>>()

    /**
     * Each call starts a new request, and the answer that finishes last sets post.
     */
    fun load(id: Long) = viewModelScope.launch { post.value = repository.post(id) }

    fun sendBookmark(id: Long, isAdd: Boolean) = viewModelScope.launch { repository.updateBookmark(id, isAdd) }
}

class CartViewModel(private val repository: CartRepository) : LoadViewModel<CartData>({ repository.cart() }) {
    val coupon = MutableLiveData<Resource<CouponModelElement>>()

    // Coupon results get their own LiveData, so applying a coupon does not replace the cart held
    // in data.
    fun applyCoupon(code: String) = viewModelScope.launch { coupon.value = repository.coupon(code) }
}

class ReviewsViewModel(private val repository: ReviewsRepository) : ViewModel() {
    val posted = MutableLiveData<Resource<Review>>()

    /**
     * The result is published whether it succeeds or fails; NewReviewFragment tells the two apart.
     */
    fun postReview(rating: Int, review: String) = viewModelScope.launch { posted.value = repository.addReview(rating, review) }
}

/**
 * These three only fill in LoadViewModel's request.
 */
class MyOrdersViewModel(repository: MyOrdersRepository) : LoadViewModel<List<Order>>({ repository.orders() })
class PaymentsViewModel(repository: PaymentsRepository) : LoadViewModel<List<PaymentMethod>>({ repository.paymentMethods() })
class ShippingViewModel(repository: ShippingRepository) : LoadViewModel<List<ShippingMethod>>({ repository.shippingMethods() })

/**
 * Each view model from here on only keeps the repository it was built with. The factory test
 * builds each one from the type of its first constructor parameter.
 */
class DefaultErrorViewModel(val repository: DefaultErrorRepository, application: Application) : AndroidViewModel(application)
class AddressViewModel(val repository: AddressRepository) : ViewModel()
class AdditionalFieldViewModel(val repository: AdditionalFieldRepository) : ViewModel()
class ApplyCouponViewModel(val repository: ApplyCouponRepository) : ViewModel()
class BillingViewModel(val repository: BillingRepository) : ViewModel()
class BookmarkViewModel(val repository: BookmarkRepository) : ViewModel()
class CategoryViewModel(val repository: CategoryRepository) : ViewModel()
class CustomSearchViewModel(val repository: CustomSearchRepository) : ViewModel()
class FieldEditorViewModel(val repository: FieldEditorRepository) : ViewModel()
class ForgotPasswordViewModel(val repository: ForgotPasswordRepository) : ViewModel()
class HomeViewModel(val repository: HomeRepository) : ViewModel()
class MenuViewModel(val repository: MenuRepository) : ViewModel()
class MyAppsViewModel(val repository: MyAppsRepository) : ViewModel()
class PageListViewModel(val repository: PageListRepository) : ViewModel()
class ProductCategoryViewModel(val repository: ProductCategoryRepository) : ViewModel()
class ProductDetailsViewModel(val repository: ProductDetailsRepository) : ViewModel()
class ProductListViewModel(val repository: ProductListRepository) : ViewModel()
class ProductSearchViewModel(val repository: ProductListRepository) : ViewModel()
class ProfileViewModel(val repository: ProfileRepository) : ViewModel()
class RewardsViewModel(val repository: RewardsRepository) : ViewModel()
class SettingsViewModel(val repository: SettingsRepository) : ViewModel()
class WebviewViewModel(val repository: WebviewRepository) : ViewModel()
