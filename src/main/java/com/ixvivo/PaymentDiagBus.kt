/*
 * Payment diagnostic strings are sent through tryEmit, which never suspends. Events are lost when
 * nobody is collecting or when 256 are already buffered.
 */
package com.ixvivo

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

object PaymentDiagBus {
    private val _events = MutableSharedFlow<String>(extraBufferCapacity = 256)
    val events: SharedFlow<String> = _events.asSharedFlow()

    fun publish(event: String) {
        _events.tryEmit(event)
    }
}
