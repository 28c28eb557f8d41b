/*
 * Supplies HandlePaymentCancelledUseCase objects to Dagger from a single PaymentCoordinator
 * provider. The provider is kept unresolved and is only asked for a coordinator when get() runs.
 */
package com.ixvivo.domain.usecase.payment;

import com.ixvivo.domain.service.PaymentCoordinator;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class HandlePaymentCancelledUseCase_Factory implements Factory<HandlePaymentCancelledUseCase> {
  private final Provider<PaymentCoordinator> paymentCoordinatorProvider;

  public HandlePaymentCancelledUseCase_Factory(
      Provider<PaymentCoordinator> paymentCoordinatorProvider) {
    this.paymentCoordinatorProvider = paymentCoordinatorProvider;
  }

  /**
   * Every call builds a separate use case. Two use cases share one coordinator only if the
   * provider returns the same instance.
   */
  @Override
  public HandlePaymentCancelledUseCase get() {
    return newInstance(paymentCoordinatorProvider.get());
  }

  public static HandlePaymentCancelledUseCase_Factory create(
      Provider<PaymentCoordinator> paymentCoordinatorProvider) {
    return new HandlePaymentCancelledUseCase_Factory(paymentCoordinatorProvider);
  }

  /**
   * Builds the use case directly from a coordinator the caller already has.
   */
  public static HandlePaymentCancelledUseCase newInstance(PaymentCoordinator paymentCoordinator) {
    return new HandlePaymentCancelledUseCase(paymentCoordinator);
  }
}
