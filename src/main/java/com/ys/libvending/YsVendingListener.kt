/*
 * Base class for listeners held by YsVendingIF and re-registered on every reconnect; OnResult does
 * nothing unless overridden.
 */
package com.ys.libvending

import com.ys.vending.IOnVendingListener

abstract class YsVendingListener: IOnVendingListener.Stub() {
    override fun OnResult(map: Map<Any?, Any?>?) {}
}
