package com.ixvivo

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.ixvivo.config.AppConfig
import com.ixvivo.hardware.mdb.RawMdbMonitor
import com.ixvivo.standin.InventoryWebhookStandIn
import com.ixvivo.standin.ProductsApiStandIn
import com.ixvivo.standin.PtyPair
import com.ixvivo.standin.VmcTerminalStandIn
import java.io.File
import java.nio.file.Files

/**
 * The app as it runs on a machine, with its servers and devices replaced by the stand-ins: the
 * settings that point it at them are written first, as a provisioning step would, then
 * MainActivity starts through the real Hilt graph.
 */
class AppFixture : AutoCloseable {
    val app: Application = ApplicationProvider.getApplicationContext()
    val productsApi = ProductsApiStandIn()
    val webhook = InventoryWebhookStandIn()
    /**
     * Each fixture gets its own temp directory, so the device paths of parallel or repeated tests
     * do not collide.
     */
    val pty = PtyPair(Files.createTempDirectory("mdb").toFile())
    val terminal = VmcTerminalStandIn(pty.terminalEnd)
    lateinit var scenario: ActivityScenario<MainActivity>
    lateinit var activity: MainActivity

    fun launch(): AppFixture {
        // AppConfig keeps the first context of the process; under Robolectric every test has a
        // new Application in the same JVM, so point it at this one.
        AppConfig::class.java.getDeclaredField("appContext").apply { isAccessible = true }.set(null, app)
        AppConfig.setProductsApiUrl(app, productsApi.url)
        AppConfig.setInventorySyncApiUrl(app, webhook.url)
        // commit, not apply, so the serial path is written before the activity starts and opens
        // the port.
        app.getSharedPreferences("serial_prefs", Context.MODE_PRIVATE).edit().putString("mdb_serial_path", pty.appEnd).commit()
        // Every setting above has to be in place before this launch; MainActivity reads them as it
        // starts.
        scenario = ActivityScenario.launch(MainActivity::class.java)
        scenario.onActivity { activity = it }
        return this
    }

    /** Waits until the synced product pages are on screen and the loading overlay is gone. */
    fun awaitPages(compose: ComposeTestRule) = pumpUntil("products on screen", timeoutMs = 30_000) {
        // All three conditions must hold at once: a product is shown and neither the loading nor
        // the syncing text remains.
        compose.onAllNodesWithTextCount("Cola") > 0 && compose.onAllNodesWithTextCount("Loading", substring = true) == 0 &&
            compose.onAllNodesWithTextCount("Syncing", substring = true) == 0
    }

    /** Draws the activity window to a PNG under target/screenshots. */
    fun screenshot(name: String, view: View = activity.window.decorView): File {
        // The view must already be laid out; a width or height of 0 makes createBitmap throw
        // IllegalArgumentException.
        val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bmp))
        // The relative path resolves against the test's working directory.
        val f = File("target/screenshots/$name.png").apply { parentFile.mkdirs() }
        f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return f
    }

    override fun close() {
        // scenario is only set once launch has run, so close works whether or not launch was
        // called.
        if (::scenario.isInitialized) scenario.close()
        RawMdbMonitor.stop()
        terminal.close()
        pty.close()
        productsApi.close()
        webhook.close()
    }
}
