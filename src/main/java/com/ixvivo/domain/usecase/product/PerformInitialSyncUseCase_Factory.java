/*
 * Supplies PerformInitialSyncUseCase objects to Dagger from one ProductRepository provider. The
 * provider is stored as given and only queried inside get().
 */
package com.ixvivo.domain.usecase.product;

import com.ixvivo.domain.repository.ProductRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PerformInitialSyncUseCase_Factory implements Factory<PerformInitialSyncUseCase> {
  private final Provider<ProductRepository> repositoryProvider;

  public PerformInitialSyncUseCase_Factory(Provider<ProductRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  /**
   * Every call returns a separate use case. Whether the repository is shared across calls is set
   * by the provider's binding.
   */
  @Override
  public PerformInitialSyncUseCase get() {
    return newInstance(repositoryProvider.get());
  }

  public static PerformInitialSyncUseCase_Factory create(
      Provider<ProductRepository> repositoryProvider) {
    return new PerformInitialSyncUseCase_Factory(repositoryProvider);
  }

  /**
   * Builds the use case from a repository already in hand, with no provider lookup.
   */
  public static PerformInitialSyncUseCase newInstance(ProductRepository repository) {
    return new PerformInitialSyncUseCase(repository);
  }
}
