/*
 * Passes 800 to MachineInfoLogger.getRecentLogs and returns its text unchanged.
 */
package com.ixvivo

internal fun recentLogs(): String = MachineInfoLogger.getRecentLogs(800)
