/*
 * Runs MqttService against a LocalBroker while an AppFixture runs the app. An Operator client
 * publishes on the command topic and records what arrives on the ack, error and heartbeat topics.
 * setUp points the MQTT URI at the broker before launch, then waits for a heartbeat with this
 * machine's id, so every test starts with a connected service. The command helper sends a text and
 * returns the first new message with the expected prefix. The tests cover drive queries, a slot
 * sweep, parameters, a silent board, config and power loss, and an app update.
 */
package com.ixvivo.mqtt

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.ixvivo.AppFixture
import com.ixvivo.MqttService
import com.ixvivo.PowerReceiver
import com.ixvivo.config.AppConfig
import com.ixvivo.config.AppSecrets
import com.ixvivo.data.db.ProductDatabase
import com.ixvivo.pumpUntil
import com.ixvivo.standin.LocalBroker
import com.ixvivo.standin.Operator
import com.tallanor.drivers.control.TcnDrivesAidlControl
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.io.File
import java.time.Duration

/** M1/M2 through MqttService and a local broker, with MainActivity's drive handler carrying the replies. */
@RunWith(RobolectricTestRunner::class)
class MqttManagerTest {
    private val broker = LocalBroker()
    private lateinit var fixture: AppFixture
    private lateinit var service: ServiceController<MqttService>
    private lateinit var operator: Operator
    private val secrets = AppSecrets()

    @Before
    fun setUp() {
        fixture = AppFixture()
        // Must run before fixture.launch() so the app connects to this broker's URI.
        AppConfig.setMqttServerUri(fixture.app, broker.uri)
        fixture.launch()
        operator = Operator(broker.uri, secrets.ackTopic, secrets.errorTopic, secrets.heartbeatTopic)
        // The service is created and started with flags 0 and start id 1, the same path the system
        // would take.
        service = Robolectric.buildService(MqttService::class.java).create().startCommand(0, 1)
        pumpUntil("heartbeat") { operator.heard.any { it.contains("\"machine_id\":\"${secrets.machineCode}\"") } }
    }

    @After
    fun tearDown() {
        service.destroy()
        operator.close()
        fixture.close()
        broker.close()
    }

    private fun command(text: String, expected: String): String {
        // Only messages after this send count, which skips earlier heartbeats and replies.
        val before = operator.heard.size
        operator.send(secrets.commandTopic, text)
        pumpUntil("ack for '$text'") { operator.heard.drop(before).any { it.startsWith(expected) } }
        // Returns the first matching message so that callers can assert the full ack text.
        return operator.heard.drop(before).first { it.startsWith(expected) }
    }

    @Test
    fun statusCommandIsAnsweredFromTheDriveBoard() {
        assertEquals("Machine Status: Normal", command("status", "Machine Status"))
        // The answers come from the drive board through MainActivity's handler, not from the
        // service itself.
        assertEquals("TempInfo: Temperature: 5 C", command("TEMP", "TempInfo"))
    }

    @Test
    fun slotCheckSweepMarksFaultySlotsOutOfOrder() {
        // Marks slot 2 as unusable on the drive control shared through getInstance().
        TcnDrivesAidlControl.getInstance().setSlotUsable(2, false)
        try {
            val ack = command("checkslots 1,3", "SlotCheck")
            // The ack must match this exact summary text.
            assertEquals("SlotCheck: checked=3 ok=2 failed=2(err=1 slot 2 is faulty)", ack)
            // The sweep stores slot 2 as out of order in the product database.
            assertTrue(ProductDatabase(fixture.app).getProductBySlot(2)!!.isOutOfOrder)
        } finally {
            // Restored in finally so that later tests see a working slot 2.
            TcnDrivesAidlControl.getInstance().setSlotUsable(2, true)
        }
    }

    @Test
    fun parametersAreSetThenScanned() {
        assertEquals("SetParameters: address=5 status=0 err=", command("setparam 0,5,42", "SetParameters"))
        assertEquals("ParameterScan: 4=0 5=42 6=0", command("scanparams 4,6", "ParameterScan"))
        assertEquals("QueryParameters: address=5 value=42", command("getparam 0,5", "QueryParameters"))
    }

    @Test
    fun aQueryWithNoReplyTimesOutWithAnAck() {
        // a board that stays silent: its messages go nowhere
        TcnDrivesAidlControl.getInstance().init(Handler(Looper.getMainLooper()), fixture.app)
        val before = operator.heard.size
        operator.send(secrets.commandTopic, "info")
        Thread.sleep(500)
        // The sleep lets the command arrive. Idling the main looper for 16 s then runs the delayed
        // timeout, which must publish this exact text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16))
        pumpUntil("timeout ack") { operator.heard.drop(before).any { it == "Timeout: 'info' got no reply" } }
    }

    @Test
    fun configCommandsAndPowerLoss() {
        assertEquals("SetSupport: 0400 111 222", command("setsupport 0400 111 222", "SetSupport"))
        // setsupport stores the number given after the keyword in AppConfig.
        assertEquals("0400 111 222", AppConfig.getSupportNumber(fixture.app))
        val before = operator.heard.size
        // The receiver is called directly with ACTION_SHUTDOWN; no broadcast is sent.
        PowerReceiver().onReceive(fixture.app, Intent(Intent.ACTION_SHUTDOWN))
        pumpUntil("power lost") { operator.heard.drop(before).contains("Power Lost") }
    }

    @Test
    fun appUpdateSnapshotsProductsPausesTheWatchdogAndReportsTheInstall() {
        // The update snapshot needs the synced products, so the test waits up to 30 s until all 15
        // are stored.
        pumpUntil("products synced", timeoutMs = 30_000) { ProductDatabase(fixture.app).getProductCount() == 15 }
        val url = fixture.productsApi.baseUrl + "/images/1.png" // any file stands for the APK
        val ack = command("update $url", "App update from $url")
        assertTrue(ack, ack.contains("Snapshot: 15 products saved"))
        // The downloaded file cannot be installed, so the ack reports a failure. The snapshot file
        // and the watchdog pause checked below must exist anyway.
        assertTrue(ack, ack.contains("Install failed"))
        val snapshot = File(fixture.app.filesDir, "products_upgrade_snapshot.json").readText()
        assertTrue(snapshot.contains("\"name\":\"Cola\""))
        // The pause time defaults to 0 if it was never written, so this fails unless the update
        // stored a time in the future.
        val pausedUntil = fixture.app.getSharedPreferences("watchdog_prefs", Context.MODE_PRIVATE).getLong("pause_until_ms", 0)
        assertTrue(pausedUntil > System.currentTimeMillis())
    }
}
