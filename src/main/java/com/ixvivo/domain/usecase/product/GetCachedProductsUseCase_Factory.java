/*
 * Supplies GetCachedProductsUseCase objects to Dagger from a single ProductRepository provider.
 * The provider is held unresolved until get() asks it for a repository.
 */
package com.ixvivo.domain.usecase.product;

import com.ixvivo.domain.repository.ProductRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class GetCachedProductsUseCase_Factory implements Factory<GetCachedProductsUseCase> {
  private final Provider<ProductRepository> repositoryProvider;

  public GetCachedProductsUseCase_Factory(Provider<ProductRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  /**
   * A new use case is created on every call. The repository is shared between them only if the
   * provider returns the same one.
   */
  @Override
  public GetCachedProductsUseCase get() {
    return newInstance(repositoryProvider.get());
  }

  public static GetCachedProductsUseCase_Factory create(
      Provider<ProductRepository> repositoryProvider) {
    return new GetCachedProductsUseCase_Factory(repositoryProvider);
  }

  /**
   * Direct construction path, also used by get().
   */
  public static GetCachedProductsUseCase newInstance(ProductRepository repository) {
    return new GetCachedProductsUseCase(repository);
  }
}
