/*
 * Produto is a serializable product description that Jackson fills from upper-case JSON keys, with
 * its lotteries and modalities nested as lists. toRealmObject copies the whole tree into
 * ProdutoNovoRealm for storage, turning every Kotlin list into a RealmList. getModalidade finds a
 * modality by its string id.
 */
package com.app.revenda.data.models

import com.app.revenda.data.database.LoteriaNovoRealm
import com.app.revenda.data.database.ModalidadeRealm
import com.app.revenda.data.database.ProdutoNovoRealm
import com.fasterxml.jackson.annotation.JsonProperty
import io.realm.RealmList
import java.io.Serializable

data class Produto(
        @JsonProperty("NO_PROD")
        val nomeProduto: String,

        @JsonProperty("NR_ORD")
        val ordem: Int,

        @JsonProperty("ID_PROD")
        val idProduto: Int,

        @JsonProperty("DS_PROD")
        val dsProduto: String,

        @JsonProperty("IM_ICO")
        val icone: String,

        @JsonProperty("IM_ICO_MENU")
        val iconeLateral: String?,

        @JsonProperty("DS_LINK")
        val dsLink: String,

        @JsonProperty("DS_COR")
        val dsCor: String,

        @JsonProperty("IN_USA_MULT_PALP")
        val inMultiploPalpite: Int,

        @JsonProperty("TP_TEC")
        val tipoTeclado: Int,

        @JsonProperty("IN_EXIB_MODAL")
        val exibirModalidade: Boolean,

        @JsonProperty("IN_EXIB_LOT")
        val exibirLoterias: Boolean,

        @JsonProperty("IN_EXIB_PREM")
        val exibirPremios: Boolean,

        @JsonProperty("IN_USA_PROG")
        val usaPrognosticos: Boolean,

        @JsonProperty("IN_EXIB_DT_JOGO")
        val exibirData: Boolean,

        @JsonProperty("IN_TP_ROT")
        val tipoRotuloModalidades: String, // Tipo de rotulo para os botões de modalidades

        @JsonProperty("QT_FX_TEIM")
        val faixasTeimosinhas: List<Int>?,

        @JsonProperty("LOT")
        val loterias: List<Loteria>?,

        @JsonProperty("MODAL")
        val modalidades: List<Modalidade>?
) : Serializable {

    /**
     * Only dsProduto is returned, so anywhere this object is shown as text, just the description
     * appears.
     */
    override fun toString(): String = this.dsProduto

    /**
     * A fresh Realm object graph is built on every call, and this Produto is only read, never
     * changed.
     */
    fun toRealmObject(): ProdutoNovoRealm {

        // A null faixasTeimosinhas gives an empty RealmList rather than a null field.
        val realmTeimosinhas = RealmList<Int>().apply {
            addAll(faixasTeimosinhas ?: emptyList())
        }
        val realmLoterias = RealmList<LoteriaNovoRealm>()
        val realmModalidades = RealmList<ModalidadeRealm>()

        // When loterias is null no lotteries are added, and each lottery's feriados are copied
        // into their own RealmList.
        this.loterias?.forEach { loteria ->
            val realmFeriados = RealmList<String>().apply { addAll(loteria.feriados) }
            realmLoterias.add(LoteriaNovoRealm(loteria.idLoteria, loteria.dsLoteria,
                    loteria.horaLimite, loteria.nrDiasSorteio, realmFeriados, loteria.qtPremios))
        }
        // Each modality gets its own five RealmLists, and any null source list leaves its
        // RealmList empty.
        this.modalidades?.forEach { modalidade ->
            val premiosRealm = RealmList<Int>()
            val cdValoresLista = RealmList<Double>()
            val prognosticoMaxQtdSelecionalLista = RealmList<Int>()
            val cotacoesRealm = RealmList<Int>()
            val modalidadesValendoRealm = RealmList<String>()

            premiosRealm.addAll(modalidade.cdPremios ?: emptyList())
            prognosticoMaxQtdSelecionalLista.addAll(modalidade.prognosticoMaxPalpitesSelecionaveis
                    ?: emptyList())
            cdValoresLista.addAll(modalidade.cdValores ?: emptyList())
            cotacoesRealm.addAll(modalidade.vlCotacao ?: emptyList())
            modalidadesValendoRealm.addAll(modalidade.lstIdModalidadeValendo ?: emptyList())

            // Arguments are positional and must stay in ModalidadeRealm's constructor order. A
            // null qtPremiosTelaPrincipal is stored as 5, and combinacoes is passed through
            // unconverted.
            realmModalidades.add(ModalidadeRealm(modalidade.nrOrdemNoProduto,
                    modalidade.nomeModalidade, modalidade.idModalidade, modalidade.dsModalidade,
                    modalidade.dsSigla, modalidade.qtMinCaracteresPalpite, modalidade.qtMaxCaracteresPalpite,
                    modalidade.palpiteQtDigitos, modalidade.ordenarPalpites, modalidade.usaCotacaoPremios,
                    modalidade.rangeMin, modalidade.rangeMax, modalidade.exibirCampoValorAposta,
                    modalidade.exibirCampoFatorMultiplicacaoDivisao, modalidade.podeRepetirDezena,
                    modalidade.calculoCombinada, cdValoresLista, prognosticoMaxQtdSelecionalLista,
                    cotacoesRealm, modalidade.vlLimiteAposta, modalidade.qtPremiosTelaPrincipal
                    ?: 5, premiosRealm, modalidade.combinacoes, modalidadesValendoRealm))
        }

        // The positional order must match ProdutoNovoRealm's constructor.
        return ProdutoNovoRealm(this.nomeProduto, this.ordem, this.idProduto, this.dsProduto,
                this.icone, this.iconeLateral, this.dsLink, this.dsCor, this.inMultiploPalpite,
                this.tipoTeclado, this.exibirModalidade, this.exibirLoterias, this.exibirPremios,
                this.usaPrognosticos, this.exibirData, this.tipoRotuloModalidades,
                realmTeimosinhas, realmLoterias, realmModalidades)
    }

    /**
     * Returns the first modality with an equal id, or null when none matches or modalidades is
     * null.
     */
    fun getModalidade(idModalidade: String): Modalidade? {
        return this.modalidades?.find { it.idModalidade == idModalidade }
    }
}
