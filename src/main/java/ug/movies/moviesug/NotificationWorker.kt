/*
 * A background job that posts one fixed reminder notification each time WorkManager runs it, on
 * the weekly schedule set up from the activity.
 */
package ug.movies.moviesug

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.work.Worker
import androidx.work.WorkerParameters

class NotificationWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    /**
     * Worker runs this on a background thread. Success is returned unconditionally, so WorkManager
     * never retries and the next run comes at the next period.
     */
    override fun doWork(): Result {
        showNotification()
        return Result.success()
    }

    private fun showNotification() {
        val manager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channelId = "movie_updates"

        // Ensure channel exists for Android 8.0+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(channelId, "Movie Updates", NotificationManager.IMPORTANCE_DEFAULT)
            manager.createNotificationChannel(channel)
        }

        val builder = NotificationCompat.Builder(applicationContext, channelId)
            .setContentTitle("New Movies on Streamsite.example! 🎬")
            .setContentText("Check out the latest releases for this week.")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setAutoCancel(true)

        // The fixed id 1 makes each week's notification replace the previous one instead of
        // stacking.
        manager.notify(1, builder.build())
    }
}
