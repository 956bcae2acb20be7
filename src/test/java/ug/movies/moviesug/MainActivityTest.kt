/*
 * Robolectric tests that launch MainActivity the way Android starts it and check its WebView
 * settings, full-screen video, back navigation, downloads and the weekly WorkManager reminder.
 * Each test goes through launch(), which creates the App Startup provider before the activity, and
 * then finds the WebView by walking the window's view tree with findWebView. The @After hook
 * clears the libraries' static singletons by reflection, so each test initialises them afresh. The
 * worker test instead runs NotificationWorker as a one-off request and polls its state while
 * draining the main looper.
 */
package ug.movies.moviesug

import android.app.DownloadManager
import android.app.NotificationManager
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * Depth-first search that returns this view if it is a WebView, otherwise the first WebView found
 * among a ViewGroup's children in index order, or null when the subtree has none.
 */
fun View.findWebView(): WebView? =
    this as? WebView ?: (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).findWebView() } }

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    // As Android starts the app: the manifest's InitializationProvider, then MainActivity.
    private fun launch(): MainActivity {
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        // setup() drives create, start, postCreate, resume and visible, so the view tree and
        // WebView exist before the tests inspect them.
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * Blocks on the future for the unique work name; callers use single(), so zero or duplicate
     * entries fail the test.
     */
    private fun weeklyWork() = WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfosForUniqueWork("weekly_movie_update").get()

    // Each test is a new process for Android; the libraries' singletons would outlive it here.
    @After
    fun endProcess() {
        // Nulling these static fields makes the next launch build new AppInitializer and
        // WorkManager instances bound to the current test's application. The names must match the
        // libraries' private fields, or getDeclaredField throws NoSuchFieldException.
        listOf(AppInitializer::class.java to "sInstance", WorkManagerImpl::class.java to "sDefaultInstance", WorkManagerImpl::class.java to "sDelegatedInstance")
            .forEach { (type, field) -> type.getDeclaredField(field).apply { isAccessible = true }.set(null, null) }
    }

    @Test
    fun launchLoadsTheSiteAndSchedulesTheWeeklyWork() {
        val activity = launch()
        // lastLoadedUrl is the last URL given to loadUrl on the shadow WebView.
        assertEquals("https://streamsite.example", shadowOf(activity.window.decorView.findWebView()).lastLoadedUrl)
        // ENQUEUED rather than RUNNING, since the one-hour initial delay checked in a later test
        // has not passed.
        assertEquals(WorkInfo.State.ENQUEUED, weeklyWork().single().state)
    }

    @Test
    fun webViewBrowsesEveryLinkItself() {
        val webView = launch().window.decorView.findWebView()!!
        with(webView.settings) {
            assertTrue(javaScriptEnabled && domStorageEnabled && useWideViewPort && loadWithOverviewMode)
            assertFalse(mediaPlaybackRequiresUserGesture)
            assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, mixedContentMode)
        }
        // false means the WebView handles the navigation itself, even for a link to another host.
        assertFalse(webView.webViewClient.shouldOverrideUrlLoading(webView, "https://other.example/film"))
    }

    @Test
    fun fullscreenVideoCoversTheWindowInLandscapeUntilHidden() {
        val activity = launch()
        val chromeClient = activity.window.decorView.findWebView()!!.webChromeClient!!
        val video = View(activity)
        var pageToldHidden = false
        // The lambda is the CustomViewCallback; the flag records whether the activity calls
        // onCustomViewHidden when the video is hidden.
        chromeClient.onShowCustomView(video) { pageToldHidden = true }
        // The video is attached straight to the decor view so it covers the whole window.
        assertEquals(activity.window.decorView, video.parent)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
        chromeClient.onHideCustomView()
        assertTrue(pageToldHidden)
        // Hiding must both detach the view and give back the unspecified orientation.
        assertNull(video.parent)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.requestedOrientation)
    }

    @Test
    fun backClosesVideoThenGoesBackInHistoryThenFinishes() {
        val activity = launch()
        val webView = activity.window.decorView.findWebView()!!
        val video = View(activity)
        // Two history entries give the WebView a page to go back to, so the second press calls
        // goBack instead of finishing.
        listOf("https://streamsite.example", "https://streamsite.example/film").forEach(shadowOf(webView)::pushEntryToHistory)
        webView.webChromeClient!!.onShowCustomView(video, null)
        // The first press only closes the video, which is why goBack is still at 0.
        activity.onBackPressedDispatcher.onBackPressed()
        assertNull(video.parent)
        assertEquals(0, shadowOf(webView).goBackInvocations)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(activity.isFinishing)
        // After one goBack the shadow history has no earlier entry, so this third press falls
        // through to finishing the activity.
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun downloadGoesToDownloadManagerWithTheSession() {
        val activity = launch()
        val url = "https://streamsite.example/get?id=7"
        // A session cookie for the download URL, so the test can check that it is forwarded as a
        // request header.
        CookieManager.getInstance().setCookie(url, "session=abc")
        // Invokes the listener the activity registered, with a user agent, content disposition,
        // MIME type and a content length of 100.
        shadowOf(activity.window.decorView.findWebView()).downloadListener
            .onDownloadStart(url, "TestAgent", "attachment; filename=\"film.mp4\"", "video/mp4", 100)
        val downloads = shadowOf(activity.getSystemService(DownloadManager::class.java))
        assertEquals(1, downloads.requestCount)
        val request = shadowOf(downloads.getRequest(0))
        assertEquals(url, request.uri.toString())
        // The title is the filename taken from the Content-Disposition value.
        assertEquals("film.mp4", request.title)
        assertEquals("Downloading movie...", request.description)
        // Headers are compared in order: the cookie first, then the user agent the WebView passed
        // in.
        assertEquals(listOf("Cookie" to "session=abc", "User-Agent" to "TestAgent"), request.requestHeaders.map { it.first to it.second })
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, request.notificationVisibility)
        val downloadsFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        // The file is saved in the public Downloads folder under that same name.
        assertEquals(Uri.fromFile(File(downloadsFolder, "film.mp4")), request.destination)
        assertEquals("Download started...", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun weeklyWorkIsKeptAcrossLaunches() {
        launch()
        val first = weeklyWork().single()
        launch()
        val work = weeklyWork().single()
        // A second launch must keep the existing unique work, so its id stays the same.
        assertEquals(first.id, work.id)
        // WorkManager tags each request with its worker's class name, which identifies the worker
        // behind this unique work.
        assertTrue(NotificationWorker::class.java.name in work.tags)
        // Seven days is 604,800,000 ms and one hour is 3,600,000 ms.
        assertEquals(TimeUnit.DAYS.toMillis(7), work.periodicityInfo!!.repeatIntervalMillis)
        assertEquals(TimeUnit.HOURS.toMillis(1), work.initialDelayMillis)
    }

    @Test
    fun reminderWorkerPostsTheWeeklyNotification() {
        // Only the provider is started, not the activity, so the worker runs on its own.
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        val context = RuntimeEnvironment.getApplication()
        val request = OneTimeWorkRequest.from(NotificationWorker::class.java)
        val workManager = WorkManager.getInstance(context)
        workManager.enqueue(request)
        // Polls up to 500 times with 10 ms sleeps, about five seconds, idling the main looper each
        // round so posted tasks run, and stops once the work reaches a finished state.
        for (i in 1..500) {
            if (workManager.getWorkInfoById(request.id).get()!!.state.isFinished) break
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertEquals(WorkInfo.State.SUCCEEDED, workManager.getWorkInfoById(request.id).get()!!.state)
        val manager = context.getSystemService(NotificationManager::class.java)!!
        // The worker must create the channel before it posts to it.
        assertNotNull(manager.getNotificationChannel("movie_updates"))
        // The worker posts under notification id 1.
        val notification = shadowOf(manager).getNotification(1)
        assertEquals("movie_updates", notification.channelId)
        assertEquals("New Movies on Streamsite.example! 🎬", shadowOf(notification).contentTitle)
        assertEquals("Check out the latest releases for this week.", shadowOf(notification).contentText)
        assertEquals(R.mipmap.ic_launcher, notification.smallIcon.resId)
    }
}
