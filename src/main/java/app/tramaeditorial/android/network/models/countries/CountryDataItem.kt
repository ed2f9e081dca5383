/*
 * A data holder for a country, carrying only its code.
 */
package app.tramaeditorial.android.network.models.countries

data class CountryDataItem(val code: String)
