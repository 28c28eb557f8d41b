package com.ixvivo;

/**
 * Hilt entry point through which a MainActivity instance receives its injected fields.
 */
public interface MainActivity_GeneratedInjector {
  void injectMainActivity(MainActivity mainActivity);
}
