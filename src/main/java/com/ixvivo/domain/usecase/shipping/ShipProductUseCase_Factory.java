/*
 * Dagger factory that builds ShipProductUseCase objects, each wrapping the ShippingCoordinator
 * taken from the injected provider. get asks the provider again on every call, so whether calls
 * share one coordinator depends on that provider's scope. create wraps a provider, while
 * newInstance builds straight from a coordinator.
 */
package com.ixvivo.domain.usecase.shipping;

import com.ixvivo.domain.service.ShippingCoordinator;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ShipProductUseCase_Factory implements Factory<ShipProductUseCase> {
  private final Provider<ShippingCoordinator> shippingCoordinatorProvider;

  public ShipProductUseCase_Factory(Provider<ShippingCoordinator> shippingCoordinatorProvider) {
    this.shippingCoordinatorProvider = shippingCoordinatorProvider;
  }

  @Override
  public ShipProductUseCase get() {
    return newInstance(shippingCoordinatorProvider.get());
  }

  public static ShipProductUseCase_Factory create(
      Provider<ShippingCoordinator> shippingCoordinatorProvider) {
    return new ShipProductUseCase_Factory(shippingCoordinatorProvider);
  }

  public static ShipProductUseCase newInstance(ShippingCoordinator shippingCoordinator) {
    return new ShipProductUseCase(shippingCoordinator);
  }
}
