/*
 * Kinds 0 to 2 store a chosen country code in a shared holder. Any other kind checks whether a
 * country item's code matches the stored one, so callbacks sharing one holder read what the others
 * wrote.
 */
package callbacks

import app.tramaeditorial.android.network.models.countries.CountryDataItem
import kotlin.jvm.internal.Ref

/**
 * Callback for country search selection.
 */
class CountrySearchCallback(val selectedHolder: Ref.ObjectRef<String>, val kind: Int) : Function1<Any?, Any?> {

    override fun invoke(p1: Any?): Any? {
        when (kind) {
            0 -> {
                val selectedCode = p1 as String
                // Selection kinds return Unit because the caller expects no result.
                selectedHolder.element = selectedCode
                return Unit
            }
            1 -> {
                val selectedCode = p1 as String
                selectedHolder.element = selectedCode
                return Unit
            }
            2 -> {
                val selectedCode = p1 as String
                selectedHolder.element = selectedCode
                return Unit
            }
            3 -> {
                // Returns a Boolean as Any?, true only when the item's code equals the stored
                // code; null equals null.
                val item = p1 as CountryDataItem
                return item.code == selectedHolder.element
            }
            else -> {
                val item = p1 as CountryDataItem
                return item.code == selectedHolder.element
            }
        }
    }
}
