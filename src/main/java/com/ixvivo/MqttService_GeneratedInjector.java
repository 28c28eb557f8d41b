package com.ixvivo;

/**
 * Hilt entry point through which an MqttService instance receives its injected fields.
 */
public interface MqttService_GeneratedInjector {
  void injectMqttService(MqttService mqttService);
}
