/*
 * Plain data classes filled by Gson, with property names matching the snake-case JSON keys. The
 * nullable ones may be missing, and Page converts to its title wherever it is turned into a
 * string.
 */
package app.tramaeditorial.android.network.models

data class DefaultData(val theme: Theme?, val currency_symbol: String)

data class Theme(val app_settings: AppSettings?)

data class AppSettings(val general_settings: GeneralSettings?)

/**
 * An Int rather than a Boolean: SplashFragment lets guests browse when it is null or 1.
 */
data class GeneralSettings(val guest_browsing_allowed_bool: Int?)

data class SettingsData(
    val decimals: Int,
    val decimal_separator: String,
    val thousand_separator: String,
    val currency_position: String
)

data class Customer(val id: Long, val name: String)

data class Page(val id: Long, val title: String) {
    override fun toString() = title
}

data class Post(val id: Long, val title: String, val content: String)

data class Order(val id: Long, val status: String, val total: String)

data class PaymentMethod(val id: String, val title: String)

data class ShippingMethod(val id: String, val title: String)

data class Review(val rating: Int, val review: String)

data class Bookmark(val id: Long)
