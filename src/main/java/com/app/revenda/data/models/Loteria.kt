/*
 * Describes a lottery with a daily cutoff time, holiday dates and a per-weekday draw flag string.
 * estaAtivaNoDia decides whether a date has a draw. getDateTime uses it to return that day's
 * cutoff moment, and aindaEstaEmTempoDeApostar compares the cutoff with now. Dates are matched as
 * "dd/MM/yyyy" strings.
 */
package com.app.revenda.data.models

import com.app.revenda.utils.extensions.asString
import com.app.revenda.utils.extensions.dateParse
import com.app.revenda.utils.extensions.dateTimeNow
import com.app.revenda.utils.extensions.getDayOfTheWeek
import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable
import java.util.Date

data class Loteria(
    @JsonProperty("DS_LOT")
    val dsLoteria: String,

    @JsonProperty("ID_LOT")
    val idLoteria: Int,

    @JsonProperty("DS_HS_LIM")
    val horaLimite: String,

    @JsonProperty("NR_DD_SORT")
    val nrDiasSorteio: String,

    @JsonProperty("FER")
    val feriados: List<String>,

    @JsonProperty("QT_PREMIOS")
    val qtPremios: Int
) : Serializable {
    override fun toString(): String {
        return dsLoteria
    }

    /**
     * With horaLimite "14:30", returns the given day at 14:30, or null when the lottery is
     * inactive that day.
     */
    fun getDateTime(date: Date): Date? {
        return if (estaAtivaNoDia(date)) {
            dateParse(
                "${
                    date.asString("dd/MM/yyyy")
                } $horaLimite", "dd/MM/yyyy HH:mm"
            )
        } else {
            null
        }
    }

    // Active when the date is not a holiday and the weekday's flag in nrDiasSorteio is '1'
    fun estaAtivaNoDia(date: Date): Boolean {
        return if (feriados.filter { it == date.asString("dd/MM/yyyy") }
                .isEmpty()) {
            // Keeps only a non-'1' character at index weekday-1. An empty result means active,
            // e.g. "0111110" with day 2 looks at index 1, finds '1' and is active. If the string
            // is shorter than that index, the day also counts as active.
            nrDiasSorteio.filterIndexed { index, c ->
                (c != '1' && index == (date.getDayOfTheWeek() - 1))
            }.isEmpty()
        } else {
            false
        }
    }

    /**
     * Seconds ":00" are appended so the cutoff parses at the start of its minute.
     */
    fun aindaEstaEmTempoDeApostar(date: Date): Boolean {
        val dataAposta = dateParse(
            "${
                date.asString("dd/MM/yyyy")
            } $horaLimite:00", "dd/MM/yyyy HH:mm:ss"
        ).time

        // Strictly greater than zero, so betting is closed at the exact cutoff millisecond.
        return (dataAposta - dateTimeNow().time) > 0
    }
}
