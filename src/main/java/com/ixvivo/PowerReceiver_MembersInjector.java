/*
 * Supplies a PowerReceiver with its MqttManager. injectMembers asks the single stored provider for
 * a value, and injectMqttManager writes it straight into the receiver's field, replacing any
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
public final class PowerReceiver_MembersInjector implements MembersInjector<PowerReceiver> {
  private final Provider<MqttManager> mqttManagerProvider;

  public PowerReceiver_MembersInjector(Provider<MqttManager> mqttManagerProvider) {
    this.mqttManagerProvider = mqttManagerProvider;
  }

  public static MembersInjector<PowerReceiver> create(Provider<MqttManager> mqttManagerProvider) {
    return new PowerReceiver_MembersInjector(mqttManagerProvider);
  }

  @Override
  public void injectMembers(PowerReceiver instance) {
    // The provider is queried on each call, not when this injector is built.
    injectMqttManager(instance, mqttManagerProvider.get());
  }

  public static void injectMqttManager(PowerReceiver instance, MqttManager mqttManager) {
    instance.mqttManager = mqttManager;
  }
}
