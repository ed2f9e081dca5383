/*
 * Turns a back press into screen-specific navigation by casting target according to the action
 * code and acting on its host activity. Action 0 goes to BaseFragment.handleBack and 1 goes to
 * HomeActivity. Each of 2 to 14 serves one screen type, usually removing the fragment through
 * HomeActivity or popping the fragment manager's back stack under other hosts. Some screens close
 * the whole task with finishAffinity instead. The callback is created enabled, so once added to a
 * dispatcher it takes every back press until it is removed.
 */
package base

import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import app.tramaeditorial.android.ui.activities.HomeActivity
import app.tramaeditorial.android.ui.activities.MainActivity
import io.sentry.android.core.SentryLogcatAdapter
import fragments.ChatFragment
import fragments.ItemClickHandler
import fragments.LoginFragment
import fragments.MyOrdersFragment
import fragments.ProfileFragment
import fragments.SearchFragment
import fragments.FeedFragment
import fragments.SplashFragment
import fragments.AccountFragment
import fragments.DetailsFragment
import fragments.ArticleFragment
import fragments.ContactFragment
import fragments.AboutFragment
import fragments.TransactionFragment

// Back-press handler; action selects which kind of screen target is
class BackPressedCallback(
    val target: Any,
    val action: Int
) : OnBackPressedCallback(true) {
        /**
         * The caller must pair each action with a target of the matching type. In most branches
         * the cast runs before the try, so a mismatch throws out of the handler instead of only
         * being printed.
         */
        override fun handleOnBackPressed() {
        when(action)
        {
            0-> {
                // handleBack is open, so an override in the target's subclass decides what happens
                // here.
                val subFragment = target as BaseFragment<*, *, *>
                subFragment.handleBack()
            }
            // Here the cast is inside the try, so a target that is not a HomeActivity only has its
            // exception printed.
            1-> {
                try {
                    (target as HomeActivity).handleBackPress()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            2->{
                //Item click handler
                val subFragment = target as ItemClickHandler
                try {
                    // popBackStack pops the top back-stack entry, which need not be this fragment,
                    // while HomeActivity removes this exact fragment.
                    if(subFragment.requireActivity() is HomeActivity)
                        (subFragment.requireActivity() as HomeActivity).removeFragment(
                            subFragment as Fragment
                        )
                    else
                        subFragment.requireActivity().supportFragmentManager.popBackStack()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            // Back on the profile screen closes this activity and the activities below it in the
            // task that share its affinity, rather than returning to an earlier screen.
            3->{
                //Profile Fragment
                try {
                    (target as ProfileFragment).requireActivity().finishAffinity()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            4->{
                //Chat Fragment
                val subFragment = target as ChatFragment
                try {
                    // The chat view gets the press first; a null chatView is skipped and
                    // navigation still continues below.
                    subFragment.chatView?.onBackPressed()

                    // When the chat was not opened as a bottom tab, the
                    // navigation is restored and the fragment is removed. A bottom-tab chat defers
                    // to the activity's back handling.
                    if(!subFragment.fromBottom){
                        (subFragment.requireActivity() as HomeActivity).setNavigationVisibility(View.VISIBLE)
                        (subFragment.requireActivity() as HomeActivity).removeFragment(
                            subFragment
                        )
                    }else{
                        (subFragment.requireActivity() as HomeActivity).handleBackPress()

                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            5->{
                //Login Fragment
                val subFragment = target as LoginFragment
                try {
                    // HomeActivity passes the press on and MainActivity closes the task. Any other
                    // host does nothing, yet the press is still consumed.
                    if(subFragment.requireActivity() is HomeActivity){
                        (subFragment.requireActivity() as HomeActivity).handleBackPress()

                    } else if (subFragment.requireActivity() is MainActivity) {
                        (subFragment.requireActivity() as MainActivity).finishAffinity()

                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            6->{
                //Search Fragment
                val subFragment = target as SearchFragment
                try {
                    // This is the same choice between removal and popping that the account,
                    // contact and about branches make.
                    if(subFragment.requireActivity() is HomeActivity){
                        (subFragment.requireActivity() as HomeActivity).removeFragment(
                            subFragment
                        )

                    }else {
                        subFragment.requireActivity().supportFragmentManager.popBackStack()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            7->{
                //Feed Fragment
                val subFragment = target as FeedFragment
                try {
                    // Unlike the search branch, this one shows the navigation bar again before the
                    // feed is removed.
                    if(subFragment.requireActivity() is HomeActivity){
                        (subFragment.requireActivity() as HomeActivity).showNavigation()
                        (subFragment.requireActivity() as HomeActivity).removeFragment(
                                subFragment
                        )

                    }else{
                        subFragment.requireActivity().supportFragmentManager.popBackStack()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            8->{
                //Splash Fragment
                val subFragment = target as SplashFragment
                try {
                    // Guest browsing counts as allowed unless the setting is present and not 1
                    val guestBrowsingAllowed =
                        subFragment.defaultData.theme?.app_settings?.general_settings?.guest_browsing_allowed_bool
                    val guestBrowsingEnabled =
                        guestBrowsingAllowed == null || guestBrowsingAllowed == 1

                    // Example: with the setting at 0 the splash closes the task even inside
                    // HomeActivity, while with null or 1 it is only removed.
                    if (subFragment.requireActivity() is HomeActivity && guestBrowsingEnabled) {
                        (subFragment.requireActivity() as HomeActivity).removeFragment(
                            subFragment
                        )

                    } else {
                        // This runs both for hosts other than HomeActivity and when guest browsing
                        // is off, so in those cases the splash is never simply popped.
                        subFragment.requireActivity().finishAffinity()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            9->{
                //Orders Fragment
                val subFragment = target as MyOrdersFragment
                try {
                    if(subFragment.requireActivity() is HomeActivity){
                        // Here fromBottom is a field of the fragment, whereas the detail and
                        // article branches read it from the arguments.
                        if(subFragment.fromBottom)
                            (subFragment.requireActivity() as HomeActivity).handleBackPress()
                        else
                            (subFragment.requireActivity() as HomeActivity).removeFragment(
                                subFragment
                            )

                    }else{
                        subFragment.requireActivity().supportFragmentManager.popBackStack()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            10->{
                //Account Fragment
                val subFragment = target as AccountFragment
                try {
                    // A HomeActivity host removes the fragment directly with no fromBottom check;
                    // other hosts pop the back stack.
                    if(subFragment.requireActivity() is HomeActivity){
                        (subFragment.requireActivity() as HomeActivity).removeFragment(
                            subFragment
                        )

                    }else{
                        subFragment.requireActivity().supportFragmentManager.popBackStack()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            11->{
                //Detail Fragment
                val subFragment = target as DetailsFragment
                try {
                    if(subFragment.requireActivity() is HomeActivity){
                        // Only an explicit true argument hands off to the activity. A missing key
                        // or a null arguments bundle falls through to removeFragment.
                        if(subFragment.arguments?.getBoolean("fromBottom") == true)
                            (subFragment.requireActivity() as HomeActivity).handleBackPress()
                        else
                            (subFragment.requireActivity() as HomeActivity).removeFragment(
                                subFragment
                            )

                    }else{
                        subFragment.requireActivity().supportFragmentManager.popBackStack()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            12->{
                //Article Fragment
                val subFragment = target as ArticleFragment
                try {
                    if (subFragment.requireActivity() is HomeActivity) {
                        // This mirrors the detail branch: only arguments holding fromBottom as
                        // true defer to HomeActivity.handleBackPress.
                        if (subFragment.arguments?.getBoolean("fromBottom") == true)
                            (subFragment.requireActivity() as HomeActivity).handleBackPress()
                        else
                            (subFragment.requireActivity() as HomeActivity).removeFragment(
                                subFragment
                            )

                    } else {
                        subFragment.requireActivity().supportFragmentManager.popBackStack()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            13->{
                //Contact Fragment
                val subFragment = target as ContactFragment
                try {
                    // This matches the account and about branches except for the target type.
                    if(subFragment.requireActivity() is HomeActivity){
                            (subFragment.requireActivity() as HomeActivity).removeFragment(
                                subFragment
                            )

                    }else{
                        subFragment.requireActivity().supportFragmentManager.popBackStack()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            14->{
                //About Fragment
                val subFragment = target as AboutFragment
                try {
                    if (subFragment.requireActivity() is HomeActivity) {
                        (subFragment.requireActivity() as HomeActivity).removeFragment(
                            subFragment
                        )

                    } else {
                        subFragment.requireActivity().supportFragmentManager.popBackStack()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            else -> {
                // Every action outside 0 to 14, negative ones included, lands here, and the cast
                // requires a TransactionFragment target.
                val subFragment = target as TransactionFragment
                // Only a log entry is written and nothing is removed or popped. Because the
                // callback stays enabled, the press is consumed and back does not leave this
                // screen.
                SentryLogcatAdapter.e(subFragment::class.java.name, "Back Pressed on Transaction")
            }
        }
    }
}
