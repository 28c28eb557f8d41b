/*
 * Puts every drive-board operation the app uses behind one interface, so callers and tests can
 * depend on it instead of on the controller singleton. The calls form groups: set-up through init,
 * dispensing through ship and shipTest, req* commands that return nothing, and getters that return
 * a value at once (getShipStatus, getInfoStatus, getInfoStatusJson, getConfigJsonData, isCanUse,
 * isServiceConnected). The interface itself sets no call order and checks no argument ranges.
 */
package com.ixvivo.hardware.drive

import android.content.Context
import android.os.Handler
import java.util.concurrent.CopyOnWriteArrayList

/**
 * TCN drive board as an injectable boundary.
 *
 * The production implementation binds to the `TcnDrivesAidlControl`
 * singleton.
 */
interface TcnDriveGateway {

    /**
     * Set-up entry point; the shown implementation hands both arguments straight to the
     * controller's init.
     */
    fun init(handler: Handler, context: Context)

    // ---- Core trading ----

    /** Issues the dispense command for [slotNo]. */
    fun ship(slotNo: Int, heart: Int, method: String, amount: String, tradeNo: String, jsonData: String?)

    /** Whether the drive board can be used. */
    fun isCanUse(): Boolean

    /**
     * Returns nothing, so whether reconnecting worked can only be learned by asking
     * isServiceConnected afterwards.
     */
    fun reConnectService()

    fun isServiceConnected(): Boolean

    /** Ship result reported for [tradeNo]. */
    fun getShipStatus(tradeNo: String): Int

    // ---- Querying ----

    fun getInfoStatusJson(type: Int): String?

    fun getInfoStatus(type: Int): Int

    /**
     * The query requests return Unit, so no answer comes back from the call itself.
     */
    fun reqQueryMachineStatus(machineIndex: Int)

    fun reqQueryMachineInfo(machineIndex: Int)

    fun reqQueryInfo()

    fun reqAllInfo()

    fun reqQueryWorkStatus(machineIndex: Int, type: Int, jsonData: String?)

    fun reqQueryParameters(machineIndex: Int, address: Int, data1: Int, data2: Int, jsonData: String?)

    /**
     * Takes four data words, where reqQueryParameters takes two; all are plain Ints with no range
     * check at this layer.
     */
    fun reqSetParameters(machineIndex: Int, address: Int, data1: Int, data2: Int, data3: Int, data4: Int, jsonData: String?)

    fun reqQueryParametersOther(driveIndex: Int, address: Int, chn: Int, jsonData: String?)

    /**
     * Unlike reqSetParameters, this adds a trailing num argument after the four data words.
     */
    fun reqSetParametersOther(driveIndex: Int, address: Int, data1: Int, data2: Int, data3: Int, data4: Int, num: Int, jsonData: String?)

    // ---- Config file I/O ----

    fun setConfigJsonData(json: String)

    /**
     * Nullable, so callers must handle a missing config and can't assume setConfigJsonData was
     * called.
     */
    fun getConfigJsonData(): String?

    // ---- Actions / maintenance ----

    fun reqFactoryReset(driveIndex: Int, data: Int, jsonData: String?)

    fun reqSelectSlotNo(slotNo: Int, queryUsable: Boolean)

    /**
     * jsonData is non-null here, unlike every other method in this interface that takes jsonData.
     */
    fun reqActionDo(driveIndex: Int, actionType: Int, data1: Int, data2: Int, data3: Int, data4: Int, jsonData: String)

    fun reqActionDoOther(driveIndex: Int, actionType: Int, data1: Int, data2: Int, data3: Int, data4: Int, jsonData: String?)

    fun reqCleanDriveFaults(machineIndex: Int)

    fun reqOpenCool(driveIndex: Int, data1: Int, data2: Int, data3: Int, data4: Int, jsonData: String?)

    fun reqOpenHeat(driveIndex: Int, data1: Int, data2: Int, data3: Int, data4: Int, jsonData: String?)

    fun reqCloseCoolAndHeat(driveIndex: Int, data1: Int, data2: Int, data3: Int, data4: Int, jsonData: String?)

    fun reqBackHome(driveIndex: Int, data1: Int, data2: Int, data3: Int, data4: Int, jsonData: String?)

    /**
     * The clapboard calls take a single data word, while the neighbouring device actions take
     * four.
     */
    fun reqClapboardOpen(driveIndex: Int, data1: Int, jsonData: String?)

    fun reqClapboardClose(driveIndex: Int, data1: Int, jsonData: String?)

    fun reqDetectShip(driveIndex: Int, data1: Int, data2: Int, data3: Int, data4: Int, jsonData: String?)

    fun reqDetectLight(driveIndex: Int, data1: Int, data2: Int, data3: Int, data4: Int, jsonData: String?)

    fun reqTakeGoodsDoorOpen(driveIndex: Int, data1: Int, data2: Int, data3: Int, data4: Int, jsonData: String?)

    fun reqTakeGoodsDoorClose(driveIndex: Int, data1: Int, data2: Int, data3: Int, data4: Int, jsonData: String?)

    fun reqMicovenHeatOpen(driveIndex: Int, data1: Int, data2: Int, data3: Int, data4: Int, jsonData: String?)

    fun reqMicovenHeatClose(driveIndex: Int, data1: Int, data2: Int, data3: Int, data4: Int, jsonData: String?)

    fun reqLightOn(driveIndex: Int, data1: Int, data2: Int, data3: Int, data4: Int, jsonData: String?)

    fun reqLightOff(driveIndex: Int, data1: Int, data2: Int, data3: Int, data4: Int, jsonData: String?)

    fun reqDoorOpen(driveIndex: Int, data1: Int, data2: Int, data3: Int, data4: Int, jsonData: String?)

    fun reqDoorClose(driveIndex: Int, data1: Int, data2: Int, data3: Int, data4: Int, jsonData: String?)

    // ---- Self-test / updates ----

    fun shipTest(startSlot: Int, endSlot: Int, heart: Int, slots: CopyOnWriteArrayList<Int>?)

    fun reqUploadInfo(machineIndex: Int, type: Int)

    fun reqUpdate(machineIndex: Int, type: Int, data1: Int, data2: Int, jsonData: String?)
}
