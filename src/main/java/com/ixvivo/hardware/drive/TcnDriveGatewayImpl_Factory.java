/*
 * Dagger factory for TcnDriveGatewayImpl, which needs no dependencies: create always returns one
 * shared factory held in a lazily loaded holder class, while get and newInstance build a new
 * gateway on each call.
 */
package com.ixvivo.hardware.drive;

import dagger.internal.Factory;

public final class TcnDriveGatewayImpl_Factory implements Factory<TcnDriveGatewayImpl> {
  @Override
  public TcnDriveGatewayImpl get() {
    return newInstance();
  }

  public static TcnDriveGatewayImpl_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static TcnDriveGatewayImpl newInstance() {
    return new TcnDriveGatewayImpl();
  }

  private static final class InstanceHolder {
    private static final TcnDriveGatewayImpl_Factory INSTANCE = new TcnDriveGatewayImpl_Factory();
  }
}
