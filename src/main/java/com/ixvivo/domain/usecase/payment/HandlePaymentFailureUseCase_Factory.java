/*
 * Supplies HandlePaymentFailureUseCase objects to Dagger from one PaymentCoordinator provider. The
 * provider is held as given and read only when get() is called, not at construction.
 */
package com.ixvivo.domain.usecase.payment;

import com.ixvivo.domain.service.PaymentCoordinator;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class HandlePaymentFailureUseCase_Factory implements Factory<HandlePaymentFailureUseCase> {
  private final Provider<PaymentCoordinator> paymentCoordinatorProvider;

  public HandlePaymentFailureUseCase_Factory(
      Provider<PaymentCoordinator> paymentCoordinatorProvider) {
    this.paymentCoordinatorProvider = paymentCoordinatorProvider;
  }

  /**
   * Each call wraps whatever coordinator the provider hands back at that moment in a new use case.
   * Sharing the coordinator depends on its binding.
   */
  @Override
  public HandlePaymentFailureUseCase get() {
    return newInstance(paymentCoordinatorProvider.get());
  }

  public static HandlePaymentFailureUseCase_Factory create(
      Provider<PaymentCoordinator> paymentCoordinatorProvider) {
    return new HandlePaymentFailureUseCase_Factory(paymentCoordinatorProvider);
  }

  /**
   * Used by get() and available to callers that skip the provider.
   */
  public static HandlePaymentFailureUseCase newInstance(PaymentCoordinator paymentCoordinator) {
    return new HandlePaymentFailureUseCase(paymentCoordinator);
  }
}
