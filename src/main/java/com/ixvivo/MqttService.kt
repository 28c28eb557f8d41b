/*
 * Runs as a foreground service that keeps the injected MQTT manager connected while the service
 * lives. onCreate first creates a low-importance notification channel on Android O and later, then
 * promotes the service with an ongoing notification, then connects. Every onStartCommand asks for
 * a connection again, and onDestroy disconnects. The generated Hilt base class injects mqttManager
 * inside super.onCreate, so that call must come before any use of the field.
 */
package com.ixvivo

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

@AndroidEntryPoint(Service::class)
class MqttService : Hilt_MqttService() {
    @Inject
    lateinit var mqttManager: MqttManager
    private val CHANNEL_ID = "MqttServiceChannel"

    override fun onCreate() {
        super.onCreate()
        MachineInfoLogger.log("MqttService", "onCreate: starting foreground + MQTT connect")
        // Create notification channel for Android O+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "MQTT Service Channel",
                NotificationManager.IMPORTANCE_LOW
            )
            val manager = getSystemService(NotificationManager::class.java)
            manager?.createNotificationChannel(channel)
        }
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("MQTT Service Running")
            .setContentText("Maintaining MQTT connection")
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .build()
        // A foreground notification ID must not be 0.
        startForeground(1, notification)
        mqttManager.connect()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        MachineInfoLogger.log("MqttService", "onStartCommand: reconnect requested")
        mqttManager.connect()
        // If the system kills the service, it recreates it with a null intent, and this method
        // then connects again.
        return START_STICKY
    }

    override fun onDestroy() {
        MachineInfoLogger.log("MqttService", "onDestroy: disconnecting MQTT manager")
        // Disconnects while the injected manager is still in use, before the base class tears the
        // service down.
        mqttManager.disconnect()
        super.onDestroy()
    }
}
