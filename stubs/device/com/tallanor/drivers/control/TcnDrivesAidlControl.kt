// STAND-IN for the TCN drive board controller (vendor SDK, not in any registry): a simulated board
// with 60 slots that answers each request by posting, to the Handler given to init(), the Messages
// that MainActivity's TCNCommunicationHandler reads (what / arg1 / arg2 / obj), computed from the
// request. A run or a test steers it with takeProduct(), failNextShip() and setSlotUsable().
package com.tallanor.drivers.control

import android.content.Context
import android.os.Handler
import android.util.Log
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class TcnDrivesAidlControl private constructor() {
    private var handler: Handler? = null
    private var connected = false
    private var configJson: String? = null
    private var productWaiting = false
    private var nextShipFailure: String? = null
    private val unusableSlots = ConcurrentHashMap.newKeySet<Int>()
    private val shipStatus = ConcurrentHashMap<String, Int>()
    private val parameters = ConcurrentHashMap<Int, Int>()
    private val infoStatus = ConcurrentHashMap<Int, Int>()
    private var faults = mutableListOf<String>()
    private var doorOpen = false
    var slotCount = 60
    /** Pause between the messages of one request, as a board takes time to move. */
    var stepDelayMs = 300L
    val requests = CopyOnWriteArrayList<String>()

    fun init(handler: Handler, context: Context) {
        this.handler = handler
        connected = true
        record("init")
    }

    fun isServiceConnected(): Boolean = connected
    fun isCanUse(): Boolean = connected && handler != null
    fun reConnectService() { connected = true; record("reConnectService") }
    fun setConfigJsonData(json: String) { configJson = json }
    fun getConfigJsonData(): String? = configJson
    fun getShipStatus(tradeNo: String): Int = shipStatus[tradeNo] ?: -1
    fun getInfoStatus(type: Int): Int = infoStatus[type] ?: -1
    fun getInfoStatusJson(type: Int): String? =
        infoStatus[type]?.let { JSONObject().put("type", type).put("status", it).toString() }

    // ---- controls for a run or a test ----
    /** The customer takes the product from the delivery port: the board reports "Normal". */
    fun takeProduct() {
        record("takeProduct")
        productWaiting = false
        post(1500, 0, 0, statusText())
    }
    fun failNextShip(reason: String) { nextShipFailure = reason }
    fun setSlotUsable(slot: Int, usable: Boolean) { if (usable) unusableSlots.remove(slot) else unusableSlots.add(slot) }
    fun addFault(description: String) { faults.add(description) }

    private fun slotProblem(slot: Int): String? = when {
        slot !in 1..slotCount -> "slot $slot does not exist"
        slot in unusableSlots -> "slot $slot is faulty"
        else -> null
    }
    private fun statusText() = when {
        productWaiting -> "Please take your product"
        faults.isNotEmpty() -> "Error: ${faults.joinToString()}"
        else -> "Normal"
    }

    // ---- trading ----
    fun ship(slotNo: Int, heart: Int, method: String, amount: String, tradeNo: String, jsonData: String?) {
        record("ship $slotNo $tradeNo")
        val failure = nextShipFailure ?: slotProblem(slotNo)
        nextShipFailure = null
        shipStatus[tradeNo] = 1
        post(1, slotNo, 0, tradeNo)
        if (failure != null) {
            shipStatus[tradeNo] = 3
            post(3, slotNo, 1, failure)
        } else {
            shipStatus[tradeNo] = 2
            productWaiting = true
            post(2, slotNo, 0, tradeNo)
            post(1500, 0, 0, statusText())
        }
    }

    fun shipTest(startSlot: Int, endSlot: Int, heart: Int, slots: CopyOnWriteArrayList<Int>?) {
        record("shipTest $startSlot..$endSlot")
        val list = if (slots.isNullOrEmpty()) (startSlot..endSlot).toList() else slots.toList()
        list.forEachIndexed { i, slot ->
            val problem = slotProblem(slot)
            post(182, slot, if (problem == null) 0 else 1, if (i == list.lastIndex) 0 else 1)
        }
    }

    fun reqSelectSlotNo(slotNo: Int, queryUsable: Boolean) {
        record("reqSelectSlotNo $slotNo $queryUsable")
        val problem = slotProblem(slotNo)
        if (queryUsable) {
            if (problem == null) post(187, slotNo, 0, "slot $slotNo usable") else post(188, slotNo, 1, problem)
        } else {
            if (problem == null) post(150, slotNo, 0, "selected") else post(165, slotNo, 1, problem)
        }
    }

    // ---- queries ----
    fun reqQueryMachineStatus(machineIndex: Int) { record("reqQueryMachineStatus $machineIndex"); post(1500, machineIndex, 0, statusText()) }
    fun reqQueryMachineInfo(machineIndex: Int) { record("reqQueryMachineInfo $machineIndex"); post(1079, 1, machineIndex + 1, "stand-in board v1, $slotCount slots") }
    fun reqQueryInfo() { record("reqQueryInfo"); post(147, 0, 0, "Temperature: ${parameters[TEMPERATURE_ADDRESS] ?: 5} C") }
    fun reqAllInfo() {
        record("reqAllInfo")
        reqQueryInfo()
        post(240, if (doorOpen) 1 else 0, 0, null)
    }
    fun reqQueryWorkStatus(machineIndex: Int, type: Int, jsonData: String?) {
        record("reqQueryWorkStatus $machineIndex $type")
        infoStatus[type] = 0
        post(1085, type, 0, JSONObject().put("machine", machineIndex).put("type", type).put("status", statusText()).toString())
    }
    fun reqQueryParameters(machineIndex: Int, address: Int, data1: Int, data2: Int, jsonData: String?) {
        record("reqQueryParameters $machineIndex $address"); post(271, address, parameters[address] ?: 0, null)
    }
    fun reqQueryParametersOther(driveIndex: Int, address: Int, chn: Int, jsonData: String?) {
        record("reqQueryParametersOther $driveIndex $address"); post(271, address, parameters[address] ?: 0, null)
    }
    fun reqSetParameters(machineIndex: Int, address: Int, data1: Int, data2: Int, data3: Int, data4: Int, jsonData: String?) {
        record("reqSetParameters $machineIndex $address $data1"); setParameter(address, data1)
    }
    fun reqSetParametersOther(driveIndex: Int, address: Int, data1: Int, data2: Int, data3: Int, data4: Int, num: Int, jsonData: String?) {
        record("reqSetParametersOther $driveIndex $address $data1"); setParameter(address, data1)
    }
    private fun setParameter(address: Int, value: Int) {
        if (address < 0) { post(695, address, 3, "address out of range"); return }
        parameters[address] = value
        post(695, address, 0, "")
    }

    // ---- actions ----
    fun reqCleanDriveFaults(machineIndex: Int) {
        record("reqCleanDriveFaults $machineIndex")
        val cleared = faults.size
        faults = mutableListOf()
        post(697, machineIndex, 0, "$cleared fault(s) cleared")
    }
    fun reqFactoryReset(driveIndex: Int, data: Int, jsonData: String?) { parameters.clear(); action("factoryReset", ACTION_FACTORY_RESET, data) }
    fun reqActionDo(driveIndex: Int, actionType: Int, data1: Int, data2: Int, data3: Int, data4: Int, jsonData: String) = action("actionDo", actionType, data1)
    fun reqActionDoOther(driveIndex: Int, actionType: Int, data1: Int, data2: Int, data3: Int, data4: Int, jsonData: String?) = action("actionDoOther", actionType, data1)
    fun reqOpenCool(driveIndex: Int, data1: Int, data2: Int, data3: Int, data4: Int, jsonData: String?) = action("openCool", 1, data1)
    fun reqOpenHeat(driveIndex: Int, data1: Int, data2: Int, data3: Int, data4: Int, jsonData: String?) = action("openHeat", 2, data1)
    fun reqCloseCoolAndHeat(driveIndex: Int, data1: Int, data2: Int, data3: Int, data4: Int, jsonData: String?) = action("closeCoolAndHeat", 3, data1)
    fun reqBackHome(driveIndex: Int, data1: Int, data2: Int, data3: Int, data4: Int, jsonData: String?) = action("backHome", 4, data1)
    fun reqClapboardOpen(driveIndex: Int, data1: Int, jsonData: String?) = action("clapboardOpen", 5, data1)
    fun reqClapboardClose(driveIndex: Int, data1: Int, jsonData: String?) = action("clapboardClose", 6, data1)
    fun reqDetectShip(driveIndex: Int, data1: Int, data2: Int, data3: Int, data4: Int, jsonData: String?) = action("detectShip", 7, data1)
    fun reqDetectLight(driveIndex: Int, data1: Int, data2: Int, data3: Int, data4: Int, jsonData: String?) = action("detectLight", 8, data1)
    fun reqTakeGoodsDoorOpen(driveIndex: Int, data1: Int, data2: Int, data3: Int, data4: Int, jsonData: String?) = action("takeGoodsDoorOpen", 9, data1)
    fun reqTakeGoodsDoorClose(driveIndex: Int, data1: Int, data2: Int, data3: Int, data4: Int, jsonData: String?) = action("takeGoodsDoorClose", 10, data1)
    fun reqMicovenHeatOpen(driveIndex: Int, data1: Int, data2: Int, data3: Int, data4: Int, jsonData: String?) = action("micovenHeatOpen", 11, data1)
    fun reqMicovenHeatClose(driveIndex: Int, data1: Int, data2: Int, data3: Int, data4: Int, jsonData: String?) = action("micovenHeatClose", 12, data1)
    fun reqLightOn(driveIndex: Int, data1: Int, data2: Int, data3: Int, data4: Int, jsonData: String?) = action("lightOn", 13, data1)
    fun reqLightOff(driveIndex: Int, data1: Int, data2: Int, data3: Int, data4: Int, jsonData: String?) = action("lightOff", 14, data1)
    fun reqDoorOpen(driveIndex: Int, data1: Int, data2: Int, data3: Int, data4: Int, jsonData: String?) { doorOpen = true; action("doorOpen", 15, data1) }
    fun reqDoorClose(driveIndex: Int, data1: Int, data2: Int, data3: Int, data4: Int, jsonData: String?) { doorOpen = false; action("doorClose", 16, data1) }
    fun reqUploadInfo(machineIndex: Int, type: Int) { record("reqUploadInfo $machineIndex $type"); post(144, machineIndex, type, true) }
    fun reqUpdate(machineIndex: Int, type: Int, data1: Int, data2: Int, jsonData: String?) = action("update", type, data1)

    /** An action runs as the board reports it: start (671), doing (672), success (673), end (671). */
    private fun action(name: String, actionType: Int, data1: Int) {
        record("$name $actionType $data1")
        post(671, 0, actionType, name)
        post(672, actionType, data1, "$name running")
        post(673, actionType, data1, "$name done")
        post(671, 1, actionType, name)
    }

    /** The messages of one request follow each other a step apart. */
    private var step = 0
    private fun post(what: Int, arg1: Int, arg2: Int, obj: Any?) {
        val h = handler ?: run { Log.w(TAG, "not initialised: what=$what dropped"); return }
        h.sendMessageDelayed(h.obtainMessage(what, arg1, arg2, obj), ++step * stepDelayMs)
    }
    private fun record(request: String) { step = 0; requests.add(request); Log.i(TAG, request) }

    companion object {
        private const val TAG = "TcnDrivesStandIn"
        private const val TEMPERATURE_ADDRESS = 1
        private const val ACTION_FACTORY_RESET = 99
        private val instance = TcnDrivesAidlControl()
        @JvmStatic fun getInstance(): TcnDrivesAidlControl = instance
    }
}
