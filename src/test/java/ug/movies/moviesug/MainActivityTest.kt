package ug.movies.moviesug

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

fun View.findWebView(): WebView? =
    this as? WebView ?: (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).findWebView() } }

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup()

    private fun weeklyWork() = WorkManager.getInstance(launch().get()).getWorkInfosForUniqueWork("weekly_movie_update").get()

    // Each test is a new process for Android; the libraries' singletons would outlive it here.
    @After
    fun endProcess() {
        listOf(AppInitializer::class.java to "sInstance", WorkManagerImpl::class.java to "sDefaultInstance", WorkManagerImpl::class.java to "sDelegatedInstance")
            .forEach { (type, field) -> type.getDeclaredField(field).apply { isAccessible = true }.set(null, null) }
    }

    @Test
    fun launchLoadsTheSiteAndSchedulesTheWeeklyWork() {
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        val activity = launch().get()
        assertEquals("https://streamsite.example", shadowOf(activity.window.decorView.findWebView()).lastLoadedUrl)
        assertEquals(WorkInfo.State.ENQUEUED, WorkManager.getInstance(activity).getWorkInfosForUniqueWork("weekly_movie_update").get().single().state)
    }
}
