/*
 * Fills the three dependency fields of a MainActivity that already exists. The constructor only
 * stores the providers, and no provider is queried until injectMembers runs. injectMembers then
 * hands each provider's value to a static setter that writes one field directly, so those fields
 * must be visible within this package.
 */
package com.ixvivo;

import com.ixvivo.domain.service.PaymentCoordinator;
import com.ixvivo.hardware.drive.TcnDriveGateway;

import dagger.MembersInjector;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class MainActivity_MembersInjector implements MembersInjector<MainActivity> {
  private final Provider<PaymentCoordinator> paymentCoordinatorProvider;

  private final Provider<MqttManager> mqttManagerProvider;

  private final Provider<TcnDriveGateway> driveGatewayProvider;

  public MainActivity_MembersInjector(
      Provider<PaymentCoordinator> paymentCoordinatorProvider, Provider<MqttManager> mqttManagerProvider,
      Provider<TcnDriveGateway> driveGatewayProvider) {
    this.paymentCoordinatorProvider = paymentCoordinatorProvider;
    this.mqttManagerProvider = mqttManagerProvider;
    this.driveGatewayProvider = driveGatewayProvider;
  }

  public static MembersInjector<MainActivity> create(
      Provider<PaymentCoordinator> paymentCoordinatorProvider, Provider<MqttManager> mqttManagerProvider,
      Provider<TcnDriveGateway> driveGatewayProvider) {
    return new MainActivity_MembersInjector(paymentCoordinatorProvider, mqttManagerProvider, driveGatewayProvider);
  }

  @Override
  public void injectMembers(MainActivity instance) {
    // Each provider is asked for a value on every call, in the order payment coordinator, MQTT
    // manager, drive gateway, so calling injectMembers again overwrites all three fields with
    // whatever the providers return that time.
    injectPaymentCoordinator(instance, paymentCoordinatorProvider.get());
    injectMqttManager(instance, mqttManagerProvider.get());
    injectDriveGateway(instance, driveGatewayProvider.get());
  }

  // These static setters can also be called on their own to set a single field without going
  // through a provider.
  public static void injectPaymentCoordinator(MainActivity instance,
      PaymentCoordinator paymentCoordinator) {
    instance.paymentCoordinator = paymentCoordinator;
  }

  public static void injectMqttManager(MainActivity instance, MqttManager mqttManager) {
    instance.mqttManager = mqttManager;
  }

  public static void injectDriveGateway(MainActivity instance, TcnDriveGateway driveGateway) {
    instance.driveGateway = driveGateway;
  }
}
