/*
 * Builds the app's screens on BaseFragment. AppFragment gives each screen its view model class,
 * binding inflater, a fresh API client and an optional back-press code, while TitleFragment covers
 * screens that show only a title. SplashFragment loads app data into ApiData and routes to
 * HomeActivity or AuthActivity. The login, details, cart and list screens observe Resource
 * LiveData from their view models and toast the message of a failure. Money is formatted from
 * ApiData's settings and currency symbol, so both must be set before money() runs.
 */
package fragments

import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.view.*
import android.widget.*
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModel
import androidx.viewbinding.ViewBinding
import app.tramaeditorial.android.R
import app.tramaeditorial.android.databinding.*
import app.tramaeditorial.android.network.*
import app.tramaeditorial.android.network.models.DefaultData
import app.tramaeditorial.android.network.models.Order
import app.tramaeditorial.android.network.models.cart.CartData
import app.tramaeditorial.android.network.models.cart.CouponModelElement
import app.tramaeditorial.android.ui.activities.*
import base.BackPressedCallback
import base.BaseFragment
import callbacks.ComposeActionHandler
import com.appmysite.baselibrary.titlebar.AMSTitleBar
import com.appmysite.baselibrary.utils.AMSViewUtils
import com.appmysite.baselibrary.viewFragment.OnSubFragmentVisibleListener
import io.sentry.android.core.SentryLogcatAdapter
import repository.*
import ui.BookmarkSource
import utils.AppUtils
import utils.GuestSession
import viewmodel.*

interface ItemClickHandler {
    // Declared with the same signature as Fragment.requireActivity, so a fragment that implements
    // this interface already satisfies it.
    fun requireActivity(): FragmentActivity
    fun onItemClick(position: Int, id: String)
}

// A screen of the app: its view model class, binding and back code
abstract class AppFragment<VM : ViewModel, B : ViewBinding, RP : Repository>(
    private val modelClass: Class<VM>,
    private val inflate: (LayoutInflater, ViewGroup?, Boolean) -> B,
    private val backCode: Int = 0
) : BaseFragment<VM, B, RP>() {
    override fun getViewModelClass() = modelClass
    override fun getApplication(): Application = requireActivity().application
    /**
     * Always passes false: the fragment manager adds the returned view to the container itself, so
     * attaching it here as well would add it twice.
     */
    override fun inflateBinding(inflater: LayoutInflater, container: ViewGroup?) = inflate(inflater, container, false)

    /**
     * Builds a new Retrofit client on each call. requireContext throws IllegalStateException
     * unless the fragment is attached, so this only works between attach and detach.
     */
    fun api(): API = remoteDataSource.buildApi(API::class.java, requireContext())

    // Swaps the base callback (code 0) for the screen's own back code
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (backCode == 0) return
        // Dropping the old callback first leaves exactly one callback per screen. With backCode 0
        // the early return keeps the base one.
        backCallback?.remove()
        // The fragment is the owner, so the callback is removed automatically when the fragment is
        // destroyed.
        backCallback = BackPressedCallback(this, backCode).also { requireActivity().onBackPressedDispatcher.addCallback(this, it) }
    }
}

fun Fragment.toast(text: CharSequence?) = Toast.makeText(requireContext(), text, Toast.LENGTH_LONG).show()

/**
 * Passes the raw string, for example "12.5", to AppUtils.format with the settings and currency
 * symbol. Both ApiData fields are lateinit, so reading either before it is assigned throws
 * UninitializedPropertyAccessException.
 */
fun money(value: String): String = AppUtils.format(
    value,
    ApiData.getInstance().settingsData,
    AMSViewUtils.asHtmlString2(ApiData.getInstance().defaultData.currency_symbol)
)

// A screen whose content is not part of the app: its title only
open class TitleFragment(private val title: Int, private val backCode: Int) : Fragment(), OnSubFragmentVisibleListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Every title screen handles back with its own code, with the fragment as owner.
        requireActivity().onBackPressedDispatcher.addCallback(this, BackPressedCallback(this, backCode))
    }

    // Built in code with no layout file; setPadding takes pixels, so 48 is not scaled for screen
    // density.
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 48, 48, 48)
            addView(TextView(context).apply { setText(title); textSize = 22f })
        }

    // HomeActivity.removeFragment calls this when the screen becomes the top one again. Under any
    // other activity it does nothing.
    override fun onVisibleAgain() {
        (activity as? HomeActivity)?.showNavigation()
    }
}

