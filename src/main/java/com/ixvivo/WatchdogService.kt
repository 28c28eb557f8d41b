/*
 * Runs as a foreground service that checks every five seconds whether the app's process is the
 * foreground one, and relaunches the app's launch activity if it is not. The check is skipped
 * while a stored pause deadline lies in the future. onCreate posts the first check, and
 * onStartCommand cancels any pending check and posts a new one. The runnable and onDestroy use the
 * same handler, so only one chain of delayed checks is pending at a time.
 */
package com.ixvivo

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper

import androidx.core.app.NotificationCompat

class WatchdogService : Service() {

    /**
     * Handler on the main looper, so every check and every relaunch runs on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val channelId = "WatchdogServiceChannel"

    // How often to enforce foreground (ms)
    private val enforceIntervalMs = 5000L   // every 5 seconds

    /**
     * Each run checks once and then schedules the next run. No relaunch happens while the watchdog
     * is paused or while the app already holds the foreground.
     */
    private val enforceForegroundRunnable = object : Runnable {
        override fun run() {
            // The re-post in finally runs even when the check throws.
            try {
                if (!isWatchdogPaused() && !isAppInForeground()) {
                    bringAppToForeground()
                }
            } finally {
                // Re-post for the next check
                handler.postDelayed(this, enforceIntervalMs)
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        startAsForeground()
        handler.postDelayed(enforceForegroundRunnable, enforceIntervalMs)
    }

    /**
     * Removing the pending check first stops repeated start commands from stacking extra chains of
     * checks.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // (Re)arm the loop in case it stopped
        handler.removeCallbacks(enforceForegroundRunnable)
        handler.postDelayed(enforceForegroundRunnable, enforceIntervalMs)

        // START_STICKY asks the system to recreate the service after it is killed, and onCreate
        // then starts the loop again.
        return START_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()
        // Ends the loop; without this, the runnable would keep posting itself for a destroyed
        // service.
        handler.removeCallbacks(enforceForegroundRunnable)
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun startAsForeground() {
        // Notification channels exist only from Android 8 (O); on older versions the builder's
        // channel id has no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val serviceChannel = NotificationChannel(
                channelId,
                "Watchdog Service Channel",
                NotificationManager.IMPORTANCE_MIN
            )
            notificationManager.createNotificationChannel(serviceChannel)
        }

        val notification: Notification = NotificationCompat.Builder(this, channelId)
            .setContentTitle("Watchdog Running")
            .setContentText("Keeping app in foreground")
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .build()

        // Notification id 2; startForeground needs a non-zero id.
        startForeground(2, notification)
    }

    private fun isAppInForeground(): Boolean {
        val am = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // A null or empty process list counts as not foreground, which triggers a relaunch unless
        // the watchdog is paused.
        val tasks = am.runningAppProcesses ?: return false
        if (tasks.isEmpty()) return false
        return tasks.any {
            it.processName == packageName &&
                    it.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
        }
    }

    private fun bringAppToForeground() {
        // Log when we're intentionally bringing the app forward
        MachineInfoLogger.log("ForegroundWatch", "App not in foreground, bringing to front")
        // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service context. CLEAR_TOP
        // together with SINGLE_TOP reuses an existing instance instead of stacking another one.
        val launchIntent = packageManager.getLaunchIntentForPackage(packageName)?.apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        // When the package has no launch intent, MainActivity is started directly with the same
        // flags.
        if (launchIntent != null) {
            startActivity(launchIntent)
        } else {
            // Fallback: launch MainActivity by class
            val fallback = Intent(this, MainActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
            startActivity(fallback)
        }
    }

    private fun isWatchdogPaused(): Boolean {
        val prefs = getSharedPreferences("watchdog_prefs", Context.MODE_PRIVATE)
        // The value is a wall-clock deadline in milliseconds, and a missing key reads as 0,
        // meaning not paused. Example: a stored value of now + 60000 suppresses relaunches for one
        // minute.
        val until = prefs.getLong("pause_until_ms", 0L)
        return until > System.currentTimeMillis()
    }
}
