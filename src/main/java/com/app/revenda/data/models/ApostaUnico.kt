/*
 * Models a bet made of tickets (BilheteUnico), each holding guesses (PalpiteUnico) whose prizes
 * are PremioEnvio objects, and maps them to short Jackson JSON keys and to cache objects. Guesses
 * come in through addPalpite, which files each one under a ticket keyed by bet date plus lottery
 * id. Totals are not stored but recomputed on every read, from the palpites and, under some
 * program ids, from each PremioEnvio. Program ids come from StartupDataHelper config. Each
 * mutating method ends by firing updateListener. idUnico and idBilheteUnico stay unset until
 * gerarIDBilheteUnico fills them.
 */
package com.app.revenda.data.models

import com.app.revenda.utils.CalculationHelper
import com.app.revenda.utils.CombinacaoHelper
import com.app.revenda.utils.PremioFormatHelper
import com.app.revenda.utils.StartupDataHelper
import com.app.revenda.utils.extensions.dateParse
import com.app.revenda.utils.extensions.dateTimeNow
import com.app.revenda.utils.extensions.toArmyIntDate
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.SimpleDateFormat
import java.util.Date

class ApostaUnico : Serializable {
    /**
     * Callback run after addPalpite, the remove methods and clearApostas. setOnUpdateListener sets
     * it and returns this for chaining. It is never serialized and the copy constructor does not
     * carry it over.
     */
    @JsonIgnore var updateListener: (() -> Unit)? = null

    constructor(
        nrCpf: String?,
        dsLink: String?,
        idRequisicao: Int?,
        bilhetes: MutableList<BilheteUnico>? = mutableListOf<ApostaUnico.BilheteUnico>()
    ) {
        this.nrCpf = nrCpf
        this.dsLink = dsLink
        this.idRequisicao = idRequisicao
        // A null argument keeps the empty list from the field initializer rather than storing
        // null. A non-null list is kept as the same instance, so later changes made through the
        // caller's reference show up here.
        if (bilhetes != null) {
            this.bilhetes = bilhetes
        }
    }

    /**
     * The copy gets a new list but shares the same BilheteUnico objects with origin. latLong,
     * version and updateListener keep their defaults.
     */
    constructor(origin: ApostaUnico) {
        bilhetes = origin.bilhetes.toMutableList()
        dataAposta = origin.dataAposta
        dsLink = origin.dsLink
        dtTerminal = origin.dtTerminal
        idBilheteUnico = origin.idBilheteUnico
        idUnico = origin.idUnico
        nrCpf = origin.nrCpf
        idHistorico = origin.idHistorico
        idRequisicao = origin.idRequisicao
    }

    /**
     * Copies only the ids, the version and the cached form of each ticket. Link, CPF and request
     * id are left out.
     */
    fun toCache(): ApostaUnicoCache {
        val cache = ApostaUnicoCache()

        cache.idUnico = idUnico
        cache.idBilheteUnico = idBilheteUnico
        cache.idHistorico = idHistorico

        bilhetes.forEach { bilhete ->
            cache.bilhetes.add(bilhete.toCache())
        }

        cache.version = version
        return cache
    }

    /**
     * The getter ignores the backing field and formats the current date-time on every read.
     * Assignments such as the one in clearApostas therefore never change the value written under
     * "D".
     */
    @JsonProperty("D") var dtTerminal = ""
        get() {
            return dateTimeNow().toArmyIntDate(true).toString()
        }
    @JsonProperty("H") var idHistorico: String? = ""
    @JsonProperty("B") var bilhetes = mutableListOf<BilheteUnico>()
    @JsonProperty("LatLon") var latLong = ""
    @JsonProperty("Ver") var version = ""