/**
 * Each title screen passes its own back code to BackPressedCallback.
 */
class SearchFragment : TitleFragment(R.string.search, 6)
class FeedFragment : TitleFragment(R.string.feed, 7)
class AccountFragment : TitleFragment(R.string.account, 10)
class ArticleFragment : TitleFragment(R.string.article, 12)
class ContactFragment : TitleFragment(R.string.contact, 13)
class AboutFragment : TitleFragment(R.string.about, 14)
class TransactionFragment : TitleFragment(R.string.transactions, 15)

class ProfileFragment : TitleFragment(R.string.profile, 3) {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        (super.onCreateView(inflater, container, savedInstanceState) as LinearLayout).apply {
            // Each key is used both as the argument to BottomSheetCommonFragment.newInstance and
            // as the tag the sheet is shown under.
            val sheets = listOf(R.string.language to "language", R.string.delete_account to "delete", R.string.logout to "logout", R.string.settings to "settings")
            for ((label, sheet) in sheets) addView(Button(context).apply {
                setText(label)
                setOnClickListener { ui.BottomSheetCommonFragment.newInstance(sheet).show(parentFragmentManager, sheet) }
            })
        }
}

class SplashFragment : AppFragment<SplashViewModel, FragmentSplashBinding, SplashRepository>(SplashViewModel::class.java, FragmentSplashBinding::inflate, 8) {
    lateinit var defaultData: DefaultData

    override fun getRepository() = SplashRepository(api())

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Observed on the view lifecycle, so updates stop when the view goes. A success is stored
        // both here and in ApiData, but the app opens only when the host is MainActivity; any
        // other result is a Failure, because Resource is sealed.
        viewModel.appData.observe(viewLifecycleOwner) {
            if (it is Resource.Success) {
                defaultData = it.value
                ApiData.getInstance().defaultData = it.value
                if (requireActivity() is MainActivity) {
                    ComposeActionHandler(requireActivity(), 0)(null, null)
                    openApp()
                }
            } else toast((it as Resource.Failure).errorBody?.message)
        }
        viewModel.load()
    }

    // Guests browse when the setting is missing or 1; everyone else signs in first
    private fun openApp() {
        val guestBrowsing = defaultData.theme?.app_settings?.general_settings?.guest_browsing_allowed_bool
        val loggedIn = AppUtils.isLoggedIn(requireContext())
        // Worked cases: logged out with the setting at 0 gives home false, so AuthActivity opens
        // and guestMode is false. Logged out with the setting missing gives home true and
        // guestMode true. Logged in with 0 gives home true and guestMode false.
        val home = loggedIn || guestBrowsing == null || guestBrowsing == 1
        GuestSession.guestMode = home && !loggedIn
        startActivity(Intent(requireContext(), if (home) HomeActivity::class.java else AuthActivity::class.java))
        // Finishing the host means back cannot return to the splash screen.
        requireActivity().finish()
    }
}

class LoginFragment : AppFragment<LoginViewModel, FragmentLoginBinding, LoginRepository>(LoginViewModel::class.java, FragmentLoginBinding::inflate, 5) {
    override fun getRepository() = LoginRepository(api())

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The sign-in result arrives later through the login LiveData below.
        binding.btnSignIn.setOnClickListener { viewModel.signIn() }
        viewModel.login.observe(viewLifecycleOwner) {
            // toast returns Unit, so the lambda toasts and stops in one expression.
            if (it is Resource.Failure) return@observe toast(it.errorBody?.message)
            GuestSession.guestMode = false
            val activity = requireActivity()
            // Under HomeActivity the login screen sits on the screen stack, so it is popped and
            // the screen below is shown. Elsewhere a new HomeActivity starts and the current
            // activity finishes.
            if (activity is HomeActivity) activity.removeFragment(this)
            else {
                startActivity(Intent(activity, HomeActivity::class.java))
                activity.finish()
            }
        }
    }
}

