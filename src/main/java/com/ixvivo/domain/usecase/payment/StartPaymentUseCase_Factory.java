/*
 * Supplies StartPaymentUseCase objects to Dagger from one PaymentCoordinator provider. That
 * provider is stored as given and read only inside get().
 */
package com.ixvivo.domain.usecase.payment;

import com.ixvivo.domain.service.PaymentCoordinator;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class StartPaymentUseCase_Factory implements Factory<StartPaymentUseCase> {
  private final Provider<PaymentCoordinator> paymentCoordinatorProvider;

  public StartPaymentUseCase_Factory(Provider<PaymentCoordinator> paymentCoordinatorProvider) {
    this.paymentCoordinatorProvider = paymentCoordinatorProvider;
  }

  /**
   * Each call builds a new use case. The coordinator passed in is shared across calls only if the
   * provider's binding makes it so.
   */
  @Override
  public StartPaymentUseCase get() {
    return newInstance(paymentCoordinatorProvider.get());
  }

  public static StartPaymentUseCase_Factory create(
      Provider<PaymentCoordinator> paymentCoordinatorProvider) {
    return new StartPaymentUseCase_Factory(paymentCoordinatorProvider);
  }

  /**
   * Lets callers build the use case from a coordinator they already hold.
   */
  public static StartPaymentUseCase newInstance(PaymentCoordinator paymentCoordinator) {
    return new StartPaymentUseCase(paymentCoordinator);
  }
}
