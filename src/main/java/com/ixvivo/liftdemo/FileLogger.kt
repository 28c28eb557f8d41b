package com.ixvivo.liftdemo

import com.ixvivo.MachineInfoLogger

/** The legacy screens' file log: the machine info log (logcat, memory ring and log file). */
object FileLogger {
    /**
     * JvmStatic lets the Java screens call FileLogger.log(...) directly instead of going through
     * INSTANCE.
     */
    @JvmStatic
    fun log(tag: String, message: String) = MachineInfoLogger.log(tag, message)
}