class ChatFragment : AppFragment<WebviewViewModel, FragmentChatBinding, WebviewRepository>(WebviewViewModel::class.java, FragmentChatBinding::inflate, 4) {
    /**
     * Null while the fragment has no view, so callers can check before touching the binding.
     */
    val chatView get() = view?.let { binding.chatView }
    /**
     * True only when the arguments hold fromBottom as true, as HomeActivity's navigation sets it;
     * with no arguments it is false.
     */
    val fromBottom get() = arguments?.getBoolean("fromBottom") == true

    override fun getRepository() = WebviewRepository()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        onHomeAttached(requireActivity())
    }
}

class DetailsFragment : AppFragment<DetailsViewModel, FragmentDetailsBinding, DetailsRepository>(DetailsViewModel::class.java, FragmentDetailsBinding::inflate, 11) {
    override fun getRepository() = DetailsRepository(api())

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        onHomeAttached(requireActivity())
        setTitleBarButton(AMSTitleBar.LeftButtonType.BACK, this)
        // The id argument is required, and it must be numeric, since it is parsed with toLong in
        // several places below.
        val id = requireArguments().getString("id")!!
        // Bookmarks are read before showBookmark, which needs them to choose the button text.
        viewModel.bookmarks = ApiData.getInstance().getBookmarkData(requireContext())
        showBookmark(id)
        // The second argument says whether this is an add. Example: with bookmarks [12] and id
        // "12" it is false, a removal.
        binding.btnBookmark.setOnClickListener { ComposeActionHandler(this, 5)(id, id.toLong() !in viewModel.bookmarks) }
        viewModel.post.observe(viewLifecycleOwner) {
            if (it is Resource.Success) {
                binding.tvTitle.text = it.value.title
                binding.tvContent.text = it.value.content
            }
        }
        viewModel.load(id.toLong())
    }

    private fun showBookmark(id: String) =
        binding.btnBookmark.setText(if (id.toLong() in viewModel.bookmarks) R.string.saved else R.string.save)

    /**
     * The button text is recomputed from viewModel.bookmarks as they are at this moment, then the
     * change is sent through the view model.
     */
    fun onBookmarkClicked(id: String, isAdd: Boolean, source: BookmarkSource) {
        SentryLogcatAdapter.e("BookMarkReSync", "$source: sending bookmark $id (add: $isAdd)")
        showBookmark(id)
        viewModel.sendBookmark(id.toLong(), isAdd)
    }
}

/**
 * No back code, so the base callback stays in place.
 */
class CartFragment : AppFragment<CartViewModel, FragmentCartBinding, CartRepository>(CartViewModel::class.java, FragmentCartBinding::inflate) {
    lateinit var appliedAdapter: ArrayAdapter<CouponModelElement>
    /**
     * Set by the first successful cart load. showCoupons, the coupon handlers and
     * getAppliedCoupons read it, so they depend on that load having happened.
     */
    private lateinit var cart: CartData
    val settingsData get() = ApiData.getInstance().settingsData
    val defaultData get() = ApiData.getInstance().defaultData

    override fun getRepository() = CartRepository(api())

