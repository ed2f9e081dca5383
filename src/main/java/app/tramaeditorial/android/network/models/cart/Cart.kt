/*
 * Cart payloads; CartFragment appends coupons to the mutable list.
 */
package app.tramaeditorial.android.network.models.cart

data class CouponModelElement(val code: String, val amount: String?)

data class CartData(val subtotal: String, val coupons: ArrayList<CouponModelElement>)
