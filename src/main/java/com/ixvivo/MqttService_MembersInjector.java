/*
 * Supplies an MqttService with its MqttManager. injectMembers asks the single stored provider for
 * a value, and injectMqttManager writes it straight into the service's field, replacing any
 * earlier value.
 */
package com.ixvivo;

import dagger.MembersInjector;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class MqttService_MembersInjector implements MembersInjector<MqttService> {
  private final Provider<MqttManager> mqttManagerProvider;

  public MqttService_MembersInjector(Provider<MqttManager> mqttManagerProvider) {
    this.mqttManagerProvider = mqttManagerProvider;
  }

  public static MembersInjector<MqttService> create(Provider<MqttManager> mqttManagerProvider) {
    return new MqttService_MembersInjector(mqttManagerProvider);
  }

  @Override
  public void injectMembers(MqttService instance) {
    // The provider is queried on each call, not when this injector is built.
    injectMqttManager(instance, mqttManagerProvider.get());
  }

  public static void injectMqttManager(MqttService instance, MqttManager mqttManager) {
    instance.mqttManager = mqttManager;
  }
}
