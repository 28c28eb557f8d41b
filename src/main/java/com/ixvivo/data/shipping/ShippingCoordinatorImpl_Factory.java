/*
 * Builds ShippingCoordinatorImpl objects for Dagger from three providers: a drive gateway, the
 * product database and the app secrets. The providers are stored as given and only queried inside
 * get(). They are read in gateway, database, secrets order, which matches the parameter order of
 * newInstance and the coordinator constructor.
 */
package com.ixvivo.data.shipping;

import com.ixvivo.config.AppSecrets;
import com.ixvivo.data.db.ProductDatabase;
import com.ixvivo.hardware.drive.TcnDriveGateway;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ShippingCoordinatorImpl_Factory implements Factory<ShippingCoordinatorImpl> {
  private final Provider<TcnDriveGateway> driveGatewayProvider;

  private final Provider<ProductDatabase> databaseProvider;

  private final Provider<AppSecrets> appSecretsProvider;

  public ShippingCoordinatorImpl_Factory(Provider<TcnDriveGateway> driveGatewayProvider,
      Provider<ProductDatabase> databaseProvider, Provider<AppSecrets> appSecretsProvider) {
    this.driveGatewayProvider = driveGatewayProvider;
    this.databaseProvider = databaseProvider;
    this.appSecretsProvider = appSecretsProvider;
  }

  /**
   * Returns a new coordinator on every call, because newInstance always uses new. The three
   * dependencies are requested again each time, so any sharing is set by their bindings.
   */
  @Override
  public ShippingCoordinatorImpl get() {
    return newInstance(driveGatewayProvider.get(), databaseProvider.get(), appSecretsProvider.get());
  }

  public static ShippingCoordinatorImpl_Factory create(
      Provider<TcnDriveGateway> driveGatewayProvider, Provider<ProductDatabase> databaseProvider,
      Provider<AppSecrets> appSecretsProvider) {
    return new ShippingCoordinatorImpl_Factory(driveGatewayProvider, databaseProvider, appSecretsProvider);
  }

  /**
   * Lets code that already holds the three dependencies build a coordinator directly, with no
   * providers involved.
   */
  public static ShippingCoordinatorImpl newInstance(TcnDriveGateway driveGateway,
      ProductDatabase database, AppSecrets appSecrets) {
    return new ShippingCoordinatorImpl(driveGateway, database, appSecrets);
  }
}
