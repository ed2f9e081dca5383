package utils

import android.content.Context
import app.tramaeditorial.android.network.models.SettingsData
import java.util.Locale

// The signed-in customer's id is the stored login
const val LOGIN = "customer_id"

fun appPreferences(context: Context) = context.getSharedPreferences("app", Context.MODE_PRIVATE)

object AppUtils {
    // Class name of the resumed screen
    var currentFragmentName = ""

    fun isLoggedIn(context: Context) = appPreferences(context).contains(LOGIN)

    // The amount with the store's decimals and separators, the symbol on the store's side
    fun format(value: String, settingsData: SettingsData, symbol: String): String {
        val digits = String.format(Locale.US, "%.${settingsData.decimals}f", value.toDouble()).split('.')
        val whole = digits[0].reversed().chunked(3).joinToString(settingsData.thousand_separator).reversed()
        val amount = whole + digits.drop(1).joinToString("") { settingsData.decimal_separator + it }
        return if (settingsData.currency_position == "right") amount + symbol else symbol + amount
    }
}

object GuestSession {
    var guestMode = false
}
