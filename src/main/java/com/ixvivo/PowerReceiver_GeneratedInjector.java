package com.ixvivo;

/**
 * Hilt entry point through which a PowerReceiver instance receives its injected fields.
 */
public interface PowerReceiver_GeneratedInjector {
  void injectPowerReceiver(PowerReceiver powerReceiver);
}
