/*
 * Assembles a PaymentCoordinatorImpl from four dependencies: a shipping coordinator, the MDB
 * gateway, an application Context and the product database. create and the constructor only store
 * the providers. get reads each provider and passes the values to newInstance, which calls the
 * constructor directly. The argument order must match across get, newInstance and the
 * PaymentCoordinatorImpl constructor.
 */
package com.ixvivo.data.payment;

import android.content.Context;

import com.ixvivo.data.db.ProductDatabase;
import com.ixvivo.domain.service.ShippingCoordinator;
import com.ixvivo.hardware.payment.MdbGateway;

import dagger.internal.Factory;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class PaymentCoordinatorImpl_Factory implements Factory<PaymentCoordinatorImpl> {
  // All four providers stay unresolved until get runs, so none of the dependencies has to exist
  // when this factory is created.
  private final Provider<ShippingCoordinator> shippingCoordinatorProvider;

  private final Provider<MdbGateway> mdbGatewayProvider;

  private final Provider<Context> appContextProvider;

  private final Provider<ProductDatabase> databaseProvider;

  public PaymentCoordinatorImpl_Factory(Provider<ShippingCoordinator> shippingCoordinatorProvider,
      Provider<MdbGateway> mdbGatewayProvider, Provider<Context> appContextProvider,
      Provider<ProductDatabase> databaseProvider) {
    this.shippingCoordinatorProvider = shippingCoordinatorProvider;
    this.mdbGatewayProvider = mdbGatewayProvider;
    this.appContextProvider = appContextProvider;
    this.databaseProvider = databaseProvider;
  }

  @Override
  public PaymentCoordinatorImpl get() {
    // Java evaluates the arguments left to right, so the shipping coordinator is fetched first and
    // the database last. An exception from an earlier provider means the later ones are never
    // asked.
    return newInstance(shippingCoordinatorProvider.get(), mdbGatewayProvider.get(), appContextProvider.get(), databaseProvider.get());
  }

  public static PaymentCoordinatorImpl_Factory create(
      Provider<ShippingCoordinator> shippingCoordinatorProvider,
      Provider<MdbGateway> mdbGatewayProvider, Provider<Context> appContextProvider,
      Provider<ProductDatabase> databaseProvider) {
    return new PaymentCoordinatorImpl_Factory(shippingCoordinatorProvider, mdbGatewayProvider, appContextProvider, databaseProvider);
  }

  public static PaymentCoordinatorImpl newInstance(ShippingCoordinator shippingCoordinator,
      MdbGateway mdbGateway, Context appContext, ProductDatabase database) {
    return new PaymentCoordinatorImpl(shippingCoordinator, mdbGateway, appContext, database);
  }
}
