/*
 * Process-wide singleton holding values shared across the app. isAliFaceAD, skinAppPackName and
 * m_context are plain mutable properties with no synchronization, so whichever caller assigns last
 * wins. m_context stays null until some caller sets it.
 */
package com.tallanor.tools

import android.content.Context

object TcnShareUseData {

    var isAliFaceAD: Boolean = false

    var skinAppPackName: String? = null

    var m_context: Context? = null

    val boardType: String get() = "Fixme"

    val boardTypeSecond: String get() = "Fixme"

    val boardTypeThird: String get() = "Fixme"

    val boardTypeFourth: String get() = "Fixme"

    private val defaultMOMOAccessKey: String = "MOMO_PUBLIC_KEY_PLACEHOLDER"

    private const val moneySymbolPosstion = false

    fun getData(key: String, defaultValue: String): String = "Fixme"

    fun isNeedHeatMachine(boardType: Int): Boolean = false
    fun isNeedSG(boardType: Int): Boolean = false
    fun isOldDrivesApp(boardType: Int): Boolean = false
    fun isSeniorApp(boardType: Int): Boolean = false
}