    // VALOR TOTAL DA APOSTA
    @JsonProperty("T")
    var valorTotal: Double = 0.0
        get() {
            // Adds every palpite's valorTotal across all tickets. An empty ticket list gives 0.0.
            var vtotal = if(bilhetes.size > 0) bilhetes.map { bilhete ->
                bilhete.palpites.map { it.valorTotal }.fold(0.toDouble()) { acc, lacc -> acc + lacc }
            }.fold(0.toDouble()) { acc, lacc -> acc + lacc } else 0.toDouble()
            // Rounding through the Double's string form trims float noise. For example, 0.1 + 0.2
            // = 0.30000000000000004 becomes 0.3.
            vtotal = BigDecimal(vtotal.toString()).setScale(2, RoundingMode.HALF_EVEN).toDouble()

            return vtotal
        }

    @JsonIgnore
    var dataAposta = ""

    @JsonIgnore
    var idBilheteUnico = ""

    @JsonIgnore
    var dsLink: String? = null
    @JsonProperty("I") var idUnico: String? = null

    @JsonIgnore
    var nrCpf:String? = null
    @JsonIgnore var idRequisicao: Int? = null

    // VERSAO DO PROGRAMA
    @JsonProperty("PR")
    var versaoPrograma: String = "RP08"
        get() {
            // Reads the startup config on every access. It falls back to RP08 when the config or
            // its program id is null.
            val response = StartupDataHelper.loadConfig()
            return response?.idPrograma ?: "RP08"
        }
    @get:JsonIgnore
    val size: Int
        get() = bilhetes.size

    @JsonIgnore
    fun setOnUpdateListener(onUpdateListener: () -> Unit): ApostaUnico {
        updateListener = onUpdateListener
        return this
    }

    // Segundos desde 2018-01-01 escritos na base da lista de caracteres
    fun gerarCodigoBilheteUnico(): String {
        // Thirty-one symbols, so the code below writes a number in base 31.
        val lista = "0123456789BCDFGHJKLMNPQRSTVWXYZ".toCharArray()
        // The reference instant is parsed in the device's default time zone, and the difference
        // below is truncated to whole seconds.
        val customEpoch = SimpleDateFormat("yyyy-MM-dd hh:mm:ss").parse("2018-01-01 00:00:00")
        val tDiferenca = (Date().time - customEpoch.time)/1000

        var tDiferencaAuxiliar = tDiferenca

        var retorno = ""
        // Digits come out least significant first. For example, 100 seconds gives 100 % 31 = 7
        // ('7'), then (100 − 7) / 31 = 3, which ends the loop and is appended as '3'.
        while(tDiferencaAuxiliar > (lista.size-1)) {
            retorno += lista[(tDiferencaAuxiliar % lista.size).toInt()]

            tDiferencaAuxiliar = (tDiferencaAuxiliar - (tDiferencaAuxiliar % lista.size))/lista.size
        }
        retorno += lista[(tDiferencaAuxiliar).toInt()]

        // Reversing "73" puts the most significant digit first, giving "37".
        return StringBuilder(retorno).reverse().toString()
    }

    fun gerarIDBilheteUnico(idRegiao: String, idTerminal: String): String {
        // Region is cut to its first three characters or left-padded with zeros, and terminal
        // likewise to six.
        val vidRegiao = if(idRegiao.length > 3) {
            idRegiao.substring(0, 3)
        } else {
            idRegiao.padStart(3, '0')
        }

        val vidTerminal = if(idTerminal.length > 6) {
            idTerminal.substring(0, 6)
        } else {
            idTerminal.padStart(6, '0')
        }

        // Short codes are zero-padded to six characters. With region "7", terminal "1234" and code
        // "37", the result is "007.001234.000037".
        val codUnico = gerarCodigoBilheteUnico().let { if(it.length < 6) it.padStart(6, '0') else it }

        // Besides returning the id, this overwrites idUnico and idBilheteUnico on the bet itself.
        idUnico = codUnico

        idBilheteUnico = "${vidRegiao}.${vidTerminal}.$idUnico"

        return idBilheteUnico
    }

