package com.app.revenda.utils.extensions

import java.util.Calendar
import java.util.Date

/**
 * Inverse of toArmyIntDate: yyMMdd, or yyMMddHHmmss when the value has more than six digits.
 * For example 240305143007 gives 5 March 2024 14:30:07.
 */
fun Long.parseArmyLongDate(): Date {
    val withTime = this > 999999
    val date = if (withTime) this / 1000000 else this
    val time = if (withTime) this % 1000000 else 0

    return Calendar.getInstance().apply {
        clear()
        set((date / 10000).toInt() + 2000, (date / 100 % 100).toInt() - 1, (date % 100).toInt(),
                (time / 10000).toInt(), (time / 100 % 100).toInt(), (time % 100).toInt())
    }.time
}

/**
 * Same as Long.parseArmyLongDate, but a value of zero or less means no date.
 */
@JvmName("parseArmyLongDateOrNull")
fun parseArmyLongDate(value: Long): Date? {
    return if (value > 0) value.parseArmyLongDate() else null
}
