package com.ixvivo;

/**
 * Holds no fields or methods, so its type alone is all it provides.
 */
public final class VendingApplication_ComponentTreeDeps {
}
