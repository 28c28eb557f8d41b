/*
 * Base class for callbacks passed to ship, doPay and doSomething; OnResult ignores results unless
 * overridden.
 */
package com.ys.libvending

import com.ys.vending.IOnResultListener

abstract class YsResultListener: IOnResultListener.Stub() {
    override fun OnResult(map: Map<Any?, Any?>?) {}
}
