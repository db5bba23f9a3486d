package com.brivonex.dsbrowser.gui.util

import java.util.Locale

private val UNITS = arrayOf("B", "KB", "MB", "GB", "TB")

/** Formats a byte count in the largest unit (by 1024) that keeps it at 1 or more, e.g. "1.50 KB". */
fun toByteRepresentation(size: Long): String {
    var value = size.toDouble()
    var unit = 0
    while (value >= 1024 && unit < UNITS.size - 1) {
        value /= 1024
        unit++
    }
    return if (unit == 0) "$size B" else String.format(Locale.ROOT, "%.2f %s", value, UNITS[unit])
}
