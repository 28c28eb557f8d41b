/*
 * Supplies ForceRefreshProductsUseCase objects to Dagger, taking a ProductRepository from a
 * provider. The provider is read only inside get(), not when the factory is made.
 */
package com.ixvivo.domain.usecase.product;

import com.ixvivo.domain.repository.ProductRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ForceRefreshProductsUseCase_Factory implements Factory<ForceRefreshProductsUseCase> {
  private final Provider<ProductRepository> repositoryProvider;

  public ForceRefreshProductsUseCase_Factory(Provider<ProductRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  /**
   * Each call yields a new use case wrapping whatever repository the provider returns at that
   * moment.
   */
  @Override
  public ForceRefreshProductsUseCase get() {
    return newInstance(repositoryProvider.get());
  }

  public static ForceRefreshProductsUseCase_Factory create(
      Provider<ProductRepository> repositoryProvider) {
    return new ForceRefreshProductsUseCase_Factory(repositoryProvider);
  }

  /**
   * Builds the use case straight from a repository the caller already has.
   */
  public static ForceRefreshProductsUseCase newInstance(ProductRepository repository) {
    return new ForceRefreshProductsUseCase(repository);
  }
}
