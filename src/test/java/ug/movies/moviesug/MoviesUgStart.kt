/*
 * Smoke run that starts the App Startup provider, then MainActivity, and reports the WebView's
 * last loaded URL and each weekly_movie_update entry's state.
 */
package ug.movies.moviesug

import androidx.startup.InitializationProvider
import androidx.work.WorkManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Starts the app in Robolectric as Android would and prints what it did; asserts nothing. */
@RunWith(RobolectricTestRunner::class)
class MoviesUgStart {
    @Test
    fun start() {
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("WebView loaded: " + shadowOf(activity.window.decorView.findWebView()).lastLoadedUrl)
        // Prints one line per entry for the unique name, so an empty list prints nothing and
        // duplicates each get a line.
        WorkManager.getInstance(activity).getWorkInfosForUniqueWork("weekly_movie_update").get()
            .forEach { println("weekly_movie_update: ${it.state}") }
    }
}
