/*
 * Supplies HandleShippingFailureUseCase objects to Dagger from one PaymentCoordinator provider.
 * The provider is kept unresolved until get() runs, so the coordinator is fetched per request.
 */
package com.ixvivo.domain.usecase.payment;

import com.ixvivo.domain.service.PaymentCoordinator;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class HandleShippingFailureUseCase_Factory implements Factory<HandleShippingFailureUseCase> {
  private final Provider<PaymentCoordinator> paymentCoordinatorProvider;

  public HandleShippingFailureUseCase_Factory(
      Provider<PaymentCoordinator> paymentCoordinatorProvider) {
    this.paymentCoordinatorProvider = paymentCoordinatorProvider;
  }

  /**
   * Produces a new use case per call. The wrapped coordinator is shared only if the provider
   * returns one instance each time.
   */
  @Override
  public HandleShippingFailureUseCase get() {
    return newInstance(paymentCoordinatorProvider.get());
  }

  public static HandleShippingFailureUseCase_Factory create(
      Provider<PaymentCoordinator> paymentCoordinatorProvider) {
    return new HandleShippingFailureUseCase_Factory(paymentCoordinatorProvider);
  }

  /**
   * Builds the use case from a coordinator already in hand, bypassing the provider.
   */
  public static HandleShippingFailureUseCase newInstance(PaymentCoordinator paymentCoordinator) {
    return new HandleShippingFailureUseCase(paymentCoordinator);
  }
}
