/*
 * Routes one two-argument callback to different screens, using the integer kind fixed at
 * construction. Each kind casts target to one activity or fragment type. Most kinds run one
 * content method on that type. Kind 3 handles removing or applying a cart coupon. Kinds 5 and 9
 * handle adding or removing a bookmark. The meaning of p1 and p2 depends on the kind: a coupon and
 * an applied flag, a bookmark value and an add flag, or a string and a position. The bookmark
 * kinds copy the stored list, change it, save it back and push it into the view model and list
 * view. Only after that do they call the fragment's onBookmarkClicked.
 */
package callbacks

import android.text.Html
import android.view.View
import app.tramaeditorial.android.databinding.FragmentCartBinding
import app.tramaeditorial.android.databinding.FragmentCustomPageListBinding
import app.tramaeditorial.android.databinding.FragmentPostComposeListBinding
import app.tramaeditorial.android.network.ApiData
import app.tramaeditorial.android.network.models.cart.CouponModelElement
import app.tramaeditorial.android.ui.activities.MainActivity
import androidx.paging.compose.collectAsLazyPagingItems
import com.appmysite.baselibrary.custompost.AMSPostListComposeView
import com.appmysite.baselibrary.utils.AMSViewUtils
import io.sentry.android.core.SentryLogcatAdapter
import ui.BottomSheetCommonFragment
import ui.BookmarkSource
import fragments.CartFragment
import ui.CustomPageListFragment
import fragments.DetailsFragment
import fragments.ItemClickHandler
import fragments.MyOrdersFragment
import ui.NewReviewFragment
import ui.PaymentMethodFragment
import ui.PostComposeFragment
import ui.ShippingMethodFragment
import viewmodel.CustomPageViewModel
import viewmodel.DetailsViewModel
import viewmodel.PostComposeViewModel
import utils.AppUtils

/**
 * Callback handler for compose actions (show progress, sync bookmarks, etc.).
 */
