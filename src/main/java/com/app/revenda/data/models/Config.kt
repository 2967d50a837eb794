/*
 * Maps the server's uppercase configuration keys onto a Serializable data class and turns it into
 * a ConfigRealm through toRealmObject.
 */
package com.app.revenda.data.models

import com.app.revenda.utils.extensions.dateParse
import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable

data class Config(
    @JsonProperty("DT_SYS") val dtSistema: String,
    @JsonProperty("TIME_ZONE") val timeZone: String?,
    @JsonProperty("IN_AGENDA") val maxDiasAgendamento: Int,
    @JsonProperty("QT_IT_CAR") val qtdItensCarrinho: Int,
    @JsonProperty("QT_PALP") val qtdPalpites: Int,
    @JsonProperty("VL_LIM_JOGO") val vlLimiteJogo: Double?,
    @JsonProperty("WEB_VIEW") val flagWebView: String?,
    @JsonProperty("ID_PROGRAMA") val idPrograma: String?,
    @JsonProperty("IMPRIME_BILHETE") val imprimeBilhete: String?,
    @JsonProperty("ENVIA_BILHETE_WHATS") val enviaBilheteWhats: String?
) : Serializable {

    /**
     * The string form is only the raw system date, so string templates and logs show that value
     * and none of the other settings.
     */
    override fun toString(): String {
        return this.dtSistema
    }

    fun toRealmObject(): ConfigRealm{
        // Arguments are positional, so their order must match the ConfigRealm constructor.
        // dtSistema is parsed with the pattern dd/MM/yyyy HH:mm:ss. Absent optional values get
        // defaults: a payload without VL_LIM_JOGO gives a limit of 999.99, a missing ID_PROGRAMA
        // gives "RP08", and a missing TIME_ZONE gives an empty string. The web view and ticket
        // flags pass through as possibly null.
        return ConfigRealm(
            dateParse(this.dtSistema, "dd/MM/yyyy HH:mm:ss"),
            this.timeZone ?: "",
            this.maxDiasAgendamento,
            this.qtdItensCarrinho,
            this.qtdPalpites,
            this.vlLimiteJogo ?: 999.99,
            this.flagWebView,
            this.idPrograma ?: "RP08",
            this.imprimeBilhete,
            this.enviaBilheteWhats
        )
    }
}
