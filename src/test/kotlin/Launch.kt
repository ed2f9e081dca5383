/*
 * Runs the app once from MainActivity and saves a PNG of each step to target/screens: the splash,
 * the activity it opens and, when that is HomeActivity, every navigation entry in turn. It is not
 * a ServerTest, so it starts and stops StubServer itself.
 */
import android.widget.LinearLayout
import app.tramaeditorial.android.R
import app.tramaeditorial.android.ui.activities.HomeActivity
import app.tramaeditorial.android.ui.activities.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import server.StubServer

// Starts the app in its host with the server stand-in: mvn -B test -Dtest=Launch
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
class Launch {
    @Test
    fun start() {
        // Stopped in the finally block, so a failed step does not leave the server running for
        // later tests.
        StubServer.start()
        try {
            val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            screenshot(main, "0-splash")
            val activity = startApp(main)
            // Gives the first screen's server answers time to arrive before it is captured.
            Thread.sleep(500)
            screenshot(activity, "1-" + activity.javaClass.simpleName)
            // Only HomeActivity has the navigation row to walk through.
            if (activity !is HomeActivity) return
            val navigation = activity.findViewById<LinearLayout>(R.id.navItems)
            for (index in 0 until navigation.childCount) {
                navigation.getChildAt(index).performClick()
                // About half a second of main-looper work and real waiting after each click, so
                // the new screen's data is drawn before the capture.
                repeat(20) { idle(); Thread.sleep(25) }
                // Numbering starts at 2 because 0 and 1 are the splash and the first activity.
                screenshot(activity, "${index + 2}-screen")
            }
        } finally {
            StubServer.stop()
        }
    }
}
