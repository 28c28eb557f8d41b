/*
 * Dagger factory that builds MdbGatewayImpl objects from an Android Context. get reads the
 * injected provider on every call and passes the context to newInstance, so each call yields a new
 * gateway. create makes a new factory for each provider it is given.
 */
package com.ixvivo.hardware.payment;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class MdbGatewayImpl_Factory implements Factory<MdbGatewayImpl> {
  private final Provider<Context> appContextProvider;

  public MdbGatewayImpl_Factory(Provider<Context> appContextProvider) {
    this.appContextProvider = appContextProvider;
  }

  @Override
  public MdbGatewayImpl get() {
    return newInstance(appContextProvider.get());
  }

  public static MdbGatewayImpl_Factory create(Provider<Context> appContextProvider) {
    return new MdbGatewayImpl_Factory(appContextProvider);
  }

  public static MdbGatewayImpl newInstance(Context appContext) {
    return new MdbGatewayImpl(appContext);
  }
}
