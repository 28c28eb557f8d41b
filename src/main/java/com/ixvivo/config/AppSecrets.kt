/*
 * Supplies the MQTT and API connection settings, reading AppConfig on every property access and
 * using a built-in default where AppConfig returns null. The MQTT topics and client id are derived
 * from the machine code that AppConfig formats from machineId, so a changed machine id shows up in
 * them on the next read.
 */
package com.ixvivo.config

import javax.inject.Inject
import javax.inject.Singleton

/**
 * Holds the MQTT and API credentials plus the machine-specific MQTT topics.
 */
@Singleton
class AppSecrets @Inject constructor() {
    /** The built-in broker unless AppConfig holds an override. */
    val mqttServerUri: String
        get() = AppConfig.getMqttServerUri() ?: "ssl://mqtt-broker.example:8883"
    val mqttUsername: String = "MQTT_USERNAME"
    val mqttPassword: String = "MQTT_PASSWORD"
    
    val productsApiUrl: String
        get() = AppConfig.getProductsApiUrl() ?: "https://api.retool.com/v1/workflows/WORKFLOW_ID/startTrigger"
    
    val productsApiKey: String = "PRODUCTS_API_KEY"
    /**
     * Unlike the products URL, this has no fallback here and comes straight from AppConfig.
     */
    val inventorySyncApiUrl: String
        get() = AppConfig.getInventorySyncApiUrl()
    val inventorySyncApiKey: String = "INVENTORY_SYNC_API_KEY"

    val machineId: Int
        get() = AppConfig.getMachineId()

    // Derived helpers
    val machineCode: String
        get() = AppConfig.formatMachineId(machineId)

    // MQTT topics
    val machineTopicBase: String
        get() = "/machine/$machineCode"
    
    /**
     * Each topic is rebuilt from machineTopicBase on every read, e.g. machine code C gives
     * /machine/C/command here and /machine/C/ack below.
     */
    val commandTopic: String
        get() = "$machineTopicBase/command"
    
    val ackTopic: String
        get() = "$machineTopicBase/ack"
    
    val errorTopic: String
        get() = "$machineTopicBase/errors"
    
    val heartbeatTopic: String
        get() = "$machineTopicBase/heartbeat"
    
    val mqttClientId: String
        get() = "vendable-$machineCode"
}
