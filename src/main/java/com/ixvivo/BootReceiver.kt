/*
 * Reacts only to the boot-completed broadcast. It starts MqttService and WatchdogService, then
 * brings the app's UI up. The services are started as foreground services on Android 8.0 and
 * later, and with plain startService on older versions. The activity comes from the package's
 * launch intent, or MainActivity if there is none.
 */
package com.ixvivo

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // A null intent or any other action returns here with nothing started.
        if (intent?.action != Intent.ACTION_BOOT_COMPLETED) return

        MachineInfoLogger.log("BootReceiver", "Boot completed - starting app + services")

        // Start MQTT service (foreground service).
        val mqttIntent = Intent(context, MqttService::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From API 26 the started service is expected to call startForeground shortly after,
            // or the system stops it.
            context.startForegroundService(mqttIntent)
        } else {
            context.startService(mqttIntent)
        }

        // Start Watchdog service
        val watchdogIntent = Intent(context, WatchdogService::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(watchdogIntent)
        } else {
            context.startService(watchdogIntent)
        }

        // Launch the UI via the package launch intent, falling back to MainActivity.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)?.apply {
            // A receiver's Context has no activity task, so NEW_TASK is needed for startActivity
            // to work.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        } ?: Intent(context, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        context.startActivity(launch)
    }
}
