/*
 * Builds a ProductDatabase from a Context that is looked up only when get is called. newInstance
 * is the direct path for a caller that already has a Context.
 */
package com.ixvivo.data.db;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class ProductDatabase_Factory implements Factory<ProductDatabase> {
  private final Provider<Context> contextProvider;

  public ProductDatabase_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public ProductDatabase get() {
    // Each call builds a new ProductDatabase from whatever Context the provider returns at that
    // moment.
    return newInstance(contextProvider.get());
  }

  public static ProductDatabase_Factory create(Provider<Context> contextProvider) {
    return new ProductDatabase_Factory(contextProvider);
  }

  public static ProductDatabase newInstance(Context context) {
    return new ProductDatabase(context);
  }
}
