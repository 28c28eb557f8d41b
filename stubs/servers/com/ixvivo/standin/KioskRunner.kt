// STAND-IN for the kiosk device itself: runs the app under Robolectric (the host here) with every
// stand-in, until told to stop. Not a test (surefire's includes don't match it): `main` runs it
// through JUnitCore in a forked JVM (`run.sh`). It starts, in order, the MQTT broker, the products
// API and inventory webhook, the pty pair and the card terminal, writes the settings that point the
// app at them (as provisioning would), then launches VendingApplication and MainActivity, starts the
// services the app asks for, draws the screen to PNGs and reads commands appended to a file.
package com.ixvivo.standin

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.ixvivo.MainActivity
import com.ixvivo.MqttService
import com.ixvivo.WatchdogService
import com.ixvivo.config.AppConfig
import com.ixvivo.legacy.MenuSettingsStandJsActivity
import com.tallanor.drivers.control.TcnDrivesAidlControl
import com.ys.vending.service.YsService
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.nio.file.Files
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h1280dp-port-mdpi")
class KioskRunner {
    @get:Rule val compose = createEmptyComposeRule()
    private val dir = File(System.getProperty("run.dir", "target/run")).absoluteFile.apply { mkdirs() }
    private val shots = File(dir, "screenshots").apply { mkdirs() }
    private var legacy: ActivityController<MenuSettingsStandJsActivity>? = null

    @Test
    fun run() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val broker = LocalBroker(System.getProperty("run.mqttPort", "1883").toInt())
        val products = ProductsApiStandIn()
        val webhook = InventoryWebhookStandIn()
        val pty = PtyPair(Files.createTempDirectory("kiosk-mdb").toFile())
        val terminal = VmcTerminalStandIn(pty.terminalEnd)
        // `kill <pid>` ends the JVM through its shutdown hooks: take the broker and socat along
        Runtime.getRuntime().addShutdownHook(Thread { pty.close(); broker.close() })
        // provisioning: point the app at this machine's servers and serial port
        AppConfig.setMqttServerUri(app, broker.uri)
        AppConfig.setProductsApiUrl(app, products.url)
        AppConfig.setInventorySyncApiUrl(app, webhook.url)
        app.getSharedPreferences("serial_prefs", Context.MODE_PRIVATE).edit().putString("mdb_serial_path", pty.appEnd).commit()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName("com.ys.vending", "com.ys.vending.service.YsService"), YsService.pool)

        val scenario = ActivityScenario.launch(MainActivity::class.java)
        scenario.onActivity { mainActivity = it }
        startRequestedServices(app)
        val commands = File(dir, "commands.txt").apply { writeText("") }
        val code = AppConfig.formatMachineId(AppConfig.getMachineId(app))
        println("KIOSK RUNNING pid=${ProcessHandle.current().pid()} machine=$code")
        println("  commands: append lines to ${commands.path}; screenshots in ${shots.path}")
        println("  MQTT: ${broker.uri}, topics /machine/$code/command and /machine/$code/ack")
        println("  products API ${products.url}, inventory webhook ${webhook.url}, MDB pty ${pty.appEnd}")
        var consumed = 0
        var lastShot = 0L
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                compose.mainClock.advanceTimeBy(50)
                Thread.sleep(50)
                val lines = commands.readLines()
                for (cmd in lines.drop(consumed).map { it.trim() }.filter { it.isNotEmpty() }) {
                    println("command: $cmd")
                    if (cmd == "quit") return
                    try {
                        execute(cmd, terminal)
                    } catch (e: Throwable) {
                        println("command failed: $cmd: $e")
                    }
                }
                consumed = lines.size
                if (System.currentTimeMillis() - lastShot > 3000) {
                    lastShot = System.currentTimeMillis()
                    shot("latest")
                    File(dir, "inventory.txt").writeText(webhook.quantities.entries.joinToString("\n") { "${it.key}=${it.value}" })
                }
            }
        } finally {
            println("KIOSK STOPPING")
            scenario.close()
            terminal.close(); pty.close(); products.close(); webhook.close(); broker.close()
        }
    }

    private fun startRequestedServices(app: Application) {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            when (intent.component?.className) {
                MqttService::class.java.name -> Robolectric.buildService(MqttService::class.java, intent).create().startCommand(0, 1)
                WatchdogService::class.java.name -> Robolectric.buildService(WatchdogService::class.java, intent).create()
            }
        }
    }

    private fun execute(cmd: String, terminal: VmcTerminalStandIn) {
        val arg = cmd.substringAfter(' ', "")
        when (cmd.substringBefore(' ')) {
            "tap" -> {
                // a key of an open dialog wins over the same text on the screen behind it
                val inDialog = compose.onAllNodes(hasText(arg) and hasAnyAncestor(isDialog())).fetchSemanticsNodes().isNotEmpty()
                val matcher = if (inDialog) hasText(arg) and hasAnyAncestor(isDialog()) else hasText(arg)
                compose.onAllNodes(matcher)[0].performClick()
            }
            "type" -> compose.onAllNodes(hasSetTextAction())[0].performTextInput(arg)
            "swipe" -> compose.onRoot().performTouchInput { if (arg == "right") swipeRight() else swipeLeft() }
            "shot" -> shot(arg.ifBlank { "shot" })
            "approve" -> terminal.approve()
            "decline" -> terminal.decline()
            "take" -> TcnDrivesAidlControl.getInstance().takeProduct()
            "failship" -> TcnDrivesAidlControl.getInstance().failNextShip(arg.ifBlank { "motor jammed" })
            "fault" -> TcnDrivesAidlControl.getInstance().addFault(arg.ifBlank { "87" })
            "legacy" -> legacy = Robolectric.buildActivity(MenuSettingsStandJsActivity::class.java).setup()
            "legacytap" -> legacyActivity()?.let { a ->
                val found = ArrayList<View>()
                a.window.decorView.findViewsWithText(found, arg, View.FIND_VIEWS_WITH_TEXT)
                found.firstOrNull()?.performClick()
            }
            else -> println("unknown command: $cmd")
        }
    }

    private fun legacyActivity() = legacy?.get()?.takeIf { !it.isFinishing }

    /** Draws the front window (and any open dialog over it) to shots/<name>.png. */
    private fun shot(name: String) {
        val front = legacyActivity()?.window?.decorView ?: mainDecor() ?: return
        if (front.width == 0) return
        val bmp = Bitmap.createBitmap(front.width, front.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        front.draw(canvas)
        if (legacyActivity() == null) {
            ShadowDialog.getShownDialogs().filter { it.isShowing }.forEach { d ->
                val v = d.window?.decorView ?: return@forEach
                canvas.drawColor(0x66000000)
                canvas.save()
                canvas.translate((front.width - v.width) / 2f, (front.height - v.height) / 2f)
                v.draw(canvas)
                canvas.restore()
            }
        }
        File(shots, "$name.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    private var mainActivity: MainActivity? = null
    private fun mainDecor(): View? = mainActivity?.window?.decorView
}

fun main() {
    val result = JUnitCore.runClasses(KioskRunner::class.java)
    result.failures.forEach { println("FAILURE: ${it.trace}") }
    kotlin.system.exitProcess(if (result.wasSuccessful()) 0 else 1)
}
