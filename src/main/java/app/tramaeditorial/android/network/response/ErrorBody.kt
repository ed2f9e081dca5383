/*
 * Error payload carried by Resource.Failure; either field may be null, and screens toast the
 * message.
 */
package app.tramaeditorial.android.network.response

data class ErrorBody(val code: String?, val message: String?)
