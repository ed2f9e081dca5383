/*
 * Builds the app's confirmation sheets and several screens that pass most of their setup to
 * ComposeActionHandler with a numeric code. BottomSheetCommonFragment creates an empty vertical
 * LinearLayout, and the companion builders add a message and a confirm button or language buttons
 * to it. Confirming a sheet signs out, deletes the customer account, closes the app or opens the
 * system settings. The other fragments build their repository from api(), and the handler call in
 * onViewCreated runs after super.onViewCreated. PostComposeFragment observes its own view model,
 * maps posts to list items and forwards bookmark toggles.
 */
package ui

import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.*
import android.widget.*
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import app.tramaeditorial.android.R
import app.tramaeditorial.android.databinding.*
import app.tramaeditorial.android.network.*
import app.tramaeditorial.android.network.models.PaymentMethod
import app.tramaeditorial.android.network.models.ShippingMethod
import callbacks.ComposeActionHandler
import com.appmysite.baselibrary.custompost.AMSPostListComposeView
import fragments.*
import io.sentry.android.core.SentryLogcatAdapter
import java.util.Locale
import kotlinx.coroutines.launch
import repository.*
import utils.LOGIN
import utils.appPreferences
import viewmodel.*

enum class BookmarkSource { DETAILS, POST_COMPOSE }

/**
 * A dialog whose body is a plain LinearLayout, so the companion builders can place views in it by
 * position.
 */
class BottomSheetCommonFragment : DialogFragment() {
    /**
     * Assigned in onCreateView, so any builder that touches it before the view exists hits an
     * uninitialised lateinit. Tests click child 1 of a confirm sheet to reach its button, which
     * depends on confirm adding the message first.
     */
    lateinit var content: LinearLayout

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        content = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 48, 48, 48)
        }
        // Runs only after content is assigned, so anything this handler adds to content finds the
        // layout ready.
        ComposeActionHandler(this, 2)(null, null)
        return content
    }

    companion object {
        /**
         * Puts the screen name into the arguments under "bottom_sheet_screen".
         */
        fun newInstance(screen: String) = BottomSheetCommonFragment().withArguments("bottom_sheet_screen" to screen)

        /**
         * Adds exactly two children: the message at index 0 and the confirm button at index 1.
         * Nothing dismisses the sheet here, so each action decides whether to call dismiss.
         */
        private fun confirm(fragment: BottomSheetCommonFragment, message: Int, action: () -> Unit) {
            fragment.content.addView(TextView(fragment.context).apply { setText(message); textSize = 18f })
            fragment.content.addView(Button(fragment.context).apply { setText(R.string.confirm); setOnClickListener { action() } })
        }

        /**
         * Removing the LOGIN key is enough for AppUtils.isLoggedIn to return false. apply writes
         * to disk in the background, but the in-memory preferences change at once.
         */
        private fun signOut(fragment: BottomSheetCommonFragment) {
            appPreferences(fragment.requireContext()).edit().remove(LOGIN).apply()
            fragment.dismiss()
        }

        // The chosen language becomes the app's locale
        fun languageContent(fragment: BottomSheetCommonFragment) {
            // Adds one button per entry and no message, so child 1 is the second language in
            // R.array.languages; the profile test expects "es" from it.
            for (language in fragment.resources.getStringArray(R.array.languages)) {
                val locale = Locale(language)
                fragment.content.addView(Button(fragment.context).apply {
                    // Each language is labelled in its own language, so a label does not depend on
                    // the locale currently in use.
                    text = locale.getDisplayName(locale)
                    setOnClickListener {
                        // Changes Locale.getDefault for the whole process as well as the
                        // application's resource configuration.
                        Locale.setDefault(locale)
                        val resources = fragment.requireContext().applicationContext.resources
                        resources.updateConfiguration(Configuration(resources.configuration).apply { setLocale(locale) }, resources.displayMetrics)
                        fragment.dismiss()
                    }
                })
            }
        }

        /**
         * The account is deleted from a coroutine tied to the fragment's lifecycle, so closing the
         * sheet early cancels the request. The app signs out only when the server accepts the
         * deletion; a failure leaves the login stored and shows the server's message, which may be
         * null.
         */
        fun deleteContent(fragment: BottomSheetCommonFragment) = confirm(fragment, R.string.delete_message) {
            fragment.lifecycleScope.launch {
                val api = RemoteDataSource().buildApi(API::class.java, fragment.requireContext())
                val result = LoginRepository(api).deleteCustomer()
                if (result is Resource.Failure) fragment.toast(result.errorBody?.message) else signOut(fragment)
            }
        }

        fun logoutContent(fragment: BottomSheetCommonFragment) = confirm(fragment, R.string.logout_message) { signOut(fragment) }

        /**
         * finishAffinity finishes this activity and every activity below it in the task that
         * shares its affinity, so the user leaves the app rather than going back one screen.
         */
        fun exitContent(fragment: BottomSheetCommonFragment) =
            confirm(fragment, R.string.exit_message) { fragment.requireActivity().finishAffinity() }

        fun settingsContent(fragment: BottomSheetCommonFragment) = confirm(fragment, R.string.settings_message) {
            // A "package:" URI with this app's package name makes the system open the details
            // screen of this app rather than a general list.
            val packageUri = Uri.fromParts("package", fragment.requireContext().packageName, null)
            fragment.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri))
            fragment.dismiss()
        }
    }
}

