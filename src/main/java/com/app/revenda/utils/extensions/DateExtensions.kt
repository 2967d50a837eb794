/*
 * Date helpers built on Calendar and SimpleDateFormat cover the current time in the zone from
 * StartupDataHelper, numeric date packing, day arithmetic, parsing and formatting. Pattern-less
 * parsing and formatting share the per-thread formatter in DateHelper. Every other helper builds a
 * fresh Calendar or formatter on each call. Apart from dateNow, they work in the JVM default zone.
 */
package com.app.revenda.utils.extensions

import com.app.revenda.utils.StartupDataHelper
import java.text.DateFormat
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Calendar.DAY_OF_MONTH
import java.util.Calendar.DAY_OF_YEAR
import java.util.Calendar.HOUR_OF_DAY
import java.util.Calendar.MINUTE
import java.util.Calendar.MONTH
import java.util.Calendar.SECOND
import java.util.Calendar.YEAR
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Formats the current instant as dd/MM/yyyy HH:mm:ss. The formatter's zone is set to the
 * configured one, so the text shows that zone's wall-clock time.
 */
inline fun dateNow(): String {
    val zone = TimeZone.getTimeZone(StartupDataHelper.getTimeZone())
    return Date(Calendar.getInstance(zone).time.time).asString(SimpleDateFormat("dd/MM/yyyy HH:mm:ss").apply { timeZone = zone })
}

/**
 * A Date holds no zone, so the zone lookup does not change the returned instant.
 */
inline fun dateTimeNow() = Date(Calendar.getInstance(TimeZone.getTimeZone(StartupDataHelper.getTimeZone())).time.time)

// Encodes the date as yyMMdd, or yyMMddHHmmss when withTime is set
fun Date.toArmyIntDate(withTime: Boolean): Long {
    val cal = Calendar.getInstance()
    cal.time = this

    // MONTH is zero-based, hence the +1. For example, 15 March 2024 gives 24*10000 + 3*100 + 15 =
    // 240315. With a time of 14:05:09 it becomes 240315140509.
    val date = ((cal.get(YEAR) - 2000) * 10000L +
            (cal.get(MONTH) + 1) * 100 +
            cal.get(DAY_OF_MONTH))

    return if (withTime) {
        date * 1000000 +
                (cal.get(HOUR_OF_DAY) * 10000 +
                        cal.get(MINUTE) * 100 +
                        cal.get(SECOND))
    } else date
}

/**
 * month takes Calendar's zero-based value. set() leaves MILLISECOND at the current time's value.
 * The locale picks the calendar, not the zone.
 */
fun dateFrom(year: Int, month: Int, day: Int, hour: Int = 0, minute: Int = 0, second: Int = 0, locale: Locale = Locale("pt", "BR")): Date {
    val calendar = Calendar.getInstance(locale).apply {
        set(year, month, day, hour, minute, second)
    }

    return calendar.time
}

/**
 * Returns this minus date in calendar days, ignoring time of day. For example, 2 Jan 2024 minus 30
 * Dec 2023 gives 2 - 364 + 365 = 3.
 */
fun Date.differenceInDays(date: Date): Int {
    val cal1 = Calendar.getInstance()
    val cal2 = Calendar.getInstance().apply {
        time = date
    }

    cal1.time = this
    // Subtracts the day-of-year positions, then adds the length of each year that lies between
    // the two dates' years.
    var days = cal1.get(DAY_OF_YEAR) - cal2.get(DAY_OF_YEAR)
    // Only one of the two loops runs, depending on which year is earlier. Each loop counts the
    // earlier year's real length, including leap years.
    while (cal2.get(YEAR) < cal1.get(YEAR)) { days += cal2.getActualMaximum(DAY_OF_YEAR); cal2.add(YEAR, 1) }
    while (cal1.get(YEAR) < cal2.get(YEAR)) { days -= cal1.getActualMaximum(DAY_OF_YEAR); cal1.add(YEAR, 1) }
    return days
}

/**
 * Negative days move backwards. The add rolls over month and year boundaries.
 */
fun Date.addDays(days: Int): Date {
    val calendar = Calendar.getInstance().apply {
        time = this@addDays
        add(DAY_OF_YEAR, days)
    }

    return calendar.time
}

fun timestamp(): Long {
    return System.currentTimeMillis()
}

fun dateParse(s: String, format: String) : Date {
    // Throws ParseException when the start of s does not match format.
    return SimpleDateFormat(format, Locale("pt_BR")).parse(s)
}

fun dateParse(s: String): Date {
    // Uses this thread's yyyy-MM-dd HH:mm:ss formatter. This overload reports a failure through
    // the position instead of throwing.
    return DateHelper.DF_SIMPLE_FORMAT.get().parse(s, ParsePosition(0))
}

fun Date.asString(format: String): String {
    // Builds a new formatter in the default locale and zone on every call.
    return this.asString(SimpleDateFormat(format))
}

fun Date.asString(format: DateFormat): String = format.format(this)

fun Date.asString(): String {
    return DateHelper.DF_SIMPLE_FORMAT.get().format(this)
}

/**
 * The Long is read as epoch milliseconds.
 */
fun Long.asDateString(): String {
    return Date(this).asString()
}

/**
 * Compares year and day-of-year in the default zone.
 */
fun Date.isSameDay(date: Date): Boolean {
    val cal1 = Calendar.getInstance()
    val cal2 = Calendar.getInstance()

    cal1.time = this
    cal2.time = date

    return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
            cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR)
}

fun Date.getDayOfTheWeek(): Int {
    val cal = Calendar.getInstance()
    cal.time = this

    // Returns Calendar's numbering, from 1 (Sunday) to 7 (Saturday).
    return cal.get(Calendar.DAY_OF_WEEK)
}

/**
 * Returns the total hours:minutes:seconds from this to endDate, with hours not capped at 24. For
 * example, 1 day 2 h 3 min 4 s gives 26:03:04. Leftover milliseconds are dropped.
 */
fun Date.differenceOf(endDate: Date?): String {

    if(endDate == null)
        return "00:00:00"

    var different = endDate.time - this.time

    val secondsInMilli: Long = 1000
    val minutesInMilli = secondsInMilli * 60
    val hoursInMilli = minutesInMilli * 60
    val daysInMilli = hoursInMilli * 24

    val elapsedDays = different / daysInMilli
    different %= daysInMilli

    val elapsedHours = different / hoursInMilli
    different %= hoursInMilli

    val elapsedMinutes = different / minutesInMilli
    different %= minutesInMilli

    val elapsedSeconds = different / secondsInMilli


    return String.format("%02d:%02d:%02d", elapsedDays * 24 + elapsedHours, elapsedMinutes, elapsedSeconds)
}
