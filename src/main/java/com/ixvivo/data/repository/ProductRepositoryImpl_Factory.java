/*
 * Builds ProductRepositoryImpl objects for Dagger. The factory keeps one provider per constructor
 * argument and asks them for nothing until get() runs. At that point it takes a database and a
 * network fetcher and passes both to newInstance.
 */
package com.ixvivo.data.repository;

import com.ixvivo.data.db.ProductDatabase;
import com.ixvivo.data.network.NetworkProductFetcher;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ProductRepositoryImpl_Factory implements Factory<ProductRepositoryImpl> {
  private final Provider<ProductDatabase> databaseProvider;

  private final Provider<NetworkProductFetcher> networkFetcherProvider;

  public ProductRepositoryImpl_Factory(Provider<ProductDatabase> databaseProvider,
      Provider<NetworkProductFetcher> networkFetcherProvider) {
    this.databaseProvider = databaseProvider;
    this.networkFetcherProvider = networkFetcherProvider;
  }

  /**
   * Each call creates a new repository. Whether the database and fetcher are shared between calls
   * depends on how their providers are bound, not on this factory.
   */
  @Override
  public ProductRepositoryImpl get() {
    return newInstance(databaseProvider.get(), networkFetcherProvider.get());
  }

  public static ProductRepositoryImpl_Factory create(Provider<ProductDatabase> databaseProvider,
      Provider<NetworkProductFetcher> networkFetcherProvider) {
    return new ProductRepositoryImpl_Factory(databaseProvider, networkFetcherProvider);
  }

  public static ProductRepositoryImpl newInstance(ProductDatabase database,
      NetworkProductFetcher networkFetcher) {
    return new ProductRepositoryImpl(database, networkFetcher);
  }
}
