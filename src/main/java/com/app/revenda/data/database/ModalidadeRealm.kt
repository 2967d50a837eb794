/*
 * Realm-stored copy of a Modalidade, with one field for each of the model's values and RealmList
 * in place of its lists. toObject turns a stored row back into the model. The model allows its
 * lists and qtPremiosTelaPrincipal to be null, but here they default to empty lists and 5. So a
 * row built without those values reads back with empty lists and 5 prizes on the main screen.
 */
package com.app.revenda.data.database

import com.app.revenda.data.models.Modalidade
import io.realm.RealmList
import io.realm.RealmObject

/**
 * Realm needs this class open and every parameter defaulted, so that a no-argument constructor
 * exists. Produto.toRealmObject builds it positionally.
 */
open class ModalidadeRealm(
    var nrOrdemNoProduto: Int = 0,
    var nomeModalidade: String = "",
    var idModalidade: String = "",
    var dsModalidade: String = "",
    var dsSigla: String = "",
    var qtMinCaracteresPalpite: Int = 0,
    var qtMaxCaracteresPalpite: Int = 0,
    var palpiteQtDigitos: Int = 0,
    var ordenarPalpites: Boolean = false,
    var usaCotacaoPremios: Boolean = false,
    var rangeMin: Long = 0,
    var rangeMax: Long = 0,
    var exibirCampoValorAposta: Boolean = false,
    var exibirCampoFatorMultiplicacaoDivisao: Boolean = false,
    var podeRepetirDezena: Boolean = false,
    var calculoCombinada: Int = 0,
    var cdValores: RealmList<Double> = RealmList(),
    var prognosticoMaxPalpitesSelecionaveis: RealmList<Int> = RealmList(),
    var vlCotacao: RealmList<Int> = RealmList(),
    var vlLimiteAposta: Double = 0.0,
    var qtPremiosTelaPrincipal: Int = 5,
    var cdPremios: RealmList<Int> = RealmList(),
    var combinacoes: String? = null,
    var lstIdModalidadeValendo: RealmList<String> = RealmList()
) : RealmObject() {

    /**
     * Arguments go to Modalidade's constructor by position, in its declared order. A field added
     * to or reordered in either class must be matched here. Neighbours share types, such as the
     * run of Booleans from ordenarPalpites or the Int calculoCombinada, so a swapped pair still
     * compiles and silently mixes values.
     */
    fun toObject(): Modalidade {
        // toList() hands Modalidade plain lists instead of RealmList instances.
        return Modalidade(nrOrdemNoProduto, nomeModalidade, idModalidade, dsModalidade, dsSigla,
                qtMinCaracteresPalpite, qtMaxCaracteresPalpite, palpiteQtDigitos, ordenarPalpites,
                usaCotacaoPremios, rangeMin, rangeMax, exibirCampoValorAposta,
                exibirCampoFatorMultiplicacaoDivisao, podeRepetirDezena, calculoCombinada,
                cdValores.toList(), prognosticoMaxPalpitesSelecionaveis.toList(), vlCotacao.toList(),
                vlLimiteAposta, qtPremiosTelaPrincipal, cdPremios.toList(), combinacoes,
                lstIdModalidadeValendo.toList())
    }
}