    fun clearApostas() {
        dataAposta = ""
        dsLink = ""
        dtTerminal = ""
        idBilheteUnico = ""
        idUnico = ""
        nrCpf = ""
        idHistorico = ""
        idRequisicao = 0

        bilhetes.clear()
        updateListener?.invoke()
    }

    // Agrupa o palpite no bilhete já existente da loteria ou cria um novo bilhete
    fun addPalpite(
        produto: Produto,
        idModalidade: String,
        dataAposta: String,
        loterias: List<Loteria>,
        palpite: PalpiteUnico,
        agruparPorLoteria: Boolean = true
    ) {
        // The same palpite instance is placed once per lottery, so with several lotteries one
        // object sits in several tickets.
        for (loteria in loterias) {
            var bilhete: BilheteUnico? = null
            // There is no break, so if several tickets share the key, the last one wins. The key
            // is plain concatenation: date "X" and lottery 12 give "X12".
            for (b in bilhetes) {
                if (b.idLoteriaUnico == dataAposta + loteria.idLoteria) {
                    bilhete = b
                }
            }

            // With agruparPorLoteria false, a new ticket is created even when a matching one
            // exists.
            if (bilhete != null && agruparPorLoteria) {
                bilhete.palpites.add(palpite)
            } else {
                val novoBilhete = BilheteUnico(produto, idModalidade, dataAposta, loteria.idLoteria, loteria.dsLoteria, loteria)
                novoBilhete.palpites.add(palpite)
                bilhetes.add(novoBilhete)
            }
        }
        // The listener fires once per call, not once per lottery.
        updateListener?.invoke()
    }

    fun removePalpite(bilhete: BilheteUnico, palpite: PalpiteUnico) {
        bilhete.palpites.remove(palpite)
        // A ticket left with no guesses is dropped. Either branch fires the listener exactly once,
        // since removeBilhete fires it.
        if (bilhete.palpites.size == 0) {
            removeBilhete(bilhete)
        } else {
            updateListener?.invoke()
        }
    }

    /**
     * Index-based variant: a bad index throws IndexOutOfBoundsException, and a ticket emptied this
     * way stays in the list.
     */
    fun removePalpite(idBilhete: Int, idPalpite: Int) {
        bilhetes[idBilhete].palpites.removeAt(idPalpite)
        updateListener?.invoke()
    }

    fun removeBilhete(bilhete: BilheteUnico) {
        bilhetes.remove(bilhete)
        updateListener?.invoke()
    }

    fun removeBilhete(idBilhete: Int) {
        // An invalid index is swallowed silently, and the listener fires only when the removal
        // succeeds.
        try {
            bilhetes.removeAt(idBilhete)
            updateListener?.invoke()
        } catch (e: Exception) {
        }
    }

    class PalpiteUnico : Serializable {
        @JsonProperty("M") var idModalidade = ""
        @JsonProperty("R") var nrRepeticao: Int = 1

        /**
         * premios keeps the original prize list for caching and label checks. premiosEnvio holds
         * the per-prize values sent in JSON.
         */
        @JsonIgnore var premios: List<PremioNovo>
        @JsonProperty("E") var premiosEnvio: List<PremioEnvio>
        @JsonProperty("J") var numerosParaEnvio: List<String>

        @JsonIgnore var numeros: List<String>
        @JsonIgnore var dsPalpite: String = ""
        @JsonIgnore var operacao: CreditoOperacao = CreditoOperacao.Dividir
        @JsonIgnore var idPrograma = ""

        @JsonProperty("V")
        var valorTotal: Double = 0.0
            get() {
                // Only under program RP15 is the total derived from the prizes. Otherwise the
                // value set in the constructor is returned.
                if(!StartupDataHelper.checkConfigProgram("RP15")) return field

                // reduce throws on an empty premiosEnvio, so this path needs at least one prize.
                return premiosEnvio.map { it.valorTotal }.reduce { acc, valor -> acc + valor }
            }

        @JsonIgnore var produto: Produto
        @JsonIgnore var modalidade: Modalidade

