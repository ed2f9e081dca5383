/*
 * Robolectric tests that drive HomeActivity and AuthActivity through their navigation items, back
 * presses and sheets, checking fragment state, toasts, preferences and StubServer.data. The
 * private helpers share the started home activity: startHome must run first, open clicks a
 * navigation item by index, and back sends a back press and idles. The numeric codes passed to
 * open and ComposeActionHandler are the navigation indexes and handler codes the app uses.
 */
import android.provider.Settings
import android.view.*
import android.widget.*
import androidx.fragment.app.Fragment
import app.tramaeditorial.android.R
import app.tramaeditorial.android.databinding.FragmentSplashBinding
import app.tramaeditorial.android.network.ApiData
import app.tramaeditorial.android.network.models.*
import app.tramaeditorial.android.ui.activities.*
import callbacks.ComposeActionHandler
import com.appmysite.baselibrary.titlebar.AMSTitleBar
import fragments.*
import java.util.Locale
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import repository.WebviewRepository
import server.StubServer
import ui.BottomSheetCommonFragment
import utils.*
import viewmodel.WebviewViewModel

// A screen of the app's own kind that records what BaseFragment calls
class ProbeFragment : AppFragment<WebviewViewModel, FragmentSplashBinding, WebviewRepository>(WebviewViewModel::class.java, FragmentSplashBinding::inflate) {
    /**
     * One letter per call: "r" for onScreenReady and "c" for each connection change.
     */
    var calls = ""
    override fun getRepository() = WebviewRepository()
    override fun onConnectionChanged() { calls += "c" }
    override fun onScreenReady() { calls += "r" }
}

@RunWith(RobolectricTestRunner::class)
class ScreensTest : ServerTest() {
    private lateinit var home: HomeActivity

    /**
     * The stored id 7 makes the app treat the user as signed in. The wait for three children in
     * postView makes sure the post list has loaded before a test starts.
     */
    private fun startHome(loggedIn: Boolean = false) {
        if (loggedIn) appPreferences(RuntimeEnvironment.getApplication()).edit().putLong(LOGIN, 7).apply()
        home = startApp() as HomeActivity
        waitUntil { home.findViewById<LinearLayout>(R.id.postView).childCount == 3 }
    }

    /**
     * The fragment added most recently.
     */
    private fun top() = home.supportFragmentManager.fragments.last()

    private fun open(item: Int): Fragment {
        home.findViewById<LinearLayout>(R.id.navItems).getChildAt(item).performClick()
        // Runs the pending transaction so the returned fragment is the screen that was just
        // opened.
        home.supportFragmentManager.executePendingTransactions()
        return top()
    }

    private fun back() {
        home.onBackPressedDispatcher.onBackPressed()
        idle()
    }

    private fun <V : View> Fragment.find(id: Int): V = requireView().findViewById(id)

    /**
     * A cell of the first post row: column 0 opens the post and column 1 is its bookmark button.
     */
    private fun post(column: Int) = (home.findViewById<LinearLayout>(R.id.postView).getChildAt(0) as LinearLayout).getChildAt(column)

    private fun <F : Fragment> addToHome(fragment: F) = fragment.also { home.addFragment(it, true); idle() }

    private fun navigation() = home.findViewById<View>(R.id.navigation).visibility

    @Test
    fun backPressRoutesEveryCode() {
        startHome()
        val posts = top()
        post(0).performClick()
        idle()
        val details = top()
        val titleBack = home.findViewById<AMSTitleBar>(R.id.titleBar).backButton
        titleBack.performClick()
        idle()
        assertFalse(details.isAdded)
        assertEquals(View.GONE, titleBack.visibility)
        // Every item except 11 is opened and closed again. Only item 15 is still added after one
        // back press.
        for (item in listOf(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 12, 13, 14, 15)) {
            val screen = open(item)
            back()
            assertEquals("$item", item == 15, screen.isAdded)
        }
        home.removeFragment(top())
        idle()
        back()
        assertFalse(posts.isAdded)
        // With no screens left, back opens the "exit" sheet; child 1 is its confirm button.
        back()
        (home.supportFragmentManager.findFragmentByTag("exit") as BottomSheetCommonFragment).content.getChildAt(1).performClick()
        assertTrue(home.isFinishing)

        startHome()
        // Without guest mode, item 6 opens the login screen with the navigation bar hidden.
        GuestSession.guestMode = false
        open(6)
        val login = top() as LoginFragment
        assertEquals(View.GONE, navigation())
        back()
        assertFalse(login.isAdded)
        val chat = addToHome(ChatFragment())
        assertEquals(View.GONE, navigation())
        back()
        assertFalse(chat.isAdded)
        assertEquals(View.VISIBLE, navigation())
        val splash = addToHome(SplashFragment())
        // defaultData throws until the splash has loaded it, so runCatching keeps polling until it
        // is set.
        waitFor { runCatching { splash.defaultData }.getOrNull() }
        back()
        assertFalse(splash.isAdded)
        open(11)
        // Backing out of item 11 closes the app.
        back()
        assertTrue(home.isFinishing)

        val auth = Robolectric.buildActivity(AuthActivity::class.java).setup().get()
        val authLogin = auth.supportFragmentManager.fragments[0] as LoginFragment
        authLogin.showFragment(SearchFragment())
        idle()
        val search = auth.supportFragmentManager.fragments.last()
        // The first back press leaves the search screen and the second must not remove the login
        // screen below it.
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
        val probe = addToHome(ProbeFragment())
        val connectivity = shadowOf(home.getSystemService(android.net.ConnectivityManager::class.java))
        for (available in listOf(true, false)) {
            connectivity.networkCallbacks.forEach {
                if (available) it.onAvailable(ShadowNetwork.newInstance(1)) else it.onLost(ShadowNetwork.newInstance(1))
            }
            idle()
        }
        // Ready once, then one change for the gained network and one for the lost one.
        assertEquals("rcc", probe.calls)
        assertEquals(ProbeFragment::class.java.name, AppUtils.currentFragmentName)

        // Hidden, the splash gives up back presses that would close a store without guests
        val splash = addToHome(SplashFragment())
        splash.defaultData = DefaultData(Theme(AppSettings(GeneralSettings(0))), "")
        home.supportFragmentManager.beginTransaction().hide(splash).commitNow()
        back()
        assertFalse(home.isFinishing || splash.isAdded)
        // A null guest setting lets the back press pass; only 0 finishes the activity.
        for (guests in listOf(null, 0)) {
            addToHome(SplashFragment()).defaultData = DefaultData(Theme(AppSettings(GeneralSettings(guests))), "")
            back()
            assertEquals(guests == 0, home.isFinishing)
        }
    }

