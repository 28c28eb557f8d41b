package com.ixvivo.liftdemo.standjs

/**
 * 门机电机返回结果通用MAP的KEY
 *
 */
class YsResultKey {
    companion object {
        const val DRIVE_RESULT_TYPE = "Type" //驱动类型
        const val DRIVE_RESULT_CMDTYPE = "CmdType"
        /**
         * Per the key's own note, one and above means success and below zero means failure, so
         * zero falls in neither group.
         */
        const val DRIVE_RESULT_CODE = "ResultCode" //返回的状态　大于等于１，　都是代表成功,　小于零就是失败
        /**
         * Amounts are in cents, so 150 means 1.50 in the main unit.
         */
        const val DRIVE_RESULT_AMOUNT = "Amount" //金额以分为单位
        const val DRIVE_RESULT_CARDID = "CardId" //卡号
        const val DRIVE_RESULT_STATUS = "Status" //当前锁状态，0 代表关闭， 1 代表开启
        const val DRIVE_RESULT_TRANSID = "TransId" //商品序列号，相当于报单号
        const val DRIVE_RESULT_ERRCODE = "ErrCode" //错误码
        const val DRIVE_RESULT_ERRMSG = "ErrMsg" //错误描述
        const val DRIVE_RESULT_SLOTNO = "SlotNo" //货道号
        const val DRIVE_RESULT_DOOR_STATUS = "DoorStatus" //门机状态
        /**
         * Door indexes count from 1, so the first door is 1, not 0.
         */
        const val DRIVE_RESULT_DOOR_INDEX = "DoorIndex" //门机序号获取，　货道所对应的门机序号，　从1开始
        const val DRIVE_RESULT_RECEIVE_COIN = "ReceiveCoin" //接收到的硬币金额
        const val DRIVE_RESULT_RECEIVE_PAPER = "ReceivePaper" //接收到的纸币数额
        const val DRIVE_RESULT_RECEIVE_TEMPORARY_BILL = "ReceiveTempBill" //接收到的暂收纸币
        const val DRIVE_RESULT_CAN_CHANGE_BALANCE = "CanChangeBalance" //可找零的金额
        const val DRIVE_RESULT_PAYMETHOD = "PayMethod" //支付方式：1代表微信二维码支付， 2 代表支付宝二维码支付
        const val DRIVE_RESULT_TEMP_DATA1 = "TempData1"
        const val DRIVE_RESULT_TEMP_DATA2 = "TempData2" //TempData1,TempData2 特殊设备的特殊模块返回的值，　需要根据实际返回来确定！
        const val DRIVE_RESULT_TEMP_INDEX = "TempIndex" //对应温度的箱门的序号，　需要根据实际的返回来确定
        const val DRIVE_RESULT_VERIFY_AGE = "VerifyAge" //年龄认证状态 1 已认证 0 未认证
        const val DRIVE_RESULT_ORDER = "Order" //外卖码或订单码
        const val DRIVE_RESULT_CASHLESS_INFO = "CashLessInfo" //无现金支付基本信息
        const val DRIVE_RESULT_DEVICE_BILL_INFO =
            "DeviceBillInfo" //纸币器基本信息
        const val DRIVE_RESULT_DEVICE_COIN_INFO =
            "DeviceCoinInfo" //硬币器基本信息
        const val DRIVE_RESULT_INPUT_PARAMS_MAP =
            "InputParamsMap" //下发给硬件的参数，格式为 地址+":"+数据
        const val DRIVE_RESULT_PARAMS_ADDR = "ParamsAddr" //参数的地址
        const val DRIVE_RESULT_PARAMS_VALUE = "ParamsValue" //参数值
        const val DRIVE_RESULT_KEYS = "Keys" //是否有按键返回

        /**
         * Data and ShipCheck carry no unit or format note.
         */
        const val DRIVE_RESULT_DATA = "Data"
        const val DRIVE_RESULT_SHIP_CHECK = "ShipCheck"
    }
}