        constructor(
            valorAposta: Double,
            premios: List<PremioNovo>,
            produto: Produto,
            modalidade: Modalidade,
            nrRepeticao: Int = 1,
            palpites: List<String>,
            operacao: CreditoOperacao = CreditoOperacao.Dividir
        ) {

            // When the config or its id is null, toString yields the text "null", which matches no
            // program branch.
            val response = StartupDataHelper.loadConfig()
            idPrograma = response?.idPrograma.toString()

            // For example, 3 guesses at 2.00 with repetition 1 give 2.00 under Dividir and 3 ×
            // 2.00 × 1 = 6.00 under Multiplicar, rounded half-even to cents.
            val vTotal = when (operacao) {
                CreditoOperacao.Dividir -> nrRepeticao * valorAposta
                CreditoOperacao.Multiplicar -> palpites.size * valorAposta * nrRepeticao
            }.toBigDecimal().setScale(2, RoundingMode.HALF_EVEN).toDouble()

            // Valor total do palpite
            valorTotal = vTotal

            this.premios = premios
            idModalidade = modalidade.idModalidade
            this.produto = produto
            this.modalidade = modalidade

            // Each PremioEnvio is an inner object, so its getters later read this palpite's
            // numerosParaEnvio, modalidade and operacao at the time they are read.
            premiosEnvio = premios.map { PremioEnvio(it.premio, it.valor) }

            // Receita repetição da modalidade
            this.nrRepeticao = nrRepeticao

            // Lista de palpites
            numeros = palpites.toMutableList()
            // Lista de palpite ( limpo sem o .(ponto) ) mas para enviar para web service
            numerosParaEnvio = palpites.map { it.replace(".", "") }
            // Número(s) produzido(s)
            dsPalpite = palpites.joinToString("")

            this.operacao = operacao
        }

        fun toCache(): PalpiteUnicoCache {
            // Under RP08 the cached per-guess value is worked back from the total: 6.00 under
            // Multiplicar with 3 numbers gives 2.00. Under Dividir the whole total is used.
            return when (idPrograma) {
                "RP08" -> {
                    PalpiteUnicoCache(
                        idModalidade = idModalidade,
                        nrRepeticao = nrRepeticao,
                        premios = premios,
                        numeros = numeros,
                        idProduto = produto.idProduto,
                        operacao = operacao,
                        valorPalpite = if (operacao == CreditoOperacao.Multiplicar) valorTotal / numeros.size else valorTotal
                    )
                }
                else -> {
                    // Other programs cache the stored valorPalpite, which is 0.0 unless something
                    // assigns it.
                    PalpiteUnicoCache(
                        idModalidade = idModalidade,
                        nrRepeticao = nrRepeticao,
                        premios = premios,
                        numeros = numeros,
                        idProduto = produto.idProduto,
                        operacao = operacao,
                        valorPalpite = valorPalpite
                    )
                }
            }
        }

        @JsonIgnore var valorPalpite: Double = 0.0

        @JsonIgnore fun getPremioLabel(): String {
            // Modalidades 0, X, ! and h list prizes as "<n> Dezenas". Others use the formatted
            // prize, plus unit value and total in parentheses when the unit value is positive.
            return if (
                listOf("0", "X", "!", "h").indexOf(modalidade.idModalidade) != -1
            ) {
                premiosEnvio.joinToString(" ") { "${it.premio} Dezenas" }
            } else {
                premiosEnvio.joinToString(", ") {
                    "${PremioFormatHelper.formatPremio(it.premio)}${if (it.valor > 0) " (${it.valor} ${it.valorTotal})" else ""}"
                }
            }
        }

