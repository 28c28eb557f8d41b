/*
 * Private result record holding a success flag, an exit code and optional stderr text.
 */
package com.ixvivo

private data class SuResult(val success: Boolean, val exitCode: Int, val stderr: String?)
