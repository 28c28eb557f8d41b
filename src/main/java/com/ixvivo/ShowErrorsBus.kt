/*
 * Keeps the latest machine status and error description under one lock, and broadcasts popup
 * requests to anyone collecting requests. updateStatus changes the stored pair, and snapshot
 * returns a consistent copy of it. The requestPopup variants emit a request built from a snapshot
 * without changing the stored state. replaceStatusAndRequestPopup does both: it stores the pair,
 * reads it back and emits it.
 */
package com.ixvivo

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

object ShowErrorsBus {
    private val lock = Any()
    /**
     * There is no replay, so a request emitted while nothing is collecting is never delivered
     * later. While collectors exist, tryEmit drops a request once the 32 extra buffer slots are
     * full.
     */
    private val _requests = MutableSharedFlow<ShowErrorsRequest>(extraBufferCapacity = 32)
    private var currentMachineStatus: String = "Normal"
    private var currentErrorDescription: String? = null

    val requests: SharedFlow<ShowErrorsRequest> = _requests.asSharedFlow()

    fun updateStatus(machineStatus: String, errorDescription: String?) {
        synchronized(lock) {
            currentMachineStatus = machineStatus
            currentErrorDescription = errorDescription
        }
    }

    fun snapshot(): ShowErrorsSnapshot = synchronized(lock) {
        ShowErrorsSnapshot(machineStatus = currentMachineStatus, errorDescription = currentErrorDescription)
    }

    fun requestPopupFromSnapshot(): ShowErrorsSnapshot = requestPopup(snapshot())

    /**
     * Returns the same snapshot it was given, so callers can keep using the values they asked to
     * show.
     */
    fun requestPopup(snapshot: ShowErrorsSnapshot): ShowErrorsSnapshot = snapshot.also {
        _requests.tryEmit(
            ShowErrorsRequest(
                machineStatus = it.machineStatus,
                errorDescription = it.errorDescription,
            )
        )
    }

    fun requestPopup(machineStatus: String, errorDescription: String?): ShowErrorsSnapshot = requestPopup(
        ShowErrorsSnapshot(
            machineStatus = machineStatus,
            errorDescription = errorDescription,
        )
    )

    fun replaceStatusAndRequestPopup(machineStatus: String, errorDescription: String?): ShowErrorsSnapshot {
        updateStatus(machineStatus, errorDescription)
        val snapshot = snapshot()
        _requests.tryEmit(
            ShowErrorsRequest(
                machineStatus = snapshot.machineStatus,
                errorDescription = snapshot.errorDescription,
            )
        )
        return snapshot
    }
}
