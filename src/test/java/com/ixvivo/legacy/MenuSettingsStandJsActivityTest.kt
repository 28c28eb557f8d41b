/*
 * Starts MenuSettingsStandJsActivity under Robolectric with the YsService component bound to
 * YsService.pool, then clicks each test button. After each click it checks the last request map
 * recorded by YsService.vending, plus its changeBalance and acceptorEnabled state. It also checks
 * that the results were written to MachineInfoLogger. The main looper is idled before any press so
 * the binding and delayed init have run, and the back button must finish the activity.
 */
package com.ixvivo.legacy

import android.app.Application
import android.content.ComponentName
import android.os.Looper
import android.widget.Button
import androidx.test.core.app.ApplicationProvider
import com.ixvivo.MachineInfoLogger
import com.ixvivo.R
import com.ys.vending.service.YsService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** X1: the legacy payment test screen against the YS vending service stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MenuSettingsStandJsActivityTest {
    @Test
    fun eachButtonReachesTheVendingServiceAndBackCloses() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Robolectric hands this binder to any bindService call for the component, so the activity
        // connects in-process.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName("com.ys.vending", "com.ys.vending.service.YsService"), YsService.pool,
        )
        val vending = YsService.vending
        val controller = Robolectric.buildActivity(MenuSettingsStandJsActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)) // bound, then init after 1 s
        val activity = controller.get()
        // Returns the newest recorded request, so each click must issue its request synchronously,
        // before performClick returns.
        fun press(id: Int): Map<*, *> {
            activity.findViewById<Button>(id)!!.performClick()
            return vending.requests.last()
        }

        assertEquals(80, press(R.id.standjs_refund)["CmdType"])
        // After the refund request, the vending object's changeBalance reads 4.
        assertEquals(4, vending.changeBalance)
        // Enable and disable send the hex masks "FFFF" and "0000" and switch acceptorEnabled on
        // and off.
        assertEquals("FFFF", press(R.id.standjs_enable_billandcoin)["enableHexData"])
        assertTrue(vending.acceptorEnabled)
        assertEquals("0000", press(R.id.standjs_disable_billandcoin)["enableHexData"])
        assertEquals(false, vending.acceptorEnabled)
        val pay = press(R.id.standjs_req_pay)
        // The pay request carries slot 1, the amount as the string "1", and a 60 timeout.
        assertEquals(listOf(20, 1, "1", 60), listOf(pay["CmdType"], pay["slotNo"], pay["amount"], pay["secPayTimeOut"]))
        assertEquals(22, press(R.id.standjs_req_cancel_pay)["CmdType"])
        assertEquals(70001, press(R.id.standjs_req_query_status)["DeviceType"])
        val log = MachineInfoLogger.getRecentLogs(200)
        // Result callbacks are logged under each button's name. The refund result logs
        // ResultCode=0 and the pay result ResultCode=3, searched in the last 200 log lines.
        assertTrue(log, log.contains("standjs_refund OnResult() map:") && log.contains("ResultCode=0"))
        assertTrue(log, log.contains("standjs_req_pay OnResult() map:") && log.contains("ResultCode=3"))

        activity.findViewById<Button>(R.id.title_bar_back)!!.performClick()
        assertTrue(activity.isFinishing)
    }
}
