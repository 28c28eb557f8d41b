/*
 * Builds MqttManager objects from six providers. The constructor and create only store the
 * providers, and get resolves all of them at call time and forwards the results to newInstance,
 * which invokes the MqttManager constructor. Because newInstance uses new, each get call yields a
 * separate MqttManager, so any sharing of one instance must be arranged by whoever holds this
 * factory. Callers that already have the six dependencies can call newInstance directly and skip
 * the providers.
 */
package com.ixvivo;

import android.content.Context;

import com.ixvivo.config.AppSecrets;
import com.ixvivo.data.db.ProductDatabase;
import com.ixvivo.domain.repository.ProductRepository;
import com.ixvivo.domain.service.PaymentCoordinator;
import com.ixvivo.hardware.drive.TcnDriveGateway;

import dagger.internal.Factory;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class MqttManager_Factory implements Factory<MqttManager> {
  private final Provider<Context> appContextProvider;

  private final Provider<TcnDriveGateway> driveGatewayProvider;

  private final Provider<ProductRepository> productRepositoryProvider;

  private final Provider<PaymentCoordinator> paymentCoordinatorProvider;

  private final Provider<ProductDatabase> databaseProvider;

  private final Provider<AppSecrets> appSecretsProvider;

  public MqttManager_Factory(Provider<Context> appContextProvider,
      Provider<TcnDriveGateway> driveGatewayProvider,
      Provider<ProductRepository> productRepositoryProvider,
      Provider<PaymentCoordinator> paymentCoordinatorProvider,
      Provider<ProductDatabase> databaseProvider, Provider<AppSecrets> appSecretsProvider) {
    this.appContextProvider = appContextProvider;
    this.driveGatewayProvider = driveGatewayProvider;
    this.productRepositoryProvider = productRepositoryProvider;
    this.paymentCoordinatorProvider = paymentCoordinatorProvider;
    this.databaseProvider = databaseProvider;
    this.appSecretsProvider = appSecretsProvider;
  }

  @Override
  public MqttManager get() {
    // Values are fetched in the order of the MqttManager constructor parameters: context, drive
    // gateway, product repository, payment coordinator, database, secrets. If any provider throws,
    // no manager is built.
    return newInstance(appContextProvider.get(), driveGatewayProvider.get(), productRepositoryProvider.get(), paymentCoordinatorProvider.get(), databaseProvider.get(), appSecretsProvider.get());
  }

  // create is only a static shortcut for the constructor, and nothing is resolved until get is
  // called.
  public static MqttManager_Factory create(Provider<Context> appContextProvider,
      Provider<TcnDriveGateway> driveGatewayProvider,
      Provider<ProductRepository> productRepositoryProvider,
      Provider<PaymentCoordinator> paymentCoordinatorProvider,
      Provider<ProductDatabase> databaseProvider, Provider<AppSecrets> appSecretsProvider) {
    return new MqttManager_Factory(appContextProvider, driveGatewayProvider, productRepositoryProvider, paymentCoordinatorProvider, databaseProvider, appSecretsProvider);
  }

  public static MqttManager newInstance(Context appContext, TcnDriveGateway driveGateway,
      ProductRepository productRepository, PaymentCoordinator paymentCoordinator,
      ProductDatabase database, AppSecrets appSecrets) {
    return new MqttManager(appContext, driveGateway, productRepository, paymentCoordinator, database, appSecrets);
  }
}
