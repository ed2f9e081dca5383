/*
 * Supplies a common base for screens that each bring their own view binding, repository and view
 * model. onCreate registers a BackPressedCallback with action 0, so a back press reaches
 * handleBack, which removes the fragment from HomeActivity or defers to the activity depending on
 * the fromBottom argument. onCreateView inflates the binding and builds the view model through
 * RepositoryViewModelFactory. onViewCreated then ties HomeActivity's shared NetworkViewModel to
 * onConnectionChanged and posts onScreenReady. The callback is removed on pause, hide and destroy
 * and added again on resume and unhide, while helper methods route new screens, login prompts and
 * navigation-bar visibility to whichever host activity is attached.
 */
package base

import repository.Repository
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.internal.StabilityInferred
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.viewbinding.ViewBinding
import app.tramaeditorial.android.base.AppDatabase
import app.tramaeditorial.android.network.API
import app.tramaeditorial.android.network.ApiData
import app.tramaeditorial.android.network.NetworkManager
import app.tramaeditorial.android.network.RemoteDataSource
import app.tramaeditorial.android.ui.activities.AuthActivity
import app.tramaeditorial.android.ui.activities.HomeActivity
import app.tramaeditorial.android.ui.activities.MainActivity
import com.appmysite.baselibrary.titlebar.AMSTitleBar
import com.appmysite.baselibrary.utils.NetworkViewModel
import com.appmysite.baselibrary.viewFragment.OnSubFragmentVisibleListener
import io.sentry.android.core.SentryLogcatAdapter
import fragments.ChatFragment
import fragments.CartFragment
import fragments.LoginFragment
import utils.AppUtils
import utils.GuestSession

/**
 * Subclasses provide the view model class, repository, application and binding inflater, all read
 * in onCreateView. Until then binding and viewModel are unset, and reading them throws
 * UninitializedPropertyAccessException.
 */
