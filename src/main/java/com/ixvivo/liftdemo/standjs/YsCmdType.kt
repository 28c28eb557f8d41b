package com.ixvivo.liftdemo.standjs

/**
 * 控制命令类型
 *
 */
class YsCmdType {
    /**
     * 电机驱动
     */
    interface Drives {
        companion object {
            /**
             * Decimal 501 lies outside one byte, so it cannot collide with any byte-sized code
             * below.
             */
            const val CMD_NOT_SUPPORT = 501 //不支持此命令


            //==============基本命令==============
            //基本命令开始
            const val CMD_QUERY_STATUS = 0x01 //查询状态
            const val CMD_SHIP = 0x02 //设备出货
            const val CMD_SHIP_TEST = 0x03 //测试出货
            const val CMD_TEMP_READ = 0x32 //读取当前温度
            const val CMD_DOOR_STATUS_READ = 0x33 //读取当前门状态
            const val CMD_CLEAN_FAULTS = 0x05 //清除故障
            const val CMD_QUERY_PARAMETERS = 0x08 //查询参数
            const val CMD_SET_PARAMETERS = 0x09 //设置参数
            const val CMD_READ_CURRENT_TEMP_AND_DOOR = 0x0a //读取当前温度与门状态
            const val CMD_REFRIG_ON = 0x0b //按自动控温规则制冷
            const val CMD_HEAT_ON = 0x0c //按自动控温规则制热
            const val CMD_REFRIG_AND_HEAT_OFF = 0x0d //关闭制冷与制热
            /**
             * Same value as CMD_READ_CURRENT_TEMP_AND_DOOR, so a when-branch on 0x0a cannot tell
             * these two apart; the first matching branch wins.
             */
            const val CMD_ACTION_DO = 0x0a //执行电机动作
            const val CMD_QUERY_SHIP_REPORT = 0x0e //查询出货结果
            const val CMD_QUERY_SHIPTEST_REPORT = 0x0f //查询测试出货结果
            const val CMD_DISPLAY_CONCENT = 0x1e //显示屏内容

            //键盘命令
            const val CMD_QUERY_KEY_ENTER = 0x3C //查询确认键位
            const val CMD_QUERY_KEY_BACK = 0x3D //查询返回键位
            const val CMD_QUERY_KEY_CANCEL = 0x3E //查询取消键位
            const val CMD_QUERY_KEY_NUMBER_ALL = 0x3F //查询数字全部按键
            const val CMD_QUERY_KEY_NUMBER = 0x40 //查询完整数字
            const val CMD_QUERY_KEY_REFUND = 0x41 //查询退币键位

            //纸币相关命令
            const val CMD_RECIVE_COIN_MONEY = 0x46 //查询接收硬币金额
            const val CMD_RECIVE_PAPER_MONEY = 0x47 //查询接收纸币金额
            const val CMD_RECIVE_CAN_CHANGE_BALANCE = 0x48 //查询可找零金额
            const val CMD_RECIVE_TEMPORARY_BILL = 0x4A //查询暂收纸币
            /**
             * Values run out of order: 0x49 moves money to the cash box while 0x4A only queries
             * it.
             */
            const val CMD_TEMPORARY_BILL_CHANGE = 0x49 //将暂收纸币金额放入钱箱
            const val CMD_TEMPORARY_BILL_QUERY = 0x4B //查询纸币暂存状态
            const val CMD_BILL_TEMPORARY_IN = 0x53 //暂存纸币
            const val CMD_BILL_TEMPORARY_OUT = 0x54 //退出暂存纸币

            //无现金支付
            const val CMD_START_CARD_PAY = 0x14 //开始扫码支付
            const val CMD_CANCEL_CARD_PAY = 0x16 //取消扫码支付


            //纸币硬币相关命令区域
            const val CMD_DEVICE_COIN_INFO = 0x4C //查询硬币器基本信息
            const val CMD_DEVICE_BILL_INFO = 0x4D //查询纸币器基本信息
            const val CMD_DEVICE_CASHLESS_INFO = 0x4E //查询无现金器基本信息
            const val CMD_DEVICE_AGEVERIFY_INFO = 0x4F //查询年龄认证器基本信息
            const val CMD_PAYOUT_AMOUNT = 0x50 //出币找零金额合计
            const val CMD_ENABLE_BILL_AND_COIN = 0x51 //启动投币
            const val CMD_DISABLE_BILL_AND_COIN = 0x52 //关闭投币

            //上报命令区域
            const val CMD_VERIFY_AGE_STATUS = 0x14 //年龄验证状态
            const val CMD_UPLOAD_MDB_CASH_PAY = 0x55 //上报现金支付信息
            const val CMD_UPLOAD_MDB_CARD_PAY = 0x56 //上报无现金信息

            //控制器相关
            const val CMD_SIGN_IN = 0xCE //控制器开机登录信息
            const val CMD_SET_CONFIG = 0xCD //下载并设置配置信息
            const val CMD_CHECK_CONFIG = 0xC9 //查询配置信息

            //固定自带的三个指令
            const val CMD_PROMPT_ERR_MSG = 500 //上位机提示错误信息
            const val CMD_TASK_NEXT_TRANSID = 100 //交易完成后，使用新的TransId
            const val CMD_INIT_DELAY_1S = 200 //启动门机延迟1秒
        }
    }
}
