// STAND-IN for the YS vending service (a separate vendor app, com.ys.vending): its binder pool
// hands out an IYsVending (code 1) that keeps a small cash device (coin/bill acceptor enabled or not,
// a change balance, one card payment at a time) and answers each request with a result map computed
// from it, pushing CanChangeBalance (CmdType 72) to the registered listeners when the balance moves.
// Under Robolectric the host binds it for the component YsVendingIF asks for (see README).
package com.ys.vending.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.ys.vending.IBinderPool
import com.ys.vending.IOnResultListener
import com.ys.vending.IOnVendingListener
import com.ys.vending.IYsVending
import java.util.concurrent.CopyOnWriteArrayList

class YsService : Service() {
    override fun onBind(intent: Intent?): IBinder = pool

    companion object {
        val vending = Vending()
        val pool: IBinder = object : IBinderPool.Stub() {
            override fun queryBinder(binderCode: Int): IBinder? = if (binderCode == 1) vending else null
        }
    }

    class Vending : IYsVending.Stub() {
        private val listeners = CopyOnWriteArrayList<IOnVendingListener>()
        /** Every request map received, newest last. */
        val requests = CopyOnWriteArrayList<Map<*, *>>()
        var acceptorEnabled = false
            private set
        /** Change the device can pay out, in currency units. */
        var changeBalance = 5
            private set
        private var paymentTransId: String? = null

        override fun init(map: Map<*, *>?): Int = 0
        override fun deInit() {}
        override fun registerListener(l: IOnVendingListener?) { if (l != null && l !in listeners) listeners.add(l) }
        override fun unregisterListener(l: IOnVendingListener?) { listeners.remove(l) }
        override fun sendMessage(map: Map<*, *>?): Int = 0
        override fun ship(map: Map<*, *>?, l: IOnResultListener?) = doSomething(map, l)
        override fun doPay(map: Map<*, *>?, l: IOnResultListener?) = doSomething(map, l)

        override fun get(map: Map<*, *>?): Map<*, *> =
            if (map?.get("VarInfo") == "CashBalanceInfo") hashMapOf("CanChangeBalance" to changeBalance.toString()) else hashMapOf<String, Any>()

        override fun doSomething(map: Map<*, *>?, l: IOnResultListener?) {
            val req = map ?: emptyMap<Any, Any>()
            requests.add(req)
            val cmd = (req["CmdType"] as? Number)?.toInt() ?: -1
            val result = hashMapOf<String, Any?>("MsgType" to req["MsgType"], "CmdType" to cmd, "TransId" to req["TransId"])
            val code = when (if ((req["MsgType"] as? Number)?.toInt() == 3) 1 else cmd) {
                1 -> { result["Status"] = if (acceptorEnabled) 1 else 0; result["DeviceType"] = req["DeviceType"]; 0 }
                0x50 -> { // pay out change
                    val amount = req["amount"].toString().toIntOrNull() ?: 0
                    if (amount in 1..changeBalance) { changeBalance -= amount; result["Amount"] = amount; pushBalance(); 0 } else 4
                }
                0x51, 0x52 -> { acceptorEnabled = req["enableHexData"] != "0000"; result["Status"] = if (acceptorEnabled) 1 else 0; 0 }
                0x14 -> { paymentTransId = req["TransId"]?.toString(); result["SlotNo"] = req["slotNo"]; result["Amount"] = req["amount"]; 3 }
                0x16 -> if (paymentTransId != null) { paymentTransId = null; 0 } else 4
                else -> { result["ErrMsg"] = "unknown command $cmd"; 4 }
            }
            result["ResultCode"] = code.toString()
            l?.OnResult(result)
        }

        private fun pushBalance() {
            val event = hashMapOf<String, Any>("CmdType" to 72, "CanChangeBalance" to changeBalance.toString())
            listeners.forEach { it.OnResult(event) }
        }
    }
}
