/*
 * Robolectric tests of app-wide pieces, run against StubServer through ServerTest: the Room
 * database migration, safeApiCall's error mapping, CountrySearchCallback,
 * RepositoryViewModelFactory, the launch path and amount formatting. Some tests reset or change
 * shared singletons first, AppDatabase.instance and StubServer.data, so they do not depend on
 * earlier state.
 */
import android.app.Application
import android.database.sqlite.SQLiteDatabase
import android.view.View
import androidx.lifecycle.ViewModel
import app.tramaeditorial.android.R
import app.tramaeditorial.android.base.AppDatabase
import app.tramaeditorial.android.network.*
import app.tramaeditorial.android.network.models.SettingsData
import app.tramaeditorial.android.network.models.countries.CountryDataItem
import app.tramaeditorial.android.network.response.ErrorBody
import app.tramaeditorial.android.ui.activities.*
import base.RepositoryViewModelFactory
import base.safeApiCall
import callbacks.CountrySearchCallback
import com.appmysite.baselibrary.utils.NetworkViewModel
import com.google.gson.JsonPrimitive
import java.io.File
import java.net.SocketTimeoutException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.runBlocking
import okhttp3.ResponseBody
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import retrofit2.HttpException
import retrofit2.Response
import server.StubServer
import utils.*

@RunWith(RobolectricTestRunner::class)
class AppTest : ServerTest() {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Test
    fun databaseIsMigratedOnceAndShared() {
        // Writes a version-1 database whose CartItem table has no quantity column and holds one
        // row.
        SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("local-database").apply { parentFile!!.mkdirs() }, null).apply {
            execSQL("CREATE TABLE CartItem (id INTEGER NOT NULL, PRIMARY KEY(id))")
            execSQL("INSERT INTO CartItem VALUES (42)")
            version = 1
            close()
        }
        // Clears the cached instance so the provider has to open the old file and migrate it.
        AppDatabase.instance = null
        val database = AppDatabase.provider.getDatabase(app)
        database.openHelper.readableDatabase.query("SELECT id, quantity FROM CartItem").use {
            assertTrue(it.moveToFirst())
            // After migration the existing row keeps id 42 and has quantity 1.
            assertEquals(42L to 1, it.getLong(0) to it.getInt(1))
        }
        // A second request returns the same instance, so the migration runs once.
        assertSame(database, AppDatabase.provider.getDatabase(app))
    }

    @Test
    fun safeApiCallMapsEveryOutcome() = runBlocking {
        // A 404 HTTP error whose body is the given text.
        fun httpError(body: String) = HttpException(Response.error<Any>(404, ResponseBody.create(null, body)))
        // The cases in order: a value becomes Success; JSON error text becomes Failure with the
        // status and the parsed code and message; non-JSON text loses the status too. A timeout is
        // the only case that sets the first flag, and any other exception gives the same Failure
        // as unreadable text.
        assertEquals(Resource.Success(3), safeApiCall { 3 })
        assertEquals(Resource.Failure(false, 404, ErrorBody("gone", "No such page")),
            safeApiCall { throw httpError("""{"code":"gone","message":"No such page"}""") })
        assertEquals(Resource.Failure(false, null, null), safeApiCall { throw httpError("<html>") })
        assertEquals(Resource.Failure(true, null, null), safeApiCall { throw SocketTimeoutException() })
        assertEquals(Resource.Failure(false, null, null), safeApiCall { throw IllegalStateException() })
    }

    @Test
    fun countrySearchStoresThenMatchesTheCode() {
        val selected = Ref.ObjectRef<String>()
        // Kinds 0 to 2 store the string they get in the shared reference.
        for (kind in 0..2) {
            CountrySearchCallback(selected, kind)("ES$kind")
            assertEquals("ES$kind", selected.element)
        }
        // Kinds 3 and 9 compare an item's code with the stored value, which is "ES2" after the
        // loop above.
        for (kind in listOf(3, 9)) {
            assertEquals(true, CountrySearchCallback(selected, kind)(CountryDataItem("ES2")))
            assertEquals(false, CountrySearchCallback(selected, kind)(CountryDataItem("PT")))
        }
    }

    @Test
    fun factoryBuildsEachViewModelFromItsRepository() {
        val api = RemoteDataSource().buildApi(API::class.java, app)
        // Reads the compiled classes, so adding or removing a view model requires changing the
        // expected count of 32.
        val names = File("target/classes/viewmodel").list()!!.filter { it.endsWith("ViewModel.class") && it != "LoadViewModel.class" }
        assertEquals(32, names.size)
        for (name in names) {
            val modelClass = Class.forName("viewmodel." + name.removeSuffix(".class")).asSubclass(ViewModel::class.java)
            // Builds the repository from the type of the view model's first constructor parameter,
            // using its first constructor with no arguments or with the API.
            val repository = modelClass.constructors[0].parameterTypes[0].constructors[0].run {
                if (parameterCount == 0) newInstance() else newInstance(api)
            }
            assertSame(modelClass, RepositoryViewModelFactory(repository as repository.Repository, app).create(modelClass).javaClass)
        }
        assertThrows(IllegalArgumentException::class.java) {
            // NetworkViewModel is not one of the app's view models, so the factory rejects it.
            RepositoryViewModelFactory(repository.HomeRepository(), app).create(NetworkViewModel::class.java)
        }
    }

    @Test
    fun startOpensHomeForGuestsAndSignInOtherwise() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // With the default server data, the splash goes straight to HomeActivity in guest mode.
        val home = waitFor { shadowOf(main).nextStartedActivity }
        assertEquals(View.GONE, main.findViewById<View>(R.id.downloadView).visibility)
        assertEquals(HomeActivity::class.java.name, home.component!!.className)
        assertTrue(GuestSession.guestMode)

        // Setting guest browsing to 0 makes the next start stop at AuthActivity.
        StubServer.data.getAsJsonObject("app-data").getAsJsonObject("theme").getAsJsonObject("app_settings")
            .getAsJsonObject("general_settings").add("guest_browsing_allowed_bool", JsonPrimitive(0))
        val auth = startApp() as AuthActivity
        auth.findViewById<View>(R.id.btnSignIn).performClick()
        waitFor { shadowOf(auth).nextStartedActivity }
        // After signing in, the next start opens HomeActivity with guest mode off.
        assertTrue(startApp() is HomeActivity)
        assertFalse(GuestSession.guestMode)
    }

    @Test
    fun amountsFollowTheStoreFormat() {
        // With one decimal, 1234567.89 rounds to 1234567.9; the integer part is grouped in threes
        // as 1,234,567 and the symbol goes on the left.
        assertEquals("$1,234,567.9", AppUtils.format("1234567.89", SettingsData(1, ".", ",", "left"), "$"))
    }
}
