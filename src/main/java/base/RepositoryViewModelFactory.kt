/*
 * Builds the view model a screen asks for by matching the requested class against a fixed chain of
 * known view model types. It passes the one repository held by this factory, cast down to the
 * repository type that view model needs. The caller must create the factory with the repository
 * that fits the view model it will request; a mismatched pair fails with ClassCastException when
 * the view model is created, not when the factory is built. Three branches also need the
 * Application and dereference it with !!, so a null application fails only when one of those is
 * requested. Any class not in the chain ends in IllegalArgumentException.
 */
package base

import repository.Repository
import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import repository.AddressRepository
import repository.AdditionalFieldRepository
import repository.ApplyCouponRepository
import repository.BillingRepository
import repository.BookmarkRepository
import repository.CartRepository
import repository.CategoryRepository
import repository.CustomPageRepository
import repository.CustomSearchRepository
import repository.DefaultErrorRepository
import repository.DetailsRepository
import repository.FieldEditorRepository
import repository.ForgotPasswordRepository
import repository.HomeRepository
import repository.LoginRepository
import repository.MenuRepository
import repository.MyAppsRepository
import repository.MyOrdersRepository
import repository.PageListRepository
import repository.PaymentsRepository
import repository.PostListRepository
import repository.ProductCategoryRepository
import repository.ProductDetailsRepository
import repository.ProductListRepository
import repository.ProfileRepository
import repository.ReviewsRepository
import repository.RewardsRepository
import repository.SettingsRepository
import repository.ShippingRepository
import repository.SplashRepository
import repository.WebviewRepository
import viewmodel.AddressViewModel
import viewmodel.AdditionalFieldViewModel
import viewmodel.ApplyCouponViewModel
import viewmodel.BillingViewModel
import viewmodel.BookmarkViewModel
import viewmodel.CartViewModel
import viewmodel.CategoryViewModel
import viewmodel.CustomPageViewModel
import viewmodel.CustomSearchViewModel
import viewmodel.DefaultErrorViewModel
import viewmodel.DetailsViewModel
import viewmodel.FieldEditorViewModel
import viewmodel.ForgotPasswordViewModel
import viewmodel.HomeViewModel
import viewmodel.LoginViewModel
import viewmodel.MenuViewModel
import viewmodel.MyAppsViewModel
import viewmodel.MyOrdersViewModel
import viewmodel.PageListViewModel
import viewmodel.PaymentsViewModel
import viewmodel.PostComposeViewModel
import viewmodel.ProductCategoryViewModel
import viewmodel.ProductDetailsViewModel
import viewmodel.ProductListViewModel
import viewmodel.ProductSearchViewModel
import viewmodel.ProfileViewModel
import viewmodel.RewardsViewModel
import viewmodel.ReviewsViewModel
import viewmodel.SettingsViewModel
import viewmodel.ShippingViewModel
import viewmodel.SplashViewModel
import viewmodel.WebviewViewModel

/**
 * Holds one repository and an optional Application. Every branch casts that same repository, so a
 * given instance can only create view models whose repository type it matches: a factory made with
 * a CartRepository can create CartViewModel but fails for HomeViewModel.
 */