class ComposeActionHandler(
    val target: Any,
    val kind: Int,
) : Function2<Any?, Any?, Unit> {

    /**
     * Each branch casts target, p1 and p2 to the types its kind expects. A wrong type, or null
     * cast to a non-null type, throws ClassCastException or NullPointerException.
     */
    override fun invoke(p1: Any?, p2: Any?) {
        when (kind) {
            // Kind 0 only hides the download view and ignores both arguments.
            0 -> (target as MainActivity).showDownloadView(false)

            2 -> {
                val fragment = target as BottomSheetCommonFragment
                // Missing arguments or a missing key fall back to "". Like any screen name not
                // listed below, this matches no branch, so nothing is shown.
                val screen = fragment.arguments?.getString("bottom_sheet_screen") ?: ""
                when (screen) {
                    "language" -> BottomSheetCommonFragment.languageContent(fragment)
                    "delete" -> BottomSheetCommonFragment.deleteContent(fragment)
                    "logout" -> BottomSheetCommonFragment.logoutContent(fragment)
                    "exit" -> BottomSheetCommonFragment.exitContent(fragment)
                    "settings" -> BottomSheetCommonFragment.settingsContent(fragment)
                }
            }

            3 -> {
                // For kind 3, p1 is the tapped coupon and p2 says whether that coupon is currently
                // applied.
                val coupon = p1 as CouponModelElement
                val isApplied = p2 as Boolean
                val fragment = target as CartFragment
                if (isApplied) {
                    fragment.getAppliedCoupons().coupons.remove(coupon)
                    // While other coupons remain, only the applied-list adapter is refreshed.
                    // Removing the last coupon clicks ivCouponDiscount, hides the applied list and
                    // shows the apply-coupon card instead.
                    if (fragment.getAppliedCoupons().coupons.size > 0)
                        fragment.appliedAdapter.notifyDataSetChanged()
                    else {
                        fragment.requireBinding<FragmentCartBinding>().ivCouponDiscount.performClick()
                        fragment.requireBinding<FragmentCartBinding>().rvAppliedCoupons.visibility = View.GONE
                        fragment.requireBinding<FragmentCartBinding>().cvApplyCoupon.visibility = View.VISIBLE
                    }
                    // The discount is summed again over the remaining coupons. For example,
                    // amounts "5" and "2.5" give 7.5, and with no coupons left it is 0.0. Each
                    // amount must be non-null and parse as a Double.
                    var couponDiscount = 0.0
                    for (appliedCoupon in fragment.getAppliedCoupons().coupons)
                        couponDiscount += appliedCoupon.amount!!.toDouble()
                    fragment.requireBinding<FragmentCartBinding>().tvCouponDiscountAmount.text = Html.fromHtml(
                        "-" + AppUtils.format(
                            couponDiscount.toString(),
                            fragment.settingsData,
                            AMSViewUtils.asHtmlString2(fragment.defaultData.currency_symbol)
                        ), Html.FROM_HTML_MODE_COMPACT
                    )
                    // This runs after the discount text is set, so totals are recomputed from the
                    // updated applied-coupon list.
                    fragment.refreshTotals()
                } else {
                    // A coupon that is not applied is passed on through cvApplyCoupon's own click
                    // handling.
                    fragment.requireBinding<FragmentCartBinding>().cvApplyCoupon.performClick()
                }
            }

            // Kind 1 swaps the argument order: p2 (any Number, narrowed to Int) goes first and the
            // String p1 second.
            1 -> {
                (target as ItemClickHandler).onItemClick(
                    (p2 as Number).toInt(),
                    p1 as String,
                )
            }

            4 -> {
                val fragment = target as CustomPageListFragment
                // collectAsLazyPagingItems is a composable, so kind 4 works only when invoked
                // during composition.
                val items = (fragment.getViewModel() as CustomPageViewModel).pagingData.collectAsLazyPagingItems()
                fragment.requireBinding<FragmentCustomPageListBinding>().amsPageListView.createPagePagingList(items)
            }

            5 -> {
                val bookmarkVal = p1 as String
                val isAdd = p2 as Boolean

                SentryLogcatAdapter.e(
                    "BookMarkReSync",
                    "Details: Received bookmark completion for $bookmarkVal (action: $isAdd)",
                )

                val fragment = target as DetailsFragment

                SentryLogcatAdapter.e("BookMarkReSync", "Details: Executing bookmark action for $bookmarkVal (add: $isAdd)")
                // The stored list is copied, and the whole changed copy is saved back afterwards.
                val currentBM = ArrayList(ApiData.getInstance().getBookmarkData(fragment.requireContext()))
                if (isAdd) {
                    // The value must parse as a Long. The contains check makes adding idempotent:
                    // adding 42 to [42] leaves [42]. Removing a value that is absent changes
                    // nothing.
                    if (!currentBM.contains(bookmarkVal.toLong())) currentBM.add(bookmarkVal.toLong())
                } else {
                    currentBM.remove(bookmarkVal.toLong())
                }
                ApiData.getInstance().setBookmarkData(fragment.requireContext(), currentBM)

                (fragment.getViewModel() as DetailsViewModel).bookmarks = currentBM
                // The compose post views get the same list the view model now holds, before the
                // fragment's handler runs.
                AMSPostListComposeView.triggerBookmarkUpdate(currentBM)

                // Storage and UI are already updated at this point. The source tag tells
                // onBookmarkClicked which screen started the change.
                fragment.onBookmarkClicked(bookmarkVal, isAdd, BookmarkSource.DETAILS)
            }

            // Kinds 6 to 8, and any kind not listed, each run one content method on the cast
            // fragment and ignore p1 and p2.
            6 -> (target as MyOrdersFragment).progressBarContent()
            7 -> (target as NewReviewFragment).onViewCreatedContent()
            8 -> (target as PaymentMethodFragment).onViewCreatedContent()

            // Kind 9 repeats kind 5's update for the post list screen. Instead of calling
            // triggerBookmarkUpdate, it refreshes its own postView.
            9 -> {
                val bookmarkVal = p1 as String
                val isAdd = p2 as Boolean

                SentryLogcatAdapter.e(
                    "BookMarkReSync",
                    "PostCompose: Received bookmark completion for $bookmarkVal (action: $isAdd)",
                )

                val fragment = target as PostComposeFragment

                SentryLogcatAdapter.e("BookMarkReSync", "PostCompose: Executing bookmark action for $bookmarkVal (add: $isAdd)")

                SentryLogcatAdapter.e("BookMarkReSync", "PostCompose: Updating UI immediately for instant feedback")
                val currentBM = ArrayList(ApiData.getInstance().getBookmarkData(fragment.requireContext()))
                if (isAdd) {
                    if (!currentBM.contains(bookmarkVal.toLong())) currentBM.add(bookmarkVal.toLong())
                } else {
                    currentBM.remove(bookmarkVal.toLong())
                }
                ApiData.getInstance().setBookmarkData(fragment.requireContext(), currentBM)

                (fragment.getViewModel() as PostComposeViewModel).bookmarks = currentBM

                // Immediately refresh the view to show updated bookmark state
                fragment.requireBinding<FragmentPostComposeListBinding>().postView.refreshAdapterData(
                    currentBM,
                )

                SentryLogcatAdapter.e(
                    "BookMarkReSync",
                    "PostCompose: UI updated immediately - bookmark list size: ${currentBM.size}",
                )

                // Trigger the actual API call for processing
                SentryLogcatAdapter.e("BookMarkReSync", "PostCompose: Calling onBookmarkClicked for API logic")
                fragment.onBookmarkClicked(bookmarkVal, isAdd, BookmarkSource.POST_COMPOSE)
            }

            else -> (target as ShippingMethodFragment).onViewCreatedContent()
        }
    }
}
