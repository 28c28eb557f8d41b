/*
 * Lists device control type names as display strings, several pairing a Chinese label with an
 * English one. Any code that picks a name by array index depends on this order, so inserting or
 * reordering entries changes the name that every later index returns.
 */
package com.tallanor.tools

object TcnConstant {
    val DEVICE_CONTROL_TYPE: Array<String> = arrayOf(
        "NONE", "红色主板-Red board", "红色主板蛇形机-Red board Serpentine",
        "红色主板蛇形机带副柜-Red board Serpentine + slave", "OD", "弹簧驱动-Spring",
        "格子驱动-Locker", "升降驱动-Elevator", "咖啡驱动-Coffee", "蛇形机驱动-Serpentine",
        "TCN-CF-6C", "HANBAO-HamBurger", "升降中间取货-Middle pickup", "弹夹式饮料机-Bottle drink",
        "盒饭机-Hot food", "双核盒饭机-Dual heating", "烧饼机-Pie", "TCN-WRD", "TCN-SX",
        "TCN-S800-6C-BMH", "YTh", "TCN-ICEC-3", "TCN-D720-FD-ZP", "TCN-D900-MLZ", "TCN-WRD-GS",
        "TCN-D720V-FD-ZK", "YTC", "TCN-COCO", "TCN-TMQ", "TCN-CMC-NKEY", "TCN-MBL", "TCN-HB2",
        "TCN-REDB", "YSDRIVE", "TCN-STAND", "Y-KM", "TCN-NODRV", "TCN-MeT", "TCN-STANDJS",
        "TCN_WATER", "TCN_cfmkx", "TCN_FSC", "JinMa", "Kwdni", "YptADH815", "XinXiaM102"
    )
}