    @Test
    fun bookmarksSyncFromListAndDetails() {
        startHome()
        fun stored() = ApiData.getInstance().getBookmarkData(home)
        fun server() = StubServer.data.get("bookmarks").toString()
        post(1).performClick()
        // The local store changes right away, but the server is updated later, so the test waits
        // for it.
        assertEquals(listOf(101L), stored())
        waitUntil { "101" in server() }
        post(1).performClick()
        assertEquals(emptyList<Long>(), stored())
        waitUntil { server() == "[]" }

        post(0).performClick()
        idle()
        val details = top()
        waitUntil { details.find<TextView>(R.id.tvTitle).text == "Spring catalogue is out" }
        details.find<Button>(R.id.btnBookmark).performClick()
        // After the details bookmark click and the handler call with code 5, the list cell shows
        // "Saved" and the stored list holds 101.
        ComposeActionHandler(details, 5)("101", true)
        assertEquals(listOf(101L), stored())
        assertEquals("Saved", (post(1) as Button).text)
        waitUntil { "101" in server() }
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
        assertFalse(AppUtils.isLoggedIn(home))
        appPreferences(home).edit().putLong(LOGIN, 7).apply()
        confirm(2, "delete")
        // Deletion waits for the server, so the login disappears only after the request finishes.
        waitUntil { !AppUtils.isLoggedIn(home) }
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
        // Removing the only applied coupon brings the total from 1.245,00€ back to 1.250,00€.
        assertEquals("-0,00€", cart.find<TextView>(R.id.tvCouponDiscountAmount).text.toString())
        assertEquals("Total: 1.250,00€", total.text.toString())
        for (code in listOf("NOPE", "READ2")) {
            cart.find<EditText>(R.id.etCouponCode).setText(code)
            cart.find<Button>(R.id.btnApply).performClick()
            // The first code fails with a toast. The same text is checked in the second round, so
            // that round passes once no newer toast has replaced it.
            waitUntil { ShadowToast.getTextOfLatestToast() == "Nothing found at /coupons/NOPE" }
        }
        // The accepted code lowers the total by 2,50, from 1.250,00€ to 1.247,50€.
        waitUntil { total.text.toString() == "Total: 1.247,50€" }
    }

    @Test
    fun listScreensShowTheServersData() {
        startHome(loggedIn = true)
        val pages = open(1).find<ListView>(R.id.amsPageListView)
        // Scrolling to the last of the 10 rows loaded so far brings in the rest, 12 in all.
        waitUntil { pages.adapter.count == 10 }
        pages.setSelection(9)
        waitUntil { pages.adapter.count == 12 }
        assertEquals("Distribution", pages.adapter.getItem(5).toString())

        val orders = open(6)
        // The progress bar shows while orders load and is hidden once the first order is listed.
        assertEquals(View.VISIBLE, orders.find<View>(R.id.progressBar).visibility)
        waitUntil { orders.find<ListView>(R.id.listView).adapter?.getItem(0) == "#5001  completed  38,50€" }
        assertEquals(View.GONE, orders.find<View>(R.id.progressBar).visibility)
        for ((item, first) in listOf(7 to "Credit card", 8 to "Standard post")) {
            val list = open(item).find<ListView>(R.id.listView)
            waitUntil { list.adapter?.getItem(0) == first }
        }

        val review = open(9)
        review.find<RatingBar>(R.id.ratingBar).rating = 4f
        review.find<EditText>(R.id.etReview).setText("Careful")
        review.find<Button>(R.id.btnSubmit).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "Review posted" }
        // The server keeps the rating and text as they were sent.
        assertEquals("""[{"rating":4,"review":"Careful"}]""", StubServer.data.get("reviews").toString())
    }
}
