/*
 * Hosts the three entry points. MainActivity starts on the splash screen, which launches
 * HomeActivity or AuthActivity and then finishes. AuthActivity stacks screens on the fragment back
 * stack. HomeActivity keeps its own stack in screens, mirroring what sits in its container:
 * addFragment pushes and can hide the old top, removeFragment pops and shows the screen below, and
 * back presses reach handleBackPress. HomeActivity also copies network availability from
 * NetworkManager into the shared NetworkViewModel.
 */
package app.tramaeditorial.android.ui.activities

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import app.tramaeditorial.android.R
import app.tramaeditorial.android.network.NetworkManager
import base.BackPressedCallback
import com.appmysite.baselibrary.titlebar.AMSTitleBar
import com.appmysite.baselibrary.utils.NetworkViewModel
import com.appmysite.baselibrary.viewFragment.OnSubFragmentVisibleListener
import fragments.*
import ui.*

class MainActivity : FragmentActivity(R.layout.activity_main) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After recreation the fragment manager restores the splash screen by itself, so adding it
        // again would put two in the container.
        if (savedInstanceState == null)
            supportFragmentManager.beginTransaction().add(R.id.container, SplashFragment()).commit()
    }

    fun showDownloadView(show: Boolean) {
        findViewById<View>(R.id.downloadView).visibility = if (show) View.VISIBLE else View.GONE
    }
}

class AuthActivity : FragmentActivity(R.layout.activity_auth) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Same restore rule as MainActivity. The login screen also goes on the back stack, so
        // system back pops it.
        if (savedInstanceState == null) addFragment(LoginFragment())
    }

    fun addFragment(fragment: Fragment) =
        supportFragmentManager.beginTransaction().add(R.id.container, fragment).addToBackStack(null).commit()
}

class HomeActivity : FragmentActivity(R.layout.activity_home) {
    // The screens in the container, the top one last
    private val screens = ArrayList<Fragment>()
    /**
     * The fragment that last asked for a BACK button, so that its removal can reset the title bar.
     */
    private var backButtonOwner: Fragment? = null
    private lateinit var titleBar: AMSTitleBar
    private lateinit var navigation: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered with the activity as owner before any fragment adds its own. The dispatcher
        // tries the most recently added enabled callback first, so screens' callbacks take
        // precedence over this one.
        onBackPressedDispatcher.addCallback(this, BackPressedCallback(this, 1))
        titleBar = findViewById(R.id.titleBar)
        titleBar.setTitle(getString(R.string.app_name))
        titleBar.backButton.setOnClickListener { onBackPressedDispatcher.onBackPressed() }
        navigation = findViewById(R.id.navigation)
        val items = findViewById<LinearLayout>(R.id.navItems)
        // Each entry becomes a button. A tap builds a new fragment from the factory, marks it
        // fromBottom and pushes it over the current screen, hidden, so tapping the same entry
        // twice stacks two copies.
        for ((title, screen) in NAVIGATION) items.addView(Button(this).apply {
            setText(title)
            setOnClickListener { addFragment(screen().withArguments("fromBottom" to true), true) }
        })
        val networkViewModel = ViewModelProvider(this)[NetworkViewModel::class.java]
        // Observed with the activity as owner, so the network callback is registered only while
        // the activity is started.
        NetworkManager(this).observe(this) { networkViewModel.networkConnection.postValue(it) }
        if (savedInstanceState == null) addFragment(PostComposeFragment(), false)
    }

    /**
     * Hiding instead of removing keeps the lower screen's view and state, which is what lets
     * removeFragment show it again.
     */
    fun addFragment(fragment: Fragment, hideCurrent: Boolean) {
        val transaction = supportFragmentManager.beginTransaction()
        if (hideCurrent) screens.lastOrNull()?.let { transaction.hide(it) }
        transaction.add(R.id.container, fragment).commit()
        screens.add(fragment)
    }

    // The screen below the removed one is shown again
    fun removeFragment(fragment: Fragment) {
        // Only the fragment that set BACK clears it, so removing another screen leaves the title
        // bar alone.
        if (fragment === backButtonOwner) setLeftButton(AMSTitleBar.LeftButtonType.NONE, fragment)
        screens.remove(fragment)
        val below = screens.lastOrNull()
        // The removal and the show go into one transaction, so the container is not left showing
        // neither screen.
        val transaction = supportFragmentManager.beginTransaction().remove(fragment)
        below?.let { transaction.show(it) }
        transaction.commit()
        (below as? OnSubFragmentVisibleListener)?.onVisibleAgain()
    }

    fun handleBackPress() {
        // Example: with screens holding only the posts screen, back removes it and leaves the
        // container empty. Only the next back, with screens empty, shows the exit sheet.
        val top = screens.lastOrNull()
        if (top != null) removeFragment(top)
        else BottomSheetCommonFragment.newInstance("exit").show(supportFragmentManager, "exit")
    }

    fun showNavigation() = setNavigationVisibility(View.VISIBLE)

    fun hideNavigation() = setNavigationVisibility(View.GONE)

    /**
     * Takes a View visibility constant such as VISIBLE or GONE.
     */
    fun setNavigationVisibility(visibility: Int) {
        navigation.visibility = visibility
    }

    fun setLeftButton(type: AMSTitleBar.LeftButtonType, fragment: Fragment) {
        titleBar.setLeftButton(type)
        // Any type other than BACK clears the owner.
        backButtonOwner = fragment.takeIf { type == AMSTitleBar.LeftButtonType.BACK }
    }

    /**
     * Each entry pairs a string resource with a constructor reference used as a factory, and the
     * list order is the button order.
     */
    companion object {
        // The navigation bar: every screen that needs no input
        private val NAVIGATION = listOf<Pair<Int, () -> Fragment>>(
            R.string.posts to ::PostComposeFragment,
            R.string.pages to ::CustomPageListFragment,
            R.string.search to ::SearchFragment,
            R.string.feed to ::FeedFragment,
            R.string.article to ::ArticleFragment,
            R.string.cart to ::CartFragment,
            R.string.orders to ::MyOrdersFragment,
            R.string.payment to ::PaymentMethodFragment,
            R.string.shipping to ::ShippingMethodFragment,
            R.string.review to ::NewReviewFragment,
            R.string.chat to ::ChatFragment,
            R.string.profile to ::ProfileFragment,
            R.string.account to ::AccountFragment,
            R.string.contact to ::ContactFragment,
            R.string.about to ::AboutFragment,
            R.string.transactions to ::TransactionFragment
        )
    }
}