/**
 * The page list itself is set up by the handler, with code 4.
 */
class CustomPageListFragment : AppFragment<CustomPageViewModel, FragmentCustomPageListBinding, CustomPageRepository>(CustomPageViewModel::class.java, FragmentCustomPageListBinding::inflate) {
    override fun getRepository() = CustomPageRepository(api())

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        ComposeActionHandler(this, 4)(null, null)
    }
}

class PostComposeFragment : AppFragment<PostComposeViewModel, FragmentPostComposeListBinding, PostListRepository>(PostComposeViewModel::class.java, FragmentPostComposeListBinding::inflate, 2), ItemClickHandler {
    override fun getRepository() = PostListRepository(api())

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A failure only shows a toast and returns, so the list keeps whatever it showed before.
        // The cast below relies on Resource having just the Success and Failure cases, as the
        // exhaustive when in CustomPageViewModel also does.
        viewModel.data.observe(viewLifecycleOwner) {
            if (it is Resource.Failure) return@observe toast(it.errorBody?.message)
            // Bookmarks are re-read from ApiData on every successful answer, so the list shows the
            // bookmarks stored at that moment rather than those seen when the view model was
            // created.
            viewModel.bookmarks = ApiData.getInstance().getBookmarkData(requireContext())
            val posts = (it as Resource.Success).value.map { post -> AMSPostListComposeView.Item(post.id, post.title) }
            // Two handlers go with the list, one with code 1 and one with code 9.
            binding.postView.setPostList(posts, viewModel.bookmarks, ComposeActionHandler(this, 1), ComposeActionHandler(this, 9))
        }
        // A request is sent every time the view is created. The observer is already registered, so
        // the answer is delivered to this view.
        viewModel.load()
    }

    /**
     * Opens the details screen with the post id passed as the "id" argument.
     */
    override fun onItemClick(position: Int, id: String) = showFragment(DetailsFragment().withArguments("id" to id))

    fun onBookmarkClicked(id: String, isAdd: Boolean, source: BookmarkSource) {
        // Logged at error level through Sentry's Logcat adapter, so each bookmark change shows up
        // in error reports with the screen it came from.
        SentryLogcatAdapter.e("BookMarkReSync", "$source: sending bookmark $id (add: $isAdd)")
        // id.toLong throws NumberFormatException if the id is not numeric, before any request is
        // sent.
        viewModel.sendBookmark(id.toLong(), isAdd)
    }
}

class NewReviewFragment : AppFragment<ReviewsViewModel, FragmentNewReviewBinding, ReviewsRepository>(ReviewsViewModel::class.java, FragmentNewReviewBinding::inflate) {
    override fun getRepository() = ReviewsRepository(api())

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        ComposeActionHandler(this, 7)(null, null)
    }

    /**
     * Needs the view to exist, because it uses binding and viewLifecycleOwner. The rating is cut
     * down to a whole number, so 4.5 stars is sent as 4.
     */
    fun onViewCreatedContent() {
        binding.btnSubmit.setOnClickListener {
            viewModel.postReview(binding.ratingBar.rating.toInt(), binding.etReview.text.toString())
        }
        // On success the review text is cleared, but the rating bar keeps its value; on failure
        // the text stays, so the user can send it again.
        viewModel.posted.observe(viewLifecycleOwner) {
            if (it is Resource.Failure) return@observe toast(it.errorBody?.message)
            toast(getString(R.string.review_posted))
            binding.etReview.text.clear()
        }
    }
}

class PaymentMethodFragment : ListScreen<PaymentMethod, PaymentsViewModel, PaymentsRepository>(PaymentsViewModel::class.java, R.string.payment) {
    override fun getRepository() = PaymentsRepository(api())
    /**
     * Each payment method is listed by its title; the list test expects "Credit card" first.
     */
    override fun label(item: PaymentMethod) = item.title

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        ComposeActionHandler(this, 8)(null, null)
    }

    /**
     * Loading starts only when this is called, not in onViewCreated itself.
     */
    fun onViewCreatedContent() = loadList()
}

class ShippingMethodFragment : ListScreen<ShippingMethod, ShippingViewModel, ShippingRepository>(ShippingViewModel::class.java, R.string.shipping) {
    override fun getRepository() = ShippingRepository(api())
    /**
     * Each shipping method is listed by its title; the list test expects "Standard post" first.
     */
    override fun label(item: ShippingMethod) = item.title

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        ComposeActionHandler(this, 10)(null, null)
    }

    fun onViewCreatedContent() = loadList()
}
