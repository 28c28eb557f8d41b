/*
 * Sets the database field of an existing VendingApplication from a ProductDatabase provider:
 * create wraps the provider, and injectMembers takes one value from it and passes it to the static
 * injectDatabase.
 */
package com.ixvivo;

import com.ixvivo.data.db.ProductDatabase;

import dagger.MembersInjector;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class VendingApplication_MembersInjector implements MembersInjector<VendingApplication> {
  private final Provider<ProductDatabase> databaseProvider;

  public VendingApplication_MembersInjector(Provider<ProductDatabase> databaseProvider) {
    this.databaseProvider = databaseProvider;
  }

  public static MembersInjector<VendingApplication> create(
      Provider<ProductDatabase> databaseProvider) {
    return new VendingApplication_MembersInjector(databaseProvider);
  }

  @Override
  public void injectMembers(VendingApplication instance) {
    // The provider is read when injection happens rather than when this injector is built, so each
    // call asks it for a value again.
    injectDatabase(instance, databaseProvider.get());
  }

  public static void injectDatabase(VendingApplication instance, ProductDatabase database) {
    instance.database = database;
  }
}
