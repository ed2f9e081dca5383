import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.*
import androidx.fragment.app.Fragment
import app.tramaeditorial.android.R
import app.tramaeditorial.android.databinding.FragmentSplashBinding
import app.tramaeditorial.android.network.models.*
import app.tramaeditorial.android.ui.activities.AuthActivity
import app.tramaeditorial.android.ui.activities.HomeActivity
import base.BaseFragment
import callbacks.ComposeActionHandler
import com.appmysite.baselibrary.titlebar.AMSTitleBar
import fragments.*
import app.tramaeditorial.android.network.ApiData
import java.util.Locale
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowToast
import repository.WebviewRepository
import server.StubServer
import ui.BottomSheetCommonFragment
import utils.*
import viewmodel.WebviewViewModel

// A screen of the app's own kind that records what BaseFragment calls
class ProbeFragment : BaseFragment<WebviewViewModel, FragmentSplashBinding, WebviewRepository>() {
    var connectionChanges = 0
    var ready = false
    override fun getViewModelClass() = WebviewViewModel::class.java
    override fun getRepository() = WebviewRepository()
    override fun getApplication() = requireActivity().application
    override fun inflateBinding(inflater: LayoutInflater, container: ViewGroup?) = FragmentSplashBinding.inflate(inflater, container, false)
    override fun onBecomeVisible() { connectionChanges++ }
    override fun onScreenReady() { ready = true }
}

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private lateinit var home: HomeActivity

    @Before
    fun startServer() = StubServer.start()

    @After
    fun stopServer() = StubServer.stop()

    private fun startHome(loggedIn: Boolean = false) {
        if (loggedIn) appPreferences(RuntimeEnvironment.getApplication()).edit().putLong(LOGIN, 7).apply()
        home = startApp() as HomeActivity
        waitUntil { home.findViewById<LinearLayout>(R.id.postView).childCount == 3 }
    }

    private fun top() = home.supportFragmentManager.fragments.last()

    private fun open(item: Int): Fragment {
        home.findViewById<LinearLayout>(R.id.navItems).getChildAt(item).performClick()
        home.supportFragmentManager.executePendingTransactions()
        return top()
    }

    private fun back() {
        home.onBackPressedDispatcher.onBackPressed()
        idle()
    }

    private fun <V : View> Fragment.find(id: Int): V = requireView().findViewById(id)

    private fun post(row: Int) = home.findViewById<LinearLayout>(R.id.postView).getChildAt(row) as LinearLayout

    @Test
    fun backPressRoutesEveryCode() {
        startHome()
        val posts = top()
        post(0).getChildAt(0).performClick()
        idle()
        val details = top() as DetailsFragment
        val titleBack = home.findViewById<AMSTitleBar>(R.id.titleBar).backButton
        assertEquals(View.VISIBLE, titleBack.visibility)
        titleBack.performClick()
        idle()
        assertFalse(details.isAdded)
        assertEquals(View.GONE, titleBack.visibility)
        for (item in listOf(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 12, 13, 14)) {
            val screen = open(item)
            back()
            assertFalse("$item", screen.isAdded)
        }
        val transaction = open(15)
        back()
        assertTrue(transaction.isAdded)
        home.removeFragment(transaction)
        idle()
        back()
        assertFalse(posts.isAdded)
        back()
        val exit = home.supportFragmentManager.findFragmentByTag("exit") as BottomSheetCommonFragment
        exit.content.getChildAt(1).performClick()
        assertTrue(home.isFinishing)

        startHome()
        GuestSession.guestMode = false
        open(6)
        val login = top() as LoginFragment
        assertEquals(View.GONE, home.findViewById<View>(R.id.navigation).visibility)
        back()
        assertFalse(login.isAdded)
        val chat = ChatFragment()
        home.addFragment(chat, true)
        idle()
        assertEquals(View.GONE, home.findViewById<View>(R.id.navigation).visibility)
        back()
        assertFalse(chat.isAdded)
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.navigation).visibility)
        val splash = SplashFragment()
        home.addFragment(splash, true)
        waitFor { runCatching { splash.defaultData }.getOrNull() }
        back()
        assertFalse(splash.isAdded)
        open(11)
        back()
        assertTrue(home.isFinishing)

        val auth = Robolectric.buildActivity(AuthActivity::class.java).setup().get()
        val authLogin = auth.supportFragmentManager.fragments[0] as LoginFragment
        authLogin.showFragment(SearchFragment())
        auth.supportFragmentManager.executePendingTransactions()
        val search = auth.supportFragmentManager.fragments.last()
        repeat(2) {
            auth.onBackPressedDispatcher.onBackPressed()
            idle()
        }
        assertFalse(search.isAdded)
        assertTrue(authLogin.isAdded)
    }

    @Test
    fun baseFragmentFollowsItsScreen() {
        startHome()
        val probe = ProbeFragment()
        home.addFragment(probe, true)
        waitUntil { probe.ready }
        val connectivity = shadowOf(home.getSystemService(android.net.ConnectivityManager::class.java))
        for (available in listOf(true, false)) {
            connectivity.networkCallbacks.forEach {
                if (available) it.onAvailable(ShadowNetwork.newInstance(1)) else it.onLost(ShadowNetwork.newInstance(1))
            }
            idle()
        }
        assertEquals(2, probe.connectionChanges)
        assertEquals(ProbeFragment::class.java.name, CurrencyFormatter.currentFragmentName)

        // A hidden screen gives up back presses: the splash would close the app for a guest-less store
        val splash = SplashFragment()
        home.addFragment(splash, true)
        waitFor { runCatching { splash.defaultData }.getOrNull() }
        splash.defaultData = DefaultData(Theme(AppSettings(GeneralSettings(0))), "")
        home.supportFragmentManager.beginTransaction().hide(splash).commitNow()
        back()
        assertFalse(home.isFinishing)
        assertFalse(splash.isAdded)
    }

    @Test
    fun loginGateLetsGuestsIntoTheCartOnly() {
        startHome()
        open(6)
        assertFalse(top() is LoginFragment)
        val cart = open(5)
        waitUntil { cart.find<TextView>(R.id.tvTotal).text.isNotEmpty() }
        assertEquals(CartFragment::class.java.name, CurrencyFormatter.currentFragmentName)
    }

    @Test
    fun bookmarksSyncFromListAndDetails() {
        startHome()
        fun stored() = ApiData.getInstance().getBookmarkData(home)
        fun saved() = (post(0).getChildAt(1) as Button).text.toString()
        post(0).getChildAt(1).performClick()
        assertEquals(listOf(101L), stored())
        assertEquals("Saved", saved())
        waitUntil { StubServer.data.getAsJsonArray("bookmarks").size() == 1 }
        post(0).getChildAt(1).performClick()
        assertEquals(emptyList<Long>(), stored())
        waitUntil { StubServer.data.getAsJsonArray("bookmarks").size() == 0 }

        post(0).getChildAt(0).performClick()
        idle()
        val details = top() as DetailsFragment
        waitUntil { details.find<TextView>(R.id.tvTitle).text == "Spring catalogue is out" }
        details.find<Button>(R.id.btnBookmark).performClick()
        ComposeActionHandler(details, 5)("101", true)
        assertEquals(listOf(101L), stored())
        assertEquals("Saved", saved())
        waitUntil { "101" in StubServer.data.get("bookmarks").toString() }
    }

    @Test
    fun profileSheetsChangeLanguageAndLogin() {
        startHome(loggedIn = true)
        val profile = open(11).requireView() as LinearLayout
        fun confirm(button: Int, tag: String) {
            profile.getChildAt(button).performClick()
            idle()
            (home.supportFragmentManager.findFragmentByTag(tag) as BottomSheetCommonFragment).content.getChildAt(1).performClick()
            idle()
        }
        confirm(1, "language")
        assertEquals("es", Locale.getDefault().language)
        confirm(3, "logout")
        assertFalse(CurrencyFormatter.isLoggedIn(home))
        appPreferences(home).edit().putLong(LOGIN, 7).apply()
        confirm(2, "delete")
        waitUntil { !CurrencyFormatter.isLoggedIn(home) }
        assertFalse(StubServer.data.has("customer"))
        confirm(4, "settings")
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(home).nextStartedActivity.action)
    }

    @Test
    fun cartRemovesAndAppliesCoupons() {
        startHome()
        val cart = open(5)
        val total = cart.find<TextView>(R.id.tvTotal)
        waitUntil { total.text.toString() == "Total: 1.245,00€" }
        cart.find<ListView>(R.id.rvAppliedCoupons).performItemClick(null, 0, 0)
        assertEquals("-0,00€", cart.find<TextView>(R.id.tvCouponDiscountAmount).text.toString())
        assertEquals("Total: 1.250,00€", total.text.toString())
        assertEquals(View.VISIBLE, cart.find<View>(R.id.cvApplyCoupon).visibility)
        fun apply(code: String) {
            cart.find<EditText>(R.id.etCouponCode).setText(code)
            cart.find<Button>(R.id.btnApply).performClick()
        }
        apply("NOPE")
        waitUntil { ShadowToast.getTextOfLatestToast() == "Nothing found at /coupons/NOPE" }
        apply("READ2")
        waitUntil { total.text.toString() == "Total: 1.247,50€" }
        assertEquals(View.GONE, cart.find<View>(R.id.cvApplyCoupon).visibility)
    }

    @Test
    fun listScreensShowTheServersData() {
        startHome(loggedIn = true)
        val pages = open(1).find<ListView>(R.id.amsPageListView)
        waitUntil { pages.adapter.count == 10 }
        pages.setSelection(9)
        waitUntil { pages.adapter.count == 12 }
        assertEquals("Distribution", pages.adapter.getItem(5).toString())

        val orders = open(6)
        assertEquals(View.VISIBLE, orders.find<View>(R.id.progressBar).visibility)
        waitUntil { orders.find<ListView>(R.id.listView).adapter?.count == 2 }
        assertEquals(View.GONE, orders.find<View>(R.id.progressBar).visibility)
        assertEquals("#5001  completed  38,50€", orders.find<ListView>(R.id.listView).adapter.getItem(0))
        for ((item, first) in listOf(7 to "Credit card", 8 to "Standard post")) {
            val list = open(item).find<ListView>(R.id.listView)
            waitUntil { list.adapter?.getItem(0) == first }
        }

        val review = open(9)
        review.find<RatingBar>(R.id.ratingBar).rating = 4f
        review.find<EditText>(R.id.etReview).setText("A careful edition")
        review.find<Button>(R.id.btnSubmit).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "Review posted" }
        assertEquals("""[{"rating":4,"review":"A careful edition"}]""", StubServer.data.get("reviews").toString())
    }
}