        /**
         * Inner class, so each prize is tied to the palpite that created it and depends on that
         * palpite's current fields.
         */
        inner class PremioEnvio : Serializable {
            @JsonProperty("PR") var premio: Int = 0

            @JsonIgnore var idPrograma = "RP08"

            @JsonIgnore var valorDigitado: Double = 0.toDouble()
            @JsonIgnore var nrVezes: Int = 0
                get() = run {
                    // Recomputed on every read. The modalidade id picks which calculation factors
                    // apply, and the result is the product of the CalculationHelper factors.
                    val calc = CalculationHelper(numerosParaEnvio, modalidade, premio)
                    val tipoDeCalculo = when (modalidade.idModalidade) {
                        "0", "3", "4", "5", "Q", "R", "X", "h" -> {
                            listOf("qtdPalpiteDigitado")
                        }

                        "7", "8" -> {
                            listOf("combinacoes", "porMultiplicadorX3")
                        }

                        "9" -> {
                            listOf("vlPremioSeparado", "combinacaoComRepeticoes")
                        }

                        "B", "V" -> {
                            listOf("multiplicaPor10", "combinacoes")
                        }

                        "D", "T" -> {
                            listOf("combinacoes")
                        }

                        "O", "z" -> {
                            listOf("vlPremioSeparado", "qtdPalpiteDigitado", "vlMultiplicadorX2")
                        }

                        "F", "H", "N" -> {
                            listOf("vlPremioSeparado", "inversoes")
                        }

                        "L" -> {
                            listOf("vlPremioSeparado", "inversoes2Modalidades")
                        }

                        "q", "v" -> {
                            listOf("multiplicaPor10", "combinacoes", "porMultiplicadorX3")
                        }

                        else -> {
                            listOf("vlPremioSeparado", "qtdPalpiteDigitado")
                        }
                    }
                    // Stores the chosen list on the modalidade object before the factors are
                    // multiplied. That object is shared by reference, so the latest read
                    // overwrites it for every holder.
                    modalidade.tipoCalculoVlPalpite = tipoDeCalculo

                    (calc.porPremio() *
                            calc.porInversoes2Modalidades(listOf(3, 4)) *
                            calc.porInversoes() *
                            calc.porCombinacaoComRepeticoes() *
                            calc.porCombinacoes() *
                            calc.porMultiplicador() *
                            calc.porQtdPalpiteDigitado()
                        )
                }
            @JsonProperty("VU") var valor: Double = 0.toDouble()
            get() = run {
                // Under RP08 both the unit value and the total are always zero.
                if (idPrograma == "RP08") return 0.toDouble()

                val valorEnvio = if(operacao == CreditoOperacao.Dividir) {
                    // Under Dividir the typed value is spread over nrVezes. For example, 10.00
                    // over 3 gives 3.33333 at five decimals.
                    valorDigitado / nrVezes
                } else {
                    valorDigitado
                }.toBigDecimal().setScale(5, RoundingMode.HALF_EVEN).toDouble()
                // The value never drops below 0.00001, so tiny splits still send a nonzero amount.
                return if (valorEnvio < 0.00001) 0.00001 else valorEnvio
            }
            @JsonProperty("VT") var valorTotal: Double = 0.toDouble()
            get() = run {
                if (idPrograma == "RP08") return 0.toDouble()

                // The total is the unit value times nrVezes, with a floor of 0.01. For example,
                // 3.33333 × 3 = 9.99999 rounds to 10.00.
                val vTotal = ((valor * (nrVezes))).let { if(it < 0.01) 0.01 else it }
                vTotal.toBigDecimal().setScale(2, RoundingMode.HALF_EVEN).toDouble()
            }

            constructor(premio: Int, valor: Double = 0.0) {
                this.premio = premio
                // The typed value is rounded to five decimals once, when the prize is constructed.
                // The program id is read from config at the same time.
                valorDigitado =
                    valor.toBigDecimal().setScale(5, RoundingMode.HALF_EVEN).toDouble()

                val response = StartupDataHelper.loadConfig()
                idPrograma = response?.idPrograma.toString()
            }

            /**
             * Examples: 3 gives "3º Pr", 0 gives "10º Pr", 15 gives "1ºao5º Pr", 20 gives "2ºao10º
             * Pr", and modalidades X or h give "20 DZ".
             */
            @JsonIgnore fun getPremioLabel(idModalidade: String): String = when (idModalidade) {
                "X", "h" -> "$premio DZ"
                else -> "${
                    when {
                        premio >= 10 -> {
                            when (premio) {
                                10, 20, 30, 40, 50, 60, 70, 80, 90 -> "${premio.toString()[0]}ºao10º"
                                else -> "${premio.toString()[0]}ºao${premio.toString()[1]}º"
                            }
                        }
                        premio == 0 -> {
                            "10º"
                        }
                        else -> {
                            "${premio}º"
                        }
                    }
                } Pr"
            }
        }

