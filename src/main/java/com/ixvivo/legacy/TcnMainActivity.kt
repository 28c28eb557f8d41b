package com.ixvivo.legacy

import android.app.Activity
import android.os.Bundle
import com.ys.libvending.YsVendingIF

/** Base of the legacy XML screens: they talk to the YS vending service, so it is bound first. */
open class TcnMainActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs on every screen's onCreate, with the application context; the map passes this app's
        // package name to the service.
        YsVendingIF.instance.initialize(applicationContext, mutableMapOf("PackageName" to packageName))
    }
}