class RepositoryViewModelFactory(
    private val repository: Repository,
    private val application: Application?
) : ViewModelProvider.NewInstanceFactory() {

    /**
     * Tests modelClass.isAssignableFrom for each candidate in source order and returns the first
     * hit. Branch order therefore decides the result when the requested class is a supertype of
     * more than one candidate: asking for ViewModel itself matches the first branch and tries to
     * build SplashViewModel. The built instance is then cast back to T.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Erasure stops the outer cast to T from being checked at runtime; it holds because the
        // matched branch built an instance of a type assignable to modelClass.
        @Suppress("unchecked_cast")
        return (
                when {
                    // Splash, Login and DefaultError are the only branches that take the
                    // Application; with a null application they throw NullPointerException from !!
                    // before the view model is built.
                    modelClass.isAssignableFrom(SplashViewModel::class.java) -> SplashViewModel(
                        repository as SplashRepository,
                        application!!
                    )
                    modelClass.isAssignableFrom(MyAppsViewModel::class.java) -> MyAppsViewModel(
                        repository as MyAppsRepository
                    )
                    modelClass.isAssignableFrom(MenuViewModel::class.java) -> MenuViewModel(
                        repository as MenuRepository
                    )
                    modelClass.isAssignableFrom(PageListViewModel::class.java) -> PageListViewModel(
                        repository as PageListRepository
                    )
                    // PostComposeViewModel is built from a PostListRepository rather than a
                    // repository of its own name, so the factory for it must be given a
                    // PostListRepository.
                    modelClass.isAssignableFrom(PostComposeViewModel::class.java) -> PostComposeViewModel(
                        repository as PostListRepository
                    )
                    // The arguments are evaluated left to right, so a wrong repository type fails
                    // with ClassCastException before application!! is reached, even when
                    // application is null.
                    modelClass.isAssignableFrom(LoginViewModel::class.java) -> LoginViewModel(
                        repository as LoginRepository,
                        application!!
                    )
                    modelClass.isAssignableFrom(ForgotPasswordViewModel::class.java) -> ForgotPasswordViewModel(
                        repository as ForgotPasswordRepository
                    )
                    modelClass.isAssignableFrom(ProfileViewModel::class.java) -> ProfileViewModel(
                        repository as ProfileRepository
                    )
                    modelClass.isAssignableFrom(SettingsViewModel::class.java) -> SettingsViewModel(
                        repository as SettingsRepository
                    )
                    modelClass.isAssignableFrom(DetailsViewModel::class.java) -> DetailsViewModel(
                        repository as DetailsRepository
                    )
                    modelClass.isAssignableFrom(WebviewViewModel::class.java) -> WebviewViewModel(
                        repository as WebviewRepository
                    )
                    modelClass.isAssignableFrom(CustomPageViewModel::class.java) -> CustomPageViewModel(
                        repository as CustomPageRepository
                    )
                    modelClass.isAssignableFrom(CustomSearchViewModel::class.java) -> CustomSearchViewModel(
                        repository as CustomSearchRepository
                    )
                    modelClass.isAssignableFrom(HomeViewModel::class.java) -> HomeViewModel(
                        repository as HomeRepository
                    )
                    modelClass.isAssignableFrom(CategoryViewModel::class.java) -> CategoryViewModel(
                        repository as CategoryRepository
                    )
                    modelClass.isAssignableFrom(ProductDetailsViewModel::class.java) -> ProductDetailsViewModel(
                        repository as ProductDetailsRepository
                    )
                    modelClass.isAssignableFrom(ProductListViewModel::class.java) -> ProductListViewModel(
                        repository as ProductListRepository
                    )
                    modelClass.isAssignableFrom(ProductCategoryViewModel::class.java) -> ProductCategoryViewModel(
                        repository as ProductCategoryRepository
                    )
                    modelClass.isAssignableFrom(ReviewsViewModel::class.java) -> ReviewsViewModel(
                        repository as ReviewsRepository
                    )
                    modelClass.isAssignableFrom(BillingViewModel::class.java) -> BillingViewModel(
                        repository as BillingRepository
                    )
                    modelClass.isAssignableFrom(ShippingViewModel::class.java) -> ShippingViewModel(
                        repository as ShippingRepository
                    )
                    modelClass.isAssignableFrom(CartViewModel::class.java) -> CartViewModel(
                        repository as CartRepository
                    )
                    modelClass.isAssignableFrom(ApplyCouponViewModel::class.java) -> ApplyCouponViewModel(
                        repository as ApplyCouponRepository
                    )
                    modelClass.isAssignableFrom(RewardsViewModel::class.java) -> RewardsViewModel(
                        repository as RewardsRepository
                    )
                    modelClass.isAssignableFrom(FieldEditorViewModel::class.java) -> FieldEditorViewModel(
                        repository as FieldEditorRepository
                    )
                    modelClass.isAssignableFrom(AddressViewModel::class.java) -> AddressViewModel(
                        repository as AddressRepository
                    )
                    modelClass.isAssignableFrom(AdditionalFieldViewModel::class.java) -> AdditionalFieldViewModel(
                        repository as AdditionalFieldRepository
                    )
                    modelClass.isAssignableFrom(AdditionalFieldViewModel::class.java) -> AdditionalFieldViewModel(
                        repository as AdditionalFieldRepository
                    )
                    modelClass.isAssignableFrom(PaymentsViewModel::class.java) -> PaymentsViewModel(
                        repository as PaymentsRepository
                    )
                    modelClass.isAssignableFrom(MyOrdersViewModel::class.java) -> MyOrdersViewModel(
                        repository as MyOrdersRepository
                    )
                    // ProductSearchViewModel shares ProductListRepository with
                    // ProductListViewModel, so one factory built with a ProductListRepository can
                    // create either of them.
                    modelClass.isAssignableFrom(ProductSearchViewModel::class.java) -> ProductSearchViewModel(
                        repository as ProductListRepository
                    )
                    modelClass.isAssignableFrom(DefaultErrorViewModel::class.java) -> DefaultErrorViewModel(
                        repository as DefaultErrorRepository,
                        application!!
                    )
                    // This is the last candidate. A class that no branch matches, including a new
                    // view model not added here, reaches the else branch and throws
                    // IllegalArgumentException, so each new view model needs its own branch in
                    // this chain.
                    modelClass.isAssignableFrom(BookmarkViewModel::class.java) -> BookmarkViewModel(
                        repository as BookmarkRepository
                    )
                    else -> throw IllegalArgumentException("------ViewModel Class not found!")
                }
                ) as T
    }
}