        // Função que checa se o valor do palpite excede o limite, se for maior que o
        // limite retornará verdadeiro, o contrário inverso
        fun valorPalpiteAcimaDoLimite(): Boolean {
            // Under RP08 the average per number and per prize is checked. For example, 12.00 / (3
            // × 2) = 2.00 is compared with vlLimiteAposta.
            return if(idPrograma == "RP08") {
                this.valorTotal /(numeros.size * premios.size) > modalidade.vlLimiteAposta
            } else {
                // Other programs return true as soon as any single prize's unit value exceeds the
                // limit.
                for (premio in premiosEnvio) {
                    if(premio.valor > modalidade.vlLimiteAposta) return true
                }
                return false
            }
        }

        @JsonIgnore fun isCombinada(): Boolean {
            return modalidade.isCombinada()
        }

        fun formatNumeros() {
            var newNumeros = listOf<String>()

            for (numero in numeros) {
                // Numbers are split into dot-separated groups of palpiteQtDigitos characters. With
                // 2 digits, "123456" becomes "12.34.56". Numbers already of that length are kept
                // as they are.
                if(numero.length != modalidade.palpiteQtDigitos && modalidade.palpiteQtDigitos > 1) {
                    var numeroFormatado = ""
                    for (i in 0 until (numero.length/modalidade.palpiteQtDigitos)) {
                        numeroFormatado += "${numero.substring(i * modalidade.palpiteQtDigitos, (i * modalidade.palpiteQtDigitos) + modalidade.palpiteQtDigitos)}."
                    }
                    newNumeros += numeroFormatado.trim('.')
                } else {
                    newNumeros += numero
                }
            }

            // Groups inside each number are sorted, then the numbers themselves, both as strings.
            // For example, "34.12" becomes "12.34". numerosParaEnvio is rebuilt so it matches.
            if(modalidade.ordenarPalpites) {
                numeros = newNumeros.map { x -> x.split(".").sorted().joinToString(".") }.sorted()
                //Reformatando chave numerosParaEnvio
                numerosParaEnvio = numeros.map { x -> x.replace(".", "") }
            } else {
                // Without sorting, numerosParaEnvio is not rebuilt and keeps the values set in the
                // constructor.
                numeros = newNumeros
            }
        }

        fun qtdPalpites(): Long {
            return if (isCombinada()) {
                var vAuxiliar = 0L
                // For combined modalidades, mode 0 counts the numbers, 1 sums inversions per
                // number, 2 sums combinations per number, and any other mode yields 0.
                when (modalidade.calculoCombinada) {
                    0 -> {
                        numeros.size.toLong()
                    }
                    1 -> {
                        for (numero in numeros) {
                            vAuxiliar += sizePalpiteInvertido(numero)
                        }
                        vAuxiliar
                    }
                    2 -> {
                        for (numero in numeros) {
                            vAuxiliar += sizePalpiteCombinado(numero)
                        }
                        vAuxiliar
                    }
                    else -> 0L
                }
            } else {
                numeros.size.toLong()
            }
        }