    fun getAppliedCoupons() = cart

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        showNavigation(requireActivity())
        binding.ivCouponDiscount.setOnClickListener {
            binding.rvAppliedCoupons.visibility = if (binding.rvAppliedCoupons.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }
        // An applied coupon is passed with true. The apply button passes a new coupon with a null
        // amount and false, while the apply area sends the trimmed code to the view model.
        binding.rvAppliedCoupons.setOnItemClickListener { _, _, position, _ -> ComposeActionHandler(this, 3)(cart.coupons[position], true) }
        binding.btnApply.setOnClickListener { ComposeActionHandler(this, 3)(CouponModelElement(binding.etCouponCode.text.toString(), null), false) }
        binding.cvApplyCoupon.setOnClickListener { viewModel.applyCoupon(binding.etCouponCode.text.toString().trim()) }
        viewModel.data.observe(viewLifecycleOwner) {
            if (it !is Resource.Success) return@observe
            cart = it.value
            // The adapter wraps cart.coupons itself, so adding to that list and calling
            // notifyDataSetChanged updates the rows.
            appliedAdapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, cart.coupons)
            binding.rvAppliedCoupons.adapter = appliedAdapter
            showCoupons()
        }
        viewModel.coupon.observe(viewLifecycleOwner) {
            if (it is Resource.Failure) return@observe toast(it.errorBody?.message)
            val coupon = (it as Resource.Success).value
            // Duplicates are judged by data class equality on code and amount. The same code with
            // a different amount is added as a second entry.
            if (coupon !in cart.coupons) cart.coupons.add(coupon)
            showCoupons()
        }
        // The cart is requested only when canAccess returns true.
        if (canAccess(requireContext(), this)) viewModel.load()
    }

    private fun showCoupons() {
        // The coupon entry area is shown only while no coupon is applied.
        binding.cvApplyCoupon.visibility = if (cart.coupons.isEmpty()) View.VISIBLE else View.GONE
        binding.tvCouponDiscountAmount.text = "-" + money(couponDiscount().toString())
        appliedAdapter.notifyDataSetChanged()
        refreshTotals()
    }

    /**
     * Example: amounts "5" and "2.5" give 7.5. A null amount makes the !! throw, and a non-numeric
     * one throws NumberFormatException.
     */
    private fun couponDiscount() = cart.coupons.sumOf { it.amount!!.toDouble() }

    // Subtotal less the applied coupons
    fun refreshTotals() {
        binding.tvSubtotal.text = getString(R.string.subtotal) + ": " + money(cart.subtotal)
        // Example: subtotal "20" with coupons totalling 7.5 passes "12.5" to money. Nothing here
        // keeps the total from going below zero.
        binding.tvTotal.text = getString(R.string.total) + ": " + money((cart.subtotal.toDouble() - couponDiscount()).toString())
    }
}

// A list loaded from the server, with its progress bar shown until it arrives
abstract class ListScreen<T, VM : LoadViewModel<List<T>>, RP : Repository>(modelClass: Class<VM>, private val title: Int, backCode: Int = 0) :
    AppFragment<VM, FragmentListBinding, RP>(modelClass, FragmentListBinding::inflate, backCode) {
    /**
     * Text for one row of the list.
     */
    abstract fun label(item: T): String

    /**
     * Uses the binding and viewLifecycleOwner, so it must run after the view exists. The progress
     * bar is shown before the request and hidden on any result.
     */
    fun loadList() {
        binding.tvTitle.setText(title)
        binding.progressBar.visibility = View.VISIBLE
        viewModel.data.observe(viewLifecycleOwner) {
            binding.progressBar.visibility = View.GONE
            if (it is Resource.Success)
                // Each success replaces the adapter with one built from the labels.
                binding.listView.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, it.value.map(::label))
            else toast((it as Resource.Failure).errorBody?.message)
        }
        viewModel.load()
    }
}

class MyOrdersFragment : ListScreen<Order, MyOrdersViewModel, MyOrdersRepository>(MyOrdersViewModel::class.java, R.string.orders, 9) {
    val fromBottom get() = arguments?.getBoolean("fromBottom") == true

    override fun getRepository() = MyOrdersRepository(api())
    override fun label(item: Order) = "#${item.id}  ${item.status}  ${money(item.total)}"

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // ComposeActionHandler with code 6 runs only when ensureLoggedIn returns true.
        if (ensureLoggedIn(requireContext(), this)) ComposeActionHandler(this, 6)(null, null)
    }

    /**
     * Starts the titled list load through loadList.
     */
    fun progressBarContent() = loadList()
}

/**
 * Replaces any existing arguments and returns the same fragment, so it can be chained after a
 * constructor. bundleOf throws IllegalArgumentException for a value type a Bundle cannot hold.
 */
fun <F : Fragment> F.withArguments(vararg arguments: Pair<String, Any?>): F = apply { this.arguments = bundleOf(*arguments) }
