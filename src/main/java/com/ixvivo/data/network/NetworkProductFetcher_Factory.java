/*
 * Creates NetworkProductFetcher objects, each built around an AppSecrets value. The provider is
 * stored at construction and read only inside get, so this factory can be wired up before any
 * AppSecrets exists.
 */
package com.ixvivo.data.network;

import com.ixvivo.config.AppSecrets;

import dagger.internal.Factory;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class NetworkProductFetcher_Factory implements Factory<NetworkProductFetcher> {
  private final Provider<AppSecrets> appSecretsProvider;

  public NetworkProductFetcher_Factory(Provider<AppSecrets> appSecretsProvider) {
    this.appSecretsProvider = appSecretsProvider;
  }

  @Override
  public NetworkProductFetcher get() {
    // Two calls to get give two separate fetchers, each holding whatever AppSecrets the provider
    // returns at that moment.
    return newInstance(appSecretsProvider.get());
  }

  public static NetworkProductFetcher_Factory create(Provider<AppSecrets> appSecretsProvider) {
    return new NetworkProductFetcher_Factory(appSecretsProvider);
  }

  public static NetworkProductFetcher newInstance(AppSecrets appSecrets) {
    return new NetworkProductFetcher(appSecrets);
  }
}
