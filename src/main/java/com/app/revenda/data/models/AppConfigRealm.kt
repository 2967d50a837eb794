/*
 * Realm entity that stores the app configuration as a single record, with a default for every
 * field so it can also be built with no arguments. toObject turns it back into the AppConfig data
 * class by copying the stored URLs and functions into plain lists.
 */
package com.app.revenda.data.models

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class AppConfigRealm(
        var listUrl: RealmList<String> = RealmList(),
        var qtRetry: Int = 0,
        var adminPassword: String = "",
        var networkTimeOut: Int = 7000,
        var urlUpdate: String? = "",
        var netProtocol: String = "TCP",
        var gpsBlockFlag: String? = "N",
        var funcoes: RealmList<FuncaoRealm> = RealmList(),
        var msgValidadePremio: String = "",
        var msgRodape: String = ""
): RealmObject() {

    // Only a single configuration record is kept
    @PrimaryKey
    var primaryKey: Int = 1

    fun toObject(): AppConfig {

        val opcoesList = ArrayList<Funcao>()

        // Each FuncaoRealm is copied field by field into a Funcao, keeping stored order.
        funcoes.forEach {
            opcoesList.add(Funcao(it.nome,
                                  it.ordem,
                                  it.id,
                                  it.dsLabel,
                                  it.imIcone,
                                  it.imIconeLateral,
                                  it.dsLink,
                                  it.dsCor))
        }

        // AppConfig's order puts the two message strings before the function list, unlike this
        // constructor; a null urlUpdate becomes empty, while gpsBlockFlag passes through as
        // stored.
        return AppConfig(
                listUrl.toList(),
                qtRetry,
                adminPassword,
                networkTimeOut,
                urlUpdate ?: "",
                netProtocol,
                gpsBlockFlag,
                msgValidadePremio,
                msgRodape,
                opcoesList
        )
    }
}
