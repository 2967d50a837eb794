/*
 * Formats numbers as Brazilian real currency text or as two-decimal strings. formatDecimal uses
 * the default locale, so its decimal separator follows the device setting.
 */
package com.app.revenda.utils.extensions

import java.text.NumberFormat
import java.util.Locale

fun Float.formatMoney(): String = NumberFormat.getCurrencyInstance(Locale("pt", "BR")).format(this)
fun Float.formatDecimal(): String = String.format("%.2f", this)

fun Double.formatDecimal(): String = String.format("%.2f", this)
fun Double.formatMoney(): String = NumberFormat.getCurrencyInstance(Locale("pt", "BR")).format(this)

fun Int.formatMoney(): String = NumberFormat.getCurrencyInstance(Locale("pt", "BR")).format(this)
