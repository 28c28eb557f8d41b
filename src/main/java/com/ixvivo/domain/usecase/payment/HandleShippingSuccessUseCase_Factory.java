/*
 * Supplies HandleShippingSuccessUseCase objects to Dagger, drawing the PaymentCoordinator from a
 * stored provider. Nothing is resolved when the factory is constructed, only inside get().
 */
package com.ixvivo.domain.usecase.payment;

import com.ixvivo.domain.service.PaymentCoordinator;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class HandleShippingSuccessUseCase_Factory implements Factory<HandleShippingSuccessUseCase> {
  private final Provider<PaymentCoordinator> paymentCoordinatorProvider;

  public HandleShippingSuccessUseCase_Factory(
      Provider<PaymentCoordinator> paymentCoordinatorProvider) {
    this.paymentCoordinatorProvider = paymentCoordinatorProvider;
  }

  /**
   * Every call yields a new use case around whatever coordinator the provider returns then.
   * Sharing depends on that binding.
   */
  @Override
  public HandleShippingSuccessUseCase get() {
    return newInstance(paymentCoordinatorProvider.get());
  }

  public static HandleShippingSuccessUseCase_Factory create(
      Provider<PaymentCoordinator> paymentCoordinatorProvider) {
    return new HandleShippingSuccessUseCase_Factory(paymentCoordinatorProvider);
  }

  /**
   * Constructs the use case directly, and get() relies on it too.
   */
  public static HandleShippingSuccessUseCase newInstance(PaymentCoordinator paymentCoordinator) {
    return new HandleShippingSuccessUseCase(paymentCoordinator);
  }
}
