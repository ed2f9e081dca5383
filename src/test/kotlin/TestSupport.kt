/*
 * Helpers shared by the Robolectric tests. They run the paused main looper, poll for results that
 * arrive from StubServer on other threads, follow the launcher activity to the activity it opens,
 * and draw an activity into a PNG. ServerTest starts the server before each test and stops it
 * after.
 */
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import app.tramaeditorial.android.ui.activities.MainActivity
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import server.StubServer
import org.robolectric.Shadows.shadowOf

/**
 * Runs every task already queued on the main looper without moving the clock forward.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

// Runs posted work until the block answers; server answers arrive on another thread
fun <T> waitFor(block: () -> T?): T {
    // Each of up to 400 rounds moves the looper clock 20 ms and sleeps 25 ms of real time, so a
    // wait gives up after at least 10 seconds.
    repeat(400) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        block()?.let { return it }
        Thread.sleep(25)
    }
    // Reached only if the block answers null in every round.
    throw AssertionError("timed out")
}

/**
 * false is turned into null, so waitFor keeps polling until the condition holds.
 */
fun waitUntil(condition: () -> Boolean) = waitFor { condition().takeIf { it } }

// Starts the launcher activity and follows the splash to the activity it opens
fun startApp(main: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()): Activity {
    // Takes the first activity the launcher starts and builds that class with the same intent, so
    // extras reach it.
    val next = waitFor { shadowOf(main).nextStartedActivity }
    @Suppress("UNCHECKED_CAST")
    return Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup().get()
}

fun screenshot(activity: Activity, name: String) {
    idle()
    val view = activity.window.decorView
    // The decor view must already have a size; the idle above runs pending layout work first.
    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    view.draw(Canvas(bitmap))
    // Creates target/screens if needed; a file with the same name is overwritten.
    val file = File("target/screens/$name.png").apply { parentFile!!.mkdirs() }
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    println(file.absolutePath)
}

/**
 * Each test gets a freshly started server and stops it afterwards, including when the test fails.
 */
open class ServerTest {
    @Before
    fun startServer() = StubServer.start()

    @After
    fun stopServer() = StubServer.stop()
}
