/*
 * Calls the MDB tools directly over a PtyPair. In the first test, MdbPortInitializer runs diagnose
 * on the port, then sends a hand-built probe frame with sendAndWait and checks the terminal's
 * reply before stopping. The second test checks MdbProtocol frame building, checksums and hex
 * parsing without any port. The third test gives MdbManager a listener, writes single byte chunks
 * from the terminal end, and expects each to be reported as an ack, a nak or a data packet.
 */
package com.ixvivo.hardware

import android.app.Application
import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.ixvivo.hardware.mdb.MdbPortInitializer
import com.ixvivo.hardware.mdb.MdbProtocol
import com.ixvivo.pumpUntil
import com.ixvivo.standin.PtyPair
import com.ixvivo.standin.VmcTerminalStandIn
import com.tallanor.drivers.control.MdbListener
import com.tallanor.drivers.control.MdbManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.FileOutputStream
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList

/** X2: the raw MDB tools over the serial stand-in (they have no caller in the app; called here). */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MdbToolsTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun portInitializerSendsAFrameAndGetsTheTerminalsAnswer() {
        PtyPair(Files.createTempDirectory("mdb").toFile()).use { pty ->
            VmcTerminalStandIn(pty.terminalEnd).use { terminal ->
                app.getSharedPreferences("serial_prefs", Context.MODE_PRIVATE).edit().putString("mdb_serial_path", pty.appEnd).commit()
                // diagnose returns a text report. The assertion prints it as the message and needs
                // both the direct open and the started port status in it.
                val diag = MdbPortInitializer.diagnose(app, pty.appEnd, 9600)
                assertTrue(diag, diag.contains("direct open: ok") && diag.contains("MDB port status: started"))
                // a status probe frame as RawMdbMonitor builds it: STX, len, cmd 5, 0, sn 7, JSON, ETX, CRC
                val probe = frame(0x05, 7, "{\"OPT\":4,\"OPTSTA\":0}")
                // Waits up to 2000 ms and returns null if no reply arrives, which assertNotNull
                // turns into a failure.
                val reply = MdbPortInitializer.sendAndWait(probe, 2000)
                assertNotNull(reply)
                // The test expects 0x85 at offset 3, which is the probe's command 0x05 with bit 7
                // set. It also expects the probe's serial number 7 at offset 5.
                assertEquals(0x85, reply!![3].toInt() and 0xFF)
                assertEquals(7, reply[5].toInt())
                assertTrue(String(reply).contains("\"OPTSTA\":0"))
                // stop() is called only for its effect; the test then checks that status() reads
                // stopped.
                assertEquals("MDB port status: stopped", MdbPortInitializer.stop().let { MdbPortInitializer.status() })
                assertTrue(terminal.received.contains("{\"OPT\":4,\"OPTSTA\":0}"))
            }
        }
    }

    @Test
    fun mdbProtocolFramesAndHexParsing() {
        val f = MdbProtocol.buildFrame(0x13, byteArrayOf(1, 2))
        // The last byte of a built frame must equal checksum() over all the bytes before it.
        assertEquals(MdbProtocol.checksum(f, f.size - 1), f.last())
        // parseHexBytes returns a Pair: the bytes in first on success, and a non-null second (the
        // error) for input that is not hex.
        assertEquals(listOf<Byte>(0x0A, 0x1F), MdbProtocol.parseHexBytes("0A 1F").first!!.toList())
        assertNotNull(MdbProtocol.parseHexBytes("zz").second)
    }

    @Test
    fun mdbManagerReportsAckNakAndData() {
        PtyPair(Files.createTempDirectory("mdb").toFile()).use { pty ->
            val events = CopyOnWriteArrayList<String>()
            val manager = MdbManager.getInstance()
            manager.setListener(object : MdbListener {
                override fun onMdbLog(logMsg: String) {}
                override fun onMdbError(errorMsg: String) { events.add("error $errorMsg") }
                override fun onMdbAckReceived(commandSent: Byte) { events.add("ack") }
                override fun onMdbNakReceived(commandSent: Byte) { events.add("nak") }
                override fun onMdbDataPacketReceived(data: ByteArray) { events.add("data ${data.size}") }
            })
            manager.initialize(pty.appEnd, 9600)
            FileOutputStream(pty.terminalEnd).use { device ->
                for ((bytes, expected) in listOf(byteArrayOf(0x00) to "ack", byteArrayOf(0xFF.toByte()) to "nak", byteArrayOf(1, 2, 3) to "data 3")) {
                    device.write(bytes); device.flush()
                    pumpUntil(expected) { expected in events }
                }
            }
            // Shut down inside the use block, so the manager lets go of the port before the pty
            // closes.
            manager.shutdown()
        }
    }

    /**
     * Frame layout: STX 0x02, 0, a length byte, cmd, 0, sn, the JSON bytes, ETX 0x03, then two CRC
     * bytes. The length counts cmd, 0 and sn plus the JSON, so the 20-byte probe text gives 23.
     */
    private fun frame(cmd: Int, sn: Int, json: String): ByteArray {
        val data = json.toByteArray()
        val body = byteArrayOf(0x02, 0, (3 + data.size).toByte(), cmd.toByte(), 0, sn.toByte()) + data + byteArrayOf(0x03)
        // The CRC is reflected CRC-16 with start value 0xFFFF and polynomial 0xA001, taken over
        // the whole body from STX to ETX.
        var crc = 0xFFFF
        for (b in body) {
            crc = crc xor (b.toInt() and 0xFF)
            repeat(8) { crc = if (crc and 1 != 0) (crc shr 1) xor 0xA001 else crc shr 1 }
        }
        // The high CRC byte goes first, then the low byte, which is truncated by toByte.
        return body + byteArrayOf((crc shr 8).toByte(), crc.toByte())
    }
}
