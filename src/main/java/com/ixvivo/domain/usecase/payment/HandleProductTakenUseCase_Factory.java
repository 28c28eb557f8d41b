/*
 * Supplies HandleProductTakenUseCase objects to Dagger from a single PaymentCoordinator provider.
 * The provider is stored and queried only inside get().
 */
package com.ixvivo.domain.usecase.payment;

import com.ixvivo.domain.service.PaymentCoordinator;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class HandleProductTakenUseCase_Factory implements Factory<HandleProductTakenUseCase> {
  private final Provider<PaymentCoordinator> paymentCoordinatorProvider;

  public HandleProductTakenUseCase_Factory(
      Provider<PaymentCoordinator> paymentCoordinatorProvider) {
    this.paymentCoordinatorProvider = paymentCoordinatorProvider;
  }

  /**
   * Each call returns a distinct use case. Whether several of them see the same coordinator is
   * decided by the provider, not here.
   */
  @Override
  public HandleProductTakenUseCase get() {
    return newInstance(paymentCoordinatorProvider.get());
  }

  public static HandleProductTakenUseCase_Factory create(
      Provider<PaymentCoordinator> paymentCoordinatorProvider) {
    return new HandleProductTakenUseCase_Factory(paymentCoordinatorProvider);
  }

  /**
   * Direct construction path that get() also goes through.
   */
  public static HandleProductTakenUseCase newInstance(PaymentCoordinator paymentCoordinator) {
    return new HandleProductTakenUseCase(paymentCoordinator);
  }
}
