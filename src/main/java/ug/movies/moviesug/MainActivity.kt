/*
 * Hosts one full-screen WebView showing a streaming site inside a Compose scaffold. On every
 * launch it also schedules a weekly reminder worker and, on API 33+, asks for notification
 * permission. MovieWebView keeps the WebView and any fullscreen video view in remembered state.
 * The chrome client writes the video view when the page enters fullscreen, and the back handler
 * reads both states to choose between leaving fullscreen, going back in history or finishing. Page
 * downloads are handed to the system DownloadManager with the page's cookies and user agent.
 */
package ug.movies.moviesug

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.DownloadManager
import android.app.DownloadManager.Request
import android.content.Context
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.app.ActivityCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit
import ug.movies.moviesug.ui.theme.MoviesUgTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash screen library requires this call before super.onCreate, which is where the
        // splash theme gets applied.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // This runs on every creation of the activity, including recreation after rotation; the
        // KEEP policy turns repeat calls into no-ops once the work exists.
        scheduleWeeklyNotification(this)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // POST_NOTIFICATIONS is a runtime permission from API 33, and without it the worker's
            // notifications are not shown. The value 101 is only the request code passed back to
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 101)
        }

        setContent {
            MoviesUgTheme {
                Scaffold(modifier = Modifier.fillMaxSize()) { innerPadding ->
                    MovieWebView(
                        url = "https://streamsite.example",
                        modifier = Modifier.padding(innerPadding)
                    )
                }
            }
        }
    }
}
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun MovieWebView(url: String, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Precondition: the composable must be hosted with an Activity as its context, or this cast
    // throws ClassCastException. The activity is needed for finish, for orientation changes and
    // for the decor view.
    val activity = context as Activity

    // State
    val webViewState = remember { mutableStateOf<WebView?>(null) }
    // This is non-null while the page shows a fullscreen view, which tells the back handler to
    // exit fullscreen first.
    val customViewState = remember { mutableStateOf<View?>(null) }

    // Back key: leave fullscreen video, go back in history, or close the activity
    val onBack: () -> Unit = remember(activity) {
        {
            // The lambda is remembered once per activity but reads .value when it is invoked, so
            // it sees the current WebView and fullscreen state.
            when {
                customViewState.value != null -> {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // Delegating to the chrome client reuses its teardown: it removes the
                        // video view, notifies the page and restores orientation.
                        webViewState.value?.webChromeClient?.onHideCustomView()
                    }
                }
                // Comparing with true also covers the case where no WebView has been created yet.
                webViewState.value?.canGoBack() == true -> {
                    webViewState.value?.goBack()
                }
                else -> {
                    activity.finish()
                }
            }
        }
    }

    // While this composable is in composition, system back goes to onBack instead of the default
    // handling.
    BackHandler(onBack = onBack)

    // factory runs once, so the clients, settings and initial load are set up once; update runs on
    // recomposition.
    AndroidView(
        modifier = modifier.fillMaxSize(),
        factory = { ctx ->
            WebView(ctx).apply {
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

                webViewClient = object : WebViewClient() {
                    // Returning false keeps every link loading inside this WebView instead of
                    // handing it to another app.
                    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                        return false
                    }
                }


                webChromeClient = object : WebChromeClient() {
                    private var customViewCallback: CustomViewCallback? = null

                    override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
                        // The view is stored so onHideCustomView and the back handler can find and
                        // remove it later; the callback tells the page when fullscreen ends.
                        customViewState.value = view
                        // The callback is kept for onHideCustomView, which must call
                        // onCustomViewHidden so the page leaves its fullscreen state.
                        customViewCallback = callback

                        // Force Landscape for video
                        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE

                        // Show the video view over the whole window
                        (activity.window.decorView as FrameLayout).apply {
                            // The decor view is the window's root FrameLayout, so a child added
                            // here is drawn over the Compose content.
                            addView(view, FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT
                            ))
                        }
                    }

                    override fun onHideCustomView() {
                        (activity.window.decorView as FrameLayout).apply {
                            removeView(customViewState.value)
                        }
                        customViewState.value = null
                        // Order matters here: the view is removed and the state cleared before the
                        // page is told fullscreen ended. The callback is then dropped, so a second
                        // hide call does nothing to the page.
                        customViewCallback?.onCustomViewHidden()
                        customViewCallback = null
                        // UNSPECIFIED hands the orientation choice back to the system default.
                        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                    }
                }

                setDownloadListener { downloadUrl, userAgent, contentDisposition, mimetype, _ ->
                    val request = Request(Uri.parse(downloadUrl))

                    // Pass the session cookies and user agent along with the download
                    val currentCookies = CookieManager.getInstance().getCookie(downloadUrl)
                    // DownloadManager fetches the file outside the WebView's cookie store, so
                    // links tied to a session need these headers to succeed.
                    request.addRequestHeader("Cookie", currentCookies)
                    request.addRequestHeader("User-Agent", userAgent)

                    // Derive the file name from the URL, content disposition and MIME type
                    val fileName = URLUtil.guessFileName(downloadUrl, contentDisposition, mimetype)

                    request.setTitle(fileName)
                    request.setDescription("Downloading movie...")
                    // The notification shows progress while the download runs and stays after
                    // completion so the user can open the file.
                    request.setNotificationVisibility(Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)

                    // Save to the public Downloads folder
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)

                    val dm = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                    // enqueue returns at once and the transfer continues in the system service
                    // even if this activity closes; the returned id is not kept.
                    dm.enqueue(request)
                    Toast.makeText(context, "Download started...", Toast.LENGTH_SHORT).show()
                }

                // Script and DOM storage are needed by the site's pages. The two viewport flags
                // make the page honour its viewport meta tag and start zoomed out to fit. Video
                // may autoplay without a tap, and compatibility mode lets an HTTPS page load some
                // HTTP resources.
                settings.apply {
                    javaScriptEnabled = true
                    domStorageEnabled = true
                    loadWithOverviewMode = true
                    useWideViewPort = true
                    mediaPlaybackRequiresUserGesture = false
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) safeBrowsingEnabled = true
                    mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
                }

                // The WebView is published here so the back handler can reach it; update stores
                // the same instance again on recomposition.
                webViewState.value = this
                loadUrl(url)
            }
        },
        update = { webViewState.value = it }
    )
}


// Schedules the periodic notification worker
fun scheduleWeeklyNotification(context: Context) {
    // Set a 7-day period (Every week)
    val weeklyRequest = PeriodicWorkRequestBuilder<NotificationWorker>(7, TimeUnit.DAYS)
        .setInitialDelay(1, TimeUnit.HOURS) // First run 1 hour after scheduling
        .build()

    // Create a unique identity so we don't create duplicate workers if the app opens twice
    WorkManager.getInstance(context).enqueueUniquePeriodicWork(
        "weekly_movie_update", // Unique name
        ExistingPeriodicWorkPolicy.KEEP, // Keep the existing schedule if already set
        weeklyRequest
    )
}
