package com.ixvivo.domain.service

/**
 * Domain-level interface for MQTT operations
 * Allows use cases to control MQTT without depending on infrastructure services
 */
interface MqttCoordinator {
    fun connect()
    fun disconnect()
    /**
     * Returns a text report instead of throwing, so callers can show or log the outcome.
     */
    fun forceReconnectAndReport(): String
    fun getStatusSummary(): String
    /** Starts the app update flow, optionally from the given url. */
    fun startAppUpdate(url: String? = null): String
}
