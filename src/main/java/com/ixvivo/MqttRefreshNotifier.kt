/*
 * Sends a refresh signal with no data to UI collectors. Because replay is 1, a collector that
 * subscribes after an emission still gets the latest signal once.
 */
package com.ixvivo

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

object MqttRefreshNotifier {
    private val _refreshFlow = MutableSharedFlow<Unit>(
        replay = 1,
        extraBufferCapacity = 1
    )
    val refreshFlow: SharedFlow<Unit> = _refreshFlow.asSharedFlow()
    
    fun notifyDatabaseRefresh() {
        Log.i("MqttRefreshNotifier", "Notifying UI of database refresh")
        // Each call launches its own coroutine on the main thread, so the emission runs after the
        // current main-thread work.
        CoroutineScope(Dispatchers.Main).launch {
            _refreshFlow.emit(Unit)
            Log.i("MqttRefreshNotifier", "Refresh notification emitted")
            Log.i("MqttRefreshNotifier", "Current subscribers: ${_refreshFlow.subscriptionCount.value}")
        }
    }
}
