/*
 * Wraps a suspending network call and maps its outcome onto Resource. A return value becomes
 * Success, and an HTTP error becomes Failure with the status code and the parsed error body. A
 * socket timeout becomes Failure with true as its first argument, and every other throwable
 * becomes Failure(false, null, null) after being logged to Sentry.
 */
package base

import android.util.Log
import app.tramaeditorial.android.network.Resource
import app.tramaeditorial.android.network.response.ErrorBody
import com.google.gson.Gson
import io.sentry.android.core.SentryLogcatAdapter
import java.net.SocketTimeoutException
import kotlin.coroutines.cancellation.CancellationException
import retrofit2.HttpException

/**
 * Turns any exception from the call into a Resource.Failure, so callers always get a Resource back
 * and never need their own try/catch. Cancellation is rethrown so a cancelled coroutine stops.
 */
suspend fun <T : Any> safeApiCall(call: suspend () -> T): Resource<T> {
    return try {
        Resource.Success(call.invoke())
    } catch (cancellation: CancellationException) {
        throw cancellation
    } catch (throwable: Throwable) {
        throwable.printStackTrace()
        Log.d("Some tag", Log.getStackTraceString(throwable.cause))

        when (throwable) {
            is HttpException -> {
                try {
                    // Gson parses the error body into ErrorBody. A missing body makes the !!
                    // throw, and unparsable JSON also throws; either one falls to the catch below
                    // and yields a Failure with no code and no body.
                    Resource.Failure(
                        false,
                        throwable.code(),
                        Gson().fromJson(
                            throwable.response()?.errorBody()!!.charStream(),
                            ErrorBody::class.java
                        )
                    )
                } catch (e: Exception) {
                    SentryLogcatAdapter.e("----->", throwable.toString())
                    Resource.Failure(false, null, null)
                }
            }
            is SocketTimeoutException -> {
                // A timeout is the only case that passes true as the first Failure argument.
                Resource.Failure(true, null, null)
            }
            else -> {
                SentryLogcatAdapter.e("BaseRepository------>", throwable.toString())
                Resource.Failure(false, null, null)
            }
        }
    }
}
