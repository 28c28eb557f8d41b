/*
 * On a shutdown or reboot broadcast, logs the event and publishes a "Power Lost" acknowledgement
 * through the injected MQTT manager. Other actions and a null intent are ignored.
 */
package com.ixvivo

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

@AndroidEntryPoint(BroadcastReceiver::class)
class PowerReceiver : Hilt_PowerReceiver() {
    @Inject
    lateinit var mqttManager: MqttManager
    override fun onReceive(context: Context, intent: Intent?) {
        super.onReceive(context, intent) // Hilt's long form injects here
        when (intent?.action) {
            Intent.ACTION_SHUTDOWN,
            Intent.ACTION_REBOOT -> {
                MachineInfoLogger.log("PowerReceiver", "Power event: ${intent.action}")
                mqttManager.publishAck("Power Lost")
            }
        }
    }
}
