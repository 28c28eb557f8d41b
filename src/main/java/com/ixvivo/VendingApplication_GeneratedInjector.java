package com.ixvivo;

public interface VendingApplication_GeneratedInjector {
  /**
   * Takes the VendingApplication instance whose dependencies this interface injects.
   */
  void injectVendingApplication(VendingApplication vendingApplication);
}
