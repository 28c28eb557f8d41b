/*
 * Groups integer codes for ship progress, action results and door state into three nested
 * interfaces whose companion objects hold the values.
 */
package com.ixvivo.liftdemo.standjs

/**
 * 门机电机出货最新状态
 *
 */
class YsResult {
    /**
     * 出货状态
     */
    interface ShipStatus {
        companion object {
            /**
             * These are plain val, not const val, so they can't serve as when-branch labels.
             */
            val SHIP_STATUS_SHIPING = 1 //正在出货
            val SHIP_STATUS_SUCCESS = 2 //出货成功
            val SHIP_STATUS_FAIL = 3 //出货失败
        }
    }

    /**
     * 门机执行动作的结果
     */
    interface DoResult {
        companion object {
            /**
             * Minus 1 means no action; 0 is unused.
             */
            val DO_RESULT_NONE = -1 //无动作
            val DO_RESULT_DO_START = 1 //开始执行
            val DO_RESULT_DOING = 2 //执行中
            val DO_RESULT_SUCCESS = 3 //执行成功
            val DO_RESULT_FAIL = 4 //失败
        }
    }

    /**
     * 门机门状态
     */
    interface DoorStatus {
        companion object {
            /**
             * Minus 1 means no door reading, distinct from closed at 0.
             */
            val DOOR_STATUS_NONE = -1 //没有门状态
            val DOOR_STATUS_CLOSE = 0 //关闭状态
            val DOOR_STATUS_OPEN = 1 //打开状态
        }
    }
}
