/*
 * Supplies HandlePaymentSuccessUseCase objects to Dagger, resolving the PaymentCoordinator through
 * a stored provider. The coordinator is only requested inside get(), so construction of the
 * factory fetches nothing.
 */
package com.ixvivo.domain.usecase.payment;

import com.ixvivo.domain.service.PaymentCoordinator;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class HandlePaymentSuccessUseCase_Factory implements Factory<HandlePaymentSuccessUseCase> {
  private final Provider<PaymentCoordinator> paymentCoordinatorProvider;

  public HandlePaymentSuccessUseCase_Factory(
      Provider<PaymentCoordinator> paymentCoordinatorProvider) {
    this.paymentCoordinatorProvider = paymentCoordinatorProvider;
  }

  /**
   * A new use case is made on every call. The coordinator it receives is new or shared according
   * to the provider's binding.
   */
  @Override
  public HandlePaymentSuccessUseCase get() {
    return newInstance(paymentCoordinatorProvider.get());
  }

  public static HandlePaymentSuccessUseCase_Factory create(
      Provider<PaymentCoordinator> paymentCoordinatorProvider) {
    return new HandlePaymentSuccessUseCase_Factory(paymentCoordinatorProvider);
  }

  /**
   * Constructs the use case from a ready coordinator with no provider lookup.
   */
  public static HandlePaymentSuccessUseCase newInstance(PaymentCoordinator paymentCoordinator) {
    return new HandlePaymentSuccessUseCase(paymentCoordinator);
  }
}
