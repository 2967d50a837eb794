/*
 * Holds a product record stored in Realm, with display flags, keyboard type and nested lotteries
 * and modalities, and turns it into the plain Produto model. toObject maps each nested Realm
 * object through its own toObject, so null nested lists become empty lists.
 */
package com.app.revenda.data.database

import com.app.revenda.data.models.Produto
import io.realm.RealmList
import io.realm.RealmObject

/**
 * Every parameter has a default so Realm can build the object without arguments.
 */
open class ProdutoNovoRealm(
    var nomeProduto: String = "",
    var ordem: Int = 0,
    var idProduto: Int = 0,
    var dsProduto: String = "",
    var icone: String = "",
    var iconeLateral: String? = "",
    var dsLink: String = "",
    var dsCor: String = "",
    var inMultiploPalpite: Int = 0,
    var tipoTeclado: Int = 0,
    var exibirModalidade: Boolean = false,
    var exibirLoterias: Boolean = false,
    var exibirPremios: Boolean = false,
    var usaPrognosticos: Boolean = false,
    var exibirData: Boolean = false,
    var tipoRotuloModalidades: String = "",
    var faixasTeimosinhas: RealmList<Int>? = RealmList(),
    var loterias: RealmList<LoteriaNovoRealm>? = RealmList(),
    var modalidades: RealmList<ModalidadeRealm>? = RealmList()
): RealmObject() {

    fun toObject(): Produto? {
        val loteria = loterias
            ?.map {
                it.toObject()
            } ?: listOf()

        val modalidade = modalidades
            ?.map {
                it.toObject()
            } ?: listOf()

        // Arguments are positional, so their order must match Produto's constructor.
        // faixasTeimosinhas stays null when null, unlike the two nested lists.
        return Produto(
            nomeProduto,
            ordem,
            idProduto,
            dsProduto,
            icone,
            iconeLateral,
            dsLink,
            dsCor,
            inMultiploPalpite,
            tipoTeclado,
            exibirModalidade,
            exibirLoterias,
            exibirPremios,
            usaPrognosticos,
            exibirData,
            tipoRotuloModalidades,
            faixasTeimosinhas?.toList(),
            loteria.toList(),
            modalidade.toList()
        )
    }
}