        fun sizePalpiteInvertido(palpite: String): Int {
            var sumQtdPalpites = 0
            if ((modalidade?.lstCombinacoes?.size ?: 0 ) > 0) {
                // The loop body ignores combinacao, so each entry adds the same inversion count.
                // For example, 2 entries with 6 inversions give 12. A missing arrangement size
                // becomes 0.
                modalidade?.lstCombinacoes?.forEach { combinacao ->
                    sumQtdPalpites += CombinacaoHelper.inversoes(palpite = palpite, tamanhoArranjo = produto.getModalidade(idModalidade)?.qtMinCaracteresPalpite ?: 0)
                }
            }
            return sumQtdPalpites
        }

        fun sizePalpiteCombinado(palpite: String): Long  {
            var sumQtdPalpites = 0L
            if ((modalidade?.lstCombinacoes?.size ?: 0 ) > 0) {
                // As with inversions, every entry in lstCombinacoes adds the same combination
                // count for the palpite's length.
                modalidade.lstCombinacoes?.forEach { combinacao ->
                    sumQtdPalpites += CombinacaoHelper.combinacao(tamanhoPalpite = palpite.length, tamanhoArranjo = produto.getModalidade(idModalidade)?.qtMinCaracteresPalpite ?: 0)
                }
            }
            return sumQtdPalpites
        }
    }

    class BilheteUnico : Serializable {
        constructor(
            produto: Produto,
            idModalidade: String,
            dataApostaAgendamento: String,
            idLoteria: Int,
            dsLoteria: String,
            loteria: Loteria
        ) {
            this.produto = produto
            idProduto = produto.idProduto
            this.idModalidade = idModalidade
            this.dsLoteria = dsLoteria
            this.loteria = loteria

            this.dataApostaAgendamento = dataApostaAgendamento
            this.idLoteria = idLoteria

            // This key is what addPalpite compares against, so it must be built from the same date
            // string and lottery id.
            idLoteriaUnico = "${dataApostaAgendamento}${idLoteria}"
            // += on this read-only List property builds a new list, which here holds just this one
            // lottery id.
            idLoterias += idLoteria
        }

        /*
        * Model objects being saved on cache
        * */
        fun toCache(): BilheteUnicoCache {
            val cache = BilheteUnicoCache()

            cache.dataApostaAgendamento = dataApostaAgendamento
            cache.idLoterias = idLoterias
            // The lottery id comes from the Loteria object, falling back to 0 when it is null.
            cache.idLoteria = loteria?.idLoteria ?: 0
            cache.dsLoteria = dsLoteria
            palpites.forEach { palpite ->
                cache.palpites.add(palpite.toCache())
            }

            return cache
        }

        /**
         * An unrounded sum of guess totals. The bet-level valorTotal applies the cent rounding.
         */
        @JsonIgnore var valorTotal: Double = 0.0
            get() = palpites.map { it.valorTotal }.fold(0.toDouble()) { acc, lacc -> acc + lacc }
        /**
         * Recomputed on each read by parsing dataApostaAgendamento as dd/MM/yyyy and converting it
         * with toArmyIntDate(false).
         */
        @JsonProperty("A") var dataApostaParaJSON: String = ""
            get() = run {
                (
                    dateParse(
                        s = dataApostaAgendamento,
                        format = "dd/MM/yyyy"
                    )).toArmyIntDate(
                    false
                ).toString()
            }

        @JsonProperty("P") var palpites = mutableListOf<PalpiteUnico>()

        @JsonProperty("L") var idLoterias: List<Int> = mutableListOf()
        @JsonIgnore var idLoteriaUnico = ""
        @JsonIgnore var idLoteria: Int = 0
        @JsonIgnore var dsLoteria = ""
        @JsonIgnore var idProduto = 0
        @JsonIgnore var produto: Produto
        @JsonIgnore var idModalidade = ""
        @JsonIgnore var loteria: Loteria? = null
        @JsonIgnore var dataApostaAgendamento = ""
        /**
         * Text comes from Produto.toString and is excluded from JSON.
         */
        @get:JsonIgnore val descProduto: String
            get() = produto.toString()
    }
}
