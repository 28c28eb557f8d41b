/*
 * Implements the drive gateway by forwarding each call, arguments in the same order, to one
 * TcnDrivesAidlControl instance fetched when the object is built. Getter results are returned
 * unchanged, and no argument is checked, converted or defaulted on the way. As a @Singleton with
 * an @Inject constructor, one gateway is shared across its injection scope, and all its calls
 * reach the same controller reference.
 */
package com.ixvivo.hardware.drive

import android.content.Context
import android.os.Handler
import com.tallanor.drivers.control.TcnDrivesAidlControl
import java.util.concurrent.CopyOnWriteArrayList
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Production [TcnDriveGateway]: a 1:1 passthrough to the
 * `TcnDrivesAidlControl` singleton. No logic lives here.
 */
@Singleton
class TcnDriveGatewayImpl @Inject constructor() : TcnDriveGateway {
    /**
     * Resolved once at construction via getInstance; every override goes through this same
     * reference rather than looking the instance up per call.
     */
    private val controller: TcnDrivesAidlControl = TcnDrivesAidlControl.getInstance()

    /**
     * Passes the caller's Handler and Context as they are; the gateway keeps no field for either.
     */
    override fun init(handler: Handler, context: Context) {
        controller.init(handler, context)
    }

    /**
     * slotNo, heart, method, amount and tradeNo go through untouched; amount stays a String, so
     * any formatting is the caller's job. The same tradeNo is what getShipStatus later takes.
     */
    override fun ship(slotNo: Int, heart: Int, method: String, amount: String, tradeNo: String, jsonData: String?) {
        controller.ship(slotNo, heart, method, amount, tradeNo, jsonData)
    }

    /**
     * slots is handed over as the same list object, not a copy, and may be null; startSlot and
     * endSlot are neither ordered nor checked here.
     */
    override fun shipTest(startSlot: Int, endSlot: Int, heart: Int, slots: CopyOnWriteArrayList<Int>?) {
        controller.shipTest(startSlot, endSlot, heart, slots)
    }

    override fun reqQueryMachineStatus(machineIndex: Int) {
        controller.reqQueryMachineStatus(machineIndex)
    }

    override fun reqQueryMachineInfo(machineIndex: Int) {
        controller.reqQueryMachineInfo(machineIndex)
    }

    override fun reqQueryInfo() {
        controller.reqQueryInfo()
    }

    override fun reqAllInfo() {
        controller.reqAllInfo()
    }

    override fun reqQueryWorkStatus(machineIndex: Int, type: Int, jsonData: String?) {
        controller.reqQueryWorkStatus(machineIndex, type, jsonData)
    }

    /**
     * Forwards two data words; reqSetParameters below forwards four for the same machineIndex and
     * address.
     */
    override fun reqQueryParameters(machineIndex: Int, address: Int, data1: Int, data2: Int, jsonData: String?) {
        controller.reqQueryParameters(machineIndex, address, data1, data2, jsonData)
    }

    override fun reqSetParameters(machineIndex: Int, address: Int, data1: Int, data2: Int, data3: Int, data4: Int, jsonData: String?) {
        controller.reqSetParameters(machineIndex, address, data1, data2, data3, data4, jsonData)
    }

    override fun reqQueryParametersOther(driveIndex: Int, address: Int, chn: Int, jsonData: String?) {
        controller.reqQueryParametersOther(driveIndex, address, chn, jsonData)
    }

    /**
     * num is passed last, after the four data words, matching the controller's parameter order.
     */
    override fun reqSetParametersOther(driveIndex: Int, address: Int, data1: Int, data2: Int, data3: Int, data4: Int, num: Int, jsonData: String?) {
        controller.reqSetParametersOther(driveIndex, address, data1, data2, data3, data4, num, jsonData)
    }

    override fun reqFactoryReset(driveIndex: Int, data: Int, jsonData: String?) {
        controller.reqFactoryReset(driveIndex, data, jsonData)
    }

    override fun reqSelectSlotNo(slotNo: Int, queryUsable: Boolean) {
        controller.reqSelectSlotNo(slotNo, queryUsable)
    }

    /**
     * jsonData can't be null here, so a caller holding a nullable value has to resolve it before
     * calling.
     */
    override fun reqActionDo(driveIndex: Int, actionType: Int, data1: Int, data2: Int, data3: Int, data4: Int, jsonData: String) {
        controller.reqActionDo(driveIndex, actionType, data1, data2, data3, data4, jsonData)
    }

    override fun reqActionDoOther(driveIndex: Int, actionType: Int, data1: Int, data2: Int, data3: Int, data4: Int, jsonData: String?) {
        controller.reqActionDoOther(driveIndex, actionType, data1, data2, data3, data4, jsonData)
    }

    /**
     * Takes machineIndex like the query calls, whereas the device actions below take driveIndex.
     */
    override fun reqCleanDriveFaults(machineIndex: Int) {
        controller.reqCleanDriveFaults(machineIndex)
    }

    override fun reqOpenCool(driveIndex: Int, data1: Int, data2: Int, data3: Int, data4: Int, jsonData: String?) {
        controller.reqOpenCool(driveIndex, data1, data2, data3, data4, jsonData)
    }

