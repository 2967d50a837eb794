/*
 * Jackson-mapped configuration whose uppercase JSON keys bind to Kotlin properties; toRealmObject
 * converts it into the AppConfigRealm entity for storage. The conversion copies the URL and
 * function lists into RealmList instances and replaces null optional strings with fixed defaults.
 */
package com.app.revenda.data.models

import com.fasterxml.jackson.annotation.JsonProperty
import io.realm.RealmList
import java.io.Serializable

data class AppConfig(
        @JsonProperty("DS_DNS")
        val listUrl: List<String>?,
        @JsonProperty("QT_RETRY")
        val qtRetry: Int,
        @JsonProperty("DS_PWD_ADM")
        val adminPassword: String,
        @JsonProperty("NET_TIMEOUT")
        val networkTimeOut: Int,
        @JsonProperty("URL_UPDATE")
        val urlUpdate: String?,
        @JsonProperty("NET_PROT")
        val netProtocol: String,
        @JsonProperty("GPS_BLOCK_FLAG")
        val gpsBlockFlag: String?,
        @JsonProperty("MSG_VALIDADE_PREMIO")
        val msgValidadePremio: String?,
        @JsonProperty("MSG_RODAPE")
        val msgRodape: String?,
        @JsonProperty("OPC_APP")
        val funcoes: List<Funcao>?) : Serializable {

    /**
     * Builds a new unmanaged Realm object; its primary key keeps the default of 1, so every saved
     * configuration targets the same record.
     */
    fun toRealmObject(): AppConfigRealm {

        val listUrlRealm = RealmList<String>()
        // A null URL list yields an empty RealmList rather than null.
        listUrl?.let { listUrlRealm.addAll(it) }

        val opcoesList = RealmList<FuncaoRealm>()

        // Each Funcao is copied field by field into a FuncaoRealm in list order; a null funcoes
        // list leaves opcoesList empty.
        funcoes?.forEach {
            opcoesList.add(FuncaoRealm(it.nome,
                                       it.ordem,
                                       it.id,
                                       it.dsLabel,
                                       it.imIcone,
                                       it.imIconeLateral,
                                       it.dsLink,
                                       it.dsCor))
        }
        // Arguments are positional and follow AppConfigRealm's constructor, where funcoes comes
        // before the two message fields; a null gpsBlockFlag becomes "N", and null urlUpdate and
        // message fields become empty strings.
        return AppConfigRealm(
                listUrlRealm,
                qtRetry,
                adminPassword,
                networkTimeOut,
                urlUpdate ?: "",
                netProtocol,
                gpsBlockFlag ?: "N",
                opcoesList,
                msgValidadePremio ?: "",
                msgRodape ?: "",
        )
    }
}
