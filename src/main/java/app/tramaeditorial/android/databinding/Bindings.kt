// View bindings in the form the build tools generate: one class per layout, one field per view id
package app.tramaeditorial.android.databinding

import android.view.*
import android.widget.*
import androidx.viewbinding.ViewBinding
import app.tramaeditorial.android.R
import com.appmysite.baselibrary.chat.AMSChatView
import com.appmysite.baselibrary.custompage.AMSPageListComposeView
import com.appmysite.baselibrary.custompost.AMSPostListComposeView

/**
 * Inflates with attachToRoot false so the parent only supplies layout params, then adds the view
 * by hand when attachToParent is true. The result is always the inflated layout root, which the
 * binding needs, never the parent. Passing attachToParent true with a null parent makes the !!
 * throw NullPointerException.
 */
private fun inflateLayout(inflater: LayoutInflater, layout: Int, parent: ViewGroup?, attachToParent: Boolean): View =
    inflater.inflate(layout, parent, false).also { if (attachToParent) parent!!.addView(it) }

/**
 * Holds only the root view, because the splash layout exposes no views that code reads.
 */
class FragmentSplashBinding(private val rootView: View) : ViewBinding {
    override fun getRoot() = rootView

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            FragmentSplashBinding(inflateLayout(inflater, R.layout.fragment_splash, parent, attachToParent))
    }
}

class FragmentLoginBinding(private val rootView: View) : ViewBinding {
    /**
     * Each field is looked up once, when the binding is built, so a layout that lacks the id fails
     * right here on the non-null assignment, and a view of another class fails with
     * ClassCastException.
     */
    val btnSignIn: Button = rootView.findViewById(R.id.btnSignIn)
    override fun getRoot() = rootView

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            FragmentLoginBinding(inflateLayout(inflater, R.layout.fragment_login, parent, attachToParent))
    }
}

/**
 * Shared by every ListScreen: the title, a progress bar toggled around loading, and the list that
 * gets an adapter of row labels.
 */
class FragmentListBinding(private val rootView: View) : ViewBinding {
    val tvTitle: TextView = rootView.findViewById(R.id.tvTitle)
    val progressBar: ProgressBar = rootView.findViewById(R.id.progressBar)
    val listView: ListView = rootView.findViewById(R.id.listView)
    override fun getRoot() = rootView

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            FragmentListBinding(inflateLayout(inflater, R.layout.fragment_list, parent, attachToParent))
    }
}

/**
 * Read by DetailsFragment, which fills both texts from the loaded post and switches the button
 * text between save and saved.
 */
class FragmentDetailsBinding(private val rootView: View) : ViewBinding {
    val tvTitle: TextView = rootView.findViewById(R.id.tvTitle)
    val tvContent: TextView = rootView.findViewById(R.id.tvContent)
    val btnBookmark: Button = rootView.findViewById(R.id.btnBookmark)
    override fun getRoot() = rootView

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            FragmentDetailsBinding(inflateLayout(inflater, R.layout.fragment_details, parent, attachToParent))
    }
}

/**
 * Wraps a single library compose view for the post list, looked up by id like any other view.
 */
class FragmentPostComposeListBinding(private val rootView: View) : ViewBinding {
    val postView: AMSPostListComposeView = rootView.findViewById(R.id.postView)
    override fun getRoot() = rootView

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            FragmentPostComposeListBinding(inflateLayout(inflater, R.layout.fragment_post_compose_list, parent, attachToParent))
    }
}

/**
 * Wraps a single library compose view for the custom page list.
 */
class FragmentCustomPageListBinding(private val rootView: View) : ViewBinding {
    val amsPageListView: AMSPageListComposeView = rootView.findViewById(R.id.amsPageListView)
    override fun getRoot() = rootView

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            FragmentCustomPageListBinding(inflateLayout(inflater, R.layout.fragment_custom_page_list, parent, attachToParent))
    }
}

/**
 * ChatFragment reads chatView through this binding only while its view exists.
 */
class FragmentChatBinding(private val rootView: View) : ViewBinding {
    val chatView: AMSChatView = rootView.findViewById(R.id.chatView)
    override fun getRoot() = rootView

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            FragmentChatBinding(inflateLayout(inflater, R.layout.fragment_chat, parent, attachToParent))
    }
}

/**
 * Rating, review text and submit button for writing a review.
 */
class FragmentNewReviewBinding(private val rootView: View) : ViewBinding {
    val ratingBar: RatingBar = rootView.findViewById(R.id.ratingBar)
    val etReview: EditText = rootView.findViewById(R.id.etReview)
    val btnSubmit: Button = rootView.findViewById(R.id.btnSubmit)
    override fun getRoot() = rootView

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            FragmentNewReviewBinding(inflateLayout(inflater, R.layout.fragment_new_review, parent, attachToParent))
    }
}

/**
 * Used by CartFragment: rvAppliedCoupons is a ListView given an ArrayAdapter, and cvApplyCoupon is
 * a LinearLayout used as a clickable area and hidden once any coupon is applied.
 */
class FragmentCartBinding(private val rootView: View) : ViewBinding {
    val tvSubtotal: TextView = rootView.findViewById(R.id.tvSubtotal)
    val tvCouponDiscountAmount: TextView = rootView.findViewById(R.id.tvCouponDiscountAmount)
    val ivCouponDiscount: ImageView = rootView.findViewById(R.id.ivCouponDiscount)
    val rvAppliedCoupons: ListView = rootView.findViewById(R.id.rvAppliedCoupons)
    val cvApplyCoupon: LinearLayout = rootView.findViewById(R.id.cvApplyCoupon)
    val etCouponCode: EditText = rootView.findViewById(R.id.etCouponCode)
    val btnApply: Button = rootView.findViewById(R.id.btnApply)
    val tvTotal: TextView = rootView.findViewById(R.id.tvTotal)
    override fun getRoot() = rootView

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            FragmentCartBinding(inflateLayout(inflater, R.layout.fragment_cart, parent, attachToParent))
    }
}