    override fun reqOpenHeat(driveIndex: Int, data1: Int, data2: Int, data3: Int, data4: Int, jsonData: String?) {
        controller.reqOpenHeat(driveIndex, data1, data2, data3, data4, jsonData)
    }

    override fun reqCloseCoolAndHeat(driveIndex: Int, data1: Int, data2: Int, data3: Int, data4: Int, jsonData: String?) {
        controller.reqCloseCoolAndHeat(driveIndex, data1, data2, data3, data4, jsonData)
    }

    override fun reqBackHome(driveIndex: Int, data1: Int, data2: Int, data3: Int, data4: Int, jsonData: String?) {
        controller.reqBackHome(driveIndex, data1, data2, data3, data4, jsonData)
    }

    /**
     * Only one data word is forwarded for the clapboard calls.
     */
    override fun reqClapboardOpen(driveIndex: Int, data1: Int, jsonData: String?) {
        controller.reqClapboardOpen(driveIndex, data1, jsonData)
    }

    override fun reqClapboardClose(driveIndex: Int, data1: Int, jsonData: String?) {
        controller.reqClapboardClose(driveIndex, data1, jsonData)
    }

    override fun reqDetectShip(driveIndex: Int, data1: Int, data2: Int, data3: Int, data4: Int, jsonData: String?) {
        controller.reqDetectShip(driveIndex, data1, data2, data3, data4, jsonData)
    }

    override fun reqDetectLight(driveIndex: Int, data1: Int, data2: Int, data3: Int, data4: Int, jsonData: String?) {
        controller.reqDetectLight(driveIndex, data1, data2, data3, data4, jsonData)
    }

    override fun reqTakeGoodsDoorOpen(driveIndex: Int, data1: Int, data2: Int, data3: Int, data4: Int, jsonData: String?) {
        controller.reqTakeGoodsDoorOpen(driveIndex, data1, data2, data3, data4, jsonData)
    }

    override fun reqTakeGoodsDoorClose(driveIndex: Int, data1: Int, data2: Int, data3: Int, data4: Int, jsonData: String?) {
        controller.reqTakeGoodsDoorClose(driveIndex, data1, data2, data3, data4, jsonData)
    }

    override fun reqMicovenHeatOpen(driveIndex: Int, data1: Int, data2: Int, data3: Int, data4: Int, jsonData: String?) {
        controller.reqMicovenHeatOpen(driveIndex, data1, data2, data3, data4, jsonData)
    }

    override fun reqMicovenHeatClose(driveIndex: Int, data1: Int, data2: Int, data3: Int, data4: Int, jsonData: String?) {
        controller.reqMicovenHeatClose(driveIndex, data1, data2, data3, data4, jsonData)
    }

    override fun reqLightOn(driveIndex: Int, data1: Int, data2: Int, data3: Int, data4: Int, jsonData: String?) {
        controller.reqLightOn(driveIndex, data1, data2, data3, data4, jsonData)
    }

    override fun reqLightOff(driveIndex: Int, data1: Int, data2: Int, data3: Int, data4: Int, jsonData: String?) {
        controller.reqLightOff(driveIndex, data1, data2, data3, data4, jsonData)
    }

    override fun reqDoorOpen(driveIndex: Int, data1: Int, data2: Int, data3: Int, data4: Int, jsonData: String?) {
        controller.reqDoorOpen(driveIndex, data1, data2, data3, data4, jsonData)
    }

    override fun reqDoorClose(driveIndex: Int, data1: Int, data2: Int, data3: Int, data4: Int, jsonData: String?) {
        controller.reqDoorClose(driveIndex, data1, data2, data3, data4, jsonData)
    }

    /**
     * reqUploadInfo and reqUpdate forward machineIndex and type unchanged, as the query calls do.
     */
    override fun reqUploadInfo(machineIndex: Int, type: Int) {
        controller.reqUploadInfo(machineIndex, type)
    }

    override fun reqUpdate(machineIndex: Int, type: Int, data1: Int, data2: Int, jsonData: String?) {
        controller.reqUpdate(machineIndex, type, data1, data2, jsonData)
    }

    /**
     * json is non-null on the way in, though getConfigJsonData below can return null.
     */
    override fun setConfigJsonData(json: String) {
        controller.setConfigJsonData(json)
    }

    override fun getConfigJsonData(): String? = controller.getConfigJsonData()

    /**
     * These getters return the controller's answer directly; nothing is cached in the gateway, so
     * each call asks the controller again.
     */
    override fun isServiceConnected(): Boolean = controller.isServiceConnected()

    override fun isCanUse(): Boolean = controller.isCanUse()

    /**
     * Returns nothing; whether reconnecting worked can be read through isServiceConnected
     * afterwards.
     */
    override fun reConnectService() {
        controller.reConnectService()
    }

    /**
     * Returns whatever Int the controller reports for tradeNo; this layer gives the values no
     * meaning.
     */
    override fun getShipStatus(tradeNo: String): Int = controller.getShipStatus(tradeNo)

    /**
     * The JSON variant may return null; both getters take the same type selector.
     */
    override fun getInfoStatusJson(type: Int): String? = controller.getInfoStatusJson(type)

    override fun getInfoStatus(type: Int): Int = controller.getInfoStatus(type)
}
