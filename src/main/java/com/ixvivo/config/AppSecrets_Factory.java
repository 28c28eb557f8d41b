/*
 * Hands out AppSecrets objects through one shared factory, and both get and newInstance build a
 * fresh AppSecrets with its no-argument constructor.
 */
package com.ixvivo.config;

import dagger.internal.Factory;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class AppSecrets_Factory implements Factory<AppSecrets> {
  @Override
  public AppSecrets get() {
    return newInstance();
  }

  public static AppSecrets_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static AppSecrets newInstance() {
    return new AppSecrets();
  }

  // The holder class delays creating the shared factory until create first reads INSTANCE.
  private static final class InstanceHolder {
    private static final AppSecrets_Factory INSTANCE = new AppSecrets_Factory();
  }
}