@Suppress("LeakingThis")
@StabilityInferred(parameters = 0)
abstract class BaseFragment<VM : ViewModel, B : ViewBinding, R : Repository>
    : Fragment(), OnSubFragmentVisibleListener {

    @Suppress("PropertyName")
    lateinit var binding: B
    lateinit var viewModel: VM
    lateinit var database: AppDatabase
    lateinit var networkManager: NetworkManager
    var backCallbackEnabled = false
    var backCallback: BackPressedCallback? = null
    val remoteDataSource = RemoteDataSource()

    /**
     * This hook is empty by default. It is called on each update of the shared network connection
     * while the view exists, but only when the host is HomeActivity.
     */
    open fun onConnectionChanged() {
    }

    /**
     * This hook is empty by default. It is called once per view creation after the posted runnable
     * runs, again only under HomeActivity.
     */
    open fun onScreenReady() {
    }

    // ABSTRACT SETUP
    abstract fun getViewModelClass(): Class<VM>
    abstract fun getRepository(): R
    abstract fun getApplication(): Application
    abstract fun inflateBinding(inflater: LayoutInflater, container: ViewGroup?): B

    /**
     * The navigation is hidden only when the fragment is added and the given context is
     * HomeActivity; any other context leaves it unchanged.
     */
    fun onHomeAttached(context: Context) {
        if(isAdded){
            if (context is HomeActivity) {
                context.hideNavigation()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Action 0 makes the callback call handleBack on this fragment. Passing the fragment as
        // lifecycle owner lets the dispatcher drop the callback once the fragment is destroyed.
        backCallback = BackPressedCallback(this,0)
        requireActivity().onBackPressedDispatcher.addCallback(
            this,
            backCallback!!
        )
        // requireContext works here because onCreate runs after attach. The provider returns the
        // same database on every call after the first build.
        database = AppDatabase.provider.getDatabase(requireContext())
        networkManager = NetworkManager(requireContext())
    }

    final override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The binding is inflated first so the view model exists before the root is returned.
        // ViewModelProvider reuses a view model already stored for this fragment, so the factory
        // only builds one when none exists.
        binding = inflateBinding(inflater, container)
        val repository = getRepository()
        val factory = RepositoryViewModelFactory(repository, getApplication())
        viewModel = ViewModelProvider(this,factory)[getViewModelClass()]
        return binding.root
    }

    /**
     * Marked final, so subclasses cannot override this method and drop the callback removal.
     */
    final override fun onDestroy() {
        super.onDestroy()
        SentryLogcatAdapter.e("BaseFragment", "${javaClass.name} -> DESTROYED")
        backCallback?.remove()
    }
    override fun onDetach() {
        super.onDetach()
        SentryLogcatAdapter.e("BaseFragment", "${javaClass.name} -> DETACHED")
    }
    /**
     * Hiding detaches the callback and showing attaches it again, so a fragment hidden under
     * another one does not take back presses.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if(!hidden){
            backCallback?.let {
                requireActivity().onBackPressedDispatcher.addCallback(
                    this,
                    it
                )
            }
        }else
            backCallback?.remove()
    }
    override fun onPause() {
        super.onPause()
        // The name is cleared on pause and set again on resume, so it holds the resumed fragment's
        // class name, or is empty between the two.
        AppUtils.currentFragmentName = ""

        SentryLogcatAdapter.e("BaseFragment", "${javaClass.name} -> PAUSED")

        // Ensure no back callback leakage
        backCallback?.remove()
    }
    override fun onResume() {
        super.onResume()
        AppUtils.currentFragmentName = javaClass.name
        SentryLogcatAdapter.e("BaseFragment", "${javaClass.name} -> RESUMED")
        // The isAdded check comes before requireActivity, which throws when no activity is
        // attached.
        if(isAdded){
            backCallback?.let {
                requireActivity().onBackPressedDispatcher.addCallback(
                    this,
                    it
                )
            }
        }
    }
    override fun onStart() {
        super.onStart()
        SentryLogcatAdapter.e("BaseFragment", "${javaClass.name} -> STARTED")
    }
    override fun onStop() {
        super.onStop()
        SentryLogcatAdapter.e("BaseFragment", "${javaClass.name} -> STOPPED")
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        SentryLogcatAdapter.e("BaseFragment", "${javaClass.name} -> VIEW CREATED")

        if(isAdded){
            if(requireActivity() is HomeActivity){
                (requireActivity() as HomeActivity).let {
                    // The view model is scoped to the activity, so all fragments share it. Each
                    // connection update calls onConnectionChanged until this view is destroyed.
                    ViewModelProvider(it)[NetworkViewModel::class.java].networkConnection
                        ?.observe(viewLifecycleOwner) {
                            onConnectionChanged()
                        }
                }

                // The post runs after onViewCreated returns, once the view's queued work reaches
                // it.
                view.post {
                    onScreenReady()
                }
            }
        }
    }

    /**
     * The transaction depends on the host. HomeActivity and AuthActivity use their own
     * addFragment, MainActivity adds to the container and the back stack, and any other host or a
     * detached fragment does nothing.
     */
    fun showFragment(fragment: Fragment) {
        try {
            if (isAdded){
                if (requireActivity() is HomeActivity) {
                    (requireActivity() as HomeActivity).let {
                        it.addFragment(fragment, true)
                    }
                } else if (requireActivity() is MainActivity) {
                    (requireActivity() as MainActivity).let {
                        val fragmentManager = it.supportFragmentManager
                        val transaction = fragmentManager.beginTransaction()
                        transaction.add(app.tramaeditorial.android.R.id.container, fragment)
                        transaction.addToBackStack(null)
                        // If the state is already saved, the transaction is dropped rather than
                        // committed, so commit's IllegalStateException is avoided and the fragment
                        // is not shown.
                        if (!fragmentManager.isStateSaved)
                            transaction.commit()
                    }
                }  else if (requireActivity() is AuthActivity) {
                    (requireActivity() as AuthActivity).let {
                        it.addFragment(fragment)
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Chat screens hide the navigation bar and all other screens show it; a CartFragment also
     * calls showNavigation.
     */
    override fun onVisibleAgain() {
        Log.d(javaClass.name, "Visible-------------------------------")
        if(this is ChatFragment){
            if(requireActivity() is HomeActivity)
                (requireActivity() as HomeActivity).setNavigationVisibility(View.GONE)
        } else {
            if(requireActivity() is HomeActivity)
                (requireActivity() as HomeActivity).setNavigationVisibility( View.VISIBLE)
        }
        if(this is CartFragment) {
            if(requireActivity() is HomeActivity)
                (requireActivity() as HomeActivity).showNavigation()
        }
    }

    // LOGIN HANDLING
    fun ensureLoggedIn(
        context: Context, fragment: BaseFragment<*, *, *>): Boolean {

        // The fragment is recorded before the login check, so it is updated even when the user is
        // already logged in.
        ApiData.getInstance().setLastUsedFragment(fragment)

        if (!AppUtils.isLoggedIn(context)) {

            // The login screen is pushed only in HomeActivity, outside guest mode and when
            // API.APPETIZE_BUILD is false. In every other case false is still returned, with no
            // navigation.
            if(requireActivity() is HomeActivity &&
                !GuestSession.guestMode &&
                !API.APPETIZE_BUILD
            ) {

                (requireActivity() as HomeActivity).addFragment(
                    LoginFragment(),
                    true)

                (requireActivity() as HomeActivity).hideNavigation()
            }
            return false
        }
        return true
    }


    fun canAccess(context: Context, fragment: BaseFragment<*, *, *>): Boolean {
        // Example: for a logged-out user in guest mode, ensureLoggedIn skips the login screen and
        // returns false, and canAccess still returns true.
        return ensureLoggedIn(context, fragment) || GuestSession.guestMode
    }

    fun setTitleBarButton(leftButton: AMSTitleBar.LeftButtonType, fragment: Fragment) {
        try {
            // The cast sits inside the try, so a host other than HomeActivity leaves the title bar
            // unchanged and only prints the exception.
            if(isAdded){
                (requireActivity() as HomeActivity).setLeftButton(leftButton, fragment)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    // -----------------------------
    // DEFAULT BACK PRESS HANDLER
    // -----------------------------
    open fun handleBack() {
        val arguments = this.arguments
        try {
            // A missing fromBottom argument and a false value both remove this fragment through
            // goHome. A true value hands the press to HomeActivity, or closes MainActivity's task.
            if (arguments != null && arguments.containsKey("fromBottom")) {
                val fromBottom = arguments.getBoolean("fromBottom")
                if(isAdded){
                    if(!fromBottom) {
                        goHome()

                    }else{
                        try {
                            // If the host is neither activity, the cast throws and the catch tries
                            // the same MainActivity cast. That throws into the outer catch, so
                            // onAfterBack is skipped.
                            if(requireActivity() is HomeActivity)
                                (requireActivity() as HomeActivity).handleBackPress()
                            else
                                (requireActivity() as MainActivity).finishAffinity()
                        }catch (_:Exception){
                            (requireActivity() as MainActivity).finishAffinity()
                        }
                    }
                }
            } else {
                goHome()
            }
            // This runs after every path that does not throw, including when the fragment is no
            // longer added and nothing was removed.
            onAfterBack()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    /**
     * This hook is empty by default and runs after the default back handling completes.
     */
    open fun onAfterBack() {
    }
    /**
     * Only this fragment is removed, and only under HomeActivity; other hosts are left unchanged.
     */
    fun goHome() {
        if (isAdded) {
            if (requireActivity() is HomeActivity)
                (requireActivity() as HomeActivity).removeFragment(
                    this
                )
        }
    }

    /**
     * The given context is checked rather than the fragment's activity, so any context other than
     * HomeActivity leaves the navigation as it is.
     */
    fun showNavigation(context: Context) {
        if(isAdded){
            if(context is HomeActivity){
                context.showNavigation()
            }
        }
    }

}
