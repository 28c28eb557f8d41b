/*
 * Sale events are sent through tryEmit, which never suspends. Events are lost when nobody is
 * collecting or when 128 are already buffered.
 */
package com.ixvivo

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

object SaleEventBus {
    private val _events = MutableSharedFlow<SaleEvent>(extraBufferCapacity = 128)
    val events: SharedFlow<SaleEvent> = _events.asSharedFlow()

    fun publish(event: SaleEvent) {
        _events.tryEmit(event)
    }
}
