/*
 * Holds integer message-type codes as compile-time constants in MsgType's companion object,
 * reached as YsAidlConstant.MsgType.MSG_TYPE_SHIP and usable as when-branch labels.
 */
package com.ixvivo.liftdemo.standjs

class YsAidlConstant {
    interface MsgType {
        companion object {
            const val MSG_TYPE_VERSION_INFO = 0
            const val MSG_TYPE_SHIP = 1
            const val MSG_TYPE_SHIP_TEST = 2
            const val MSG_TYPE_QUERY_STATUS = 3
            const val MSG_TYPE_SET_PARAMS = 4
            const val MSG_TYPE_QUERY_PARAMS = 5
            const val MSG_TYPE_CLEAR_FAULTS = 6
            const val MSG_TYPE_DO_ACTION = 7
            const val MSG_TYPE_REFRIG_ON = 8
            const val MSG_TYPE_REFRIG_OFF = 9
            /**
             * Breaks the run of 0 to 9; codes 10 to 19 are unassigned here.
             */
            const val MSG_TYPE_DO_SOMETHING = 20
        }
    }
}
