// Stand-in for the app's backend server: the events of the TCP protocol (/work/shared/protocol.md), answered from
// the catalogue (catalogue.json) and this server's own state: accepted tickets, sequences, payments, the balance.
package standin.backend

import com.fasterxml.jackson.databind.ObjectMapper
import java.security.MessageDigest
import java.time.Clock
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale
import java.util.zip.CRC32

/** A refused request: answered with s=false and this message. */
internal class Bad(msg: String) : Exception(msg)

internal class Backend(val cat: Map<*, *>, private val addresses: () -> Pair<String, String>) {
    val zone: ZoneId = ZoneId.of(sec("CONFIG").str("TIME_ZONE") ?: "America/Sao_Paulo")
    var clock: Clock = Clock.system(zone)

    private class Bet(val mod: String, val rep: Int, val nums: List<String>, val value: Double, val prizes: List<Int>)
    private class Game(val nrJogo: Int, val mov: Long, val at: LocalDateTime, val draw: LocalDate, val lots: List<Int>, val bets: List<Bet>, val sec: String) {
        val total get() = bets.sumOf { it.value }
        var paidAt: LocalDateTime? = null; var paidBy = ""; var paidId = 0; var paidValue = 0.0
    }
    /** Money moved outside the tickets: PRE_ACERTO and BOLETO subtract, CREDITO adds, PREMIO (prizes paid) subtracts. */
    private class Entry(val at: LocalDateTime, val kind: String, val value: Double)

    private val games = mutableListOf<Game>()
    private val ledger = mutableListOf<Entry>()
    private val apostas = HashMap<String, Any>()          // ticket id I -> answer already given (a resend gets it again)
    private var seqTrans = 1000; private var seqNrJogo = 0; private var seqMov = 5_000_000L; private var seqDoc = 0; private var seqToken = 0
    private var activeDevice: String? = null; private var token = ""

    private val term = sec("TERMINAL")
    private val termId = term.str("ID")!!
    private val json = ObjectMapper()
    private val ptBR = Locale("pt", "BR")

    // ---- dispatch -------------------------------------------------------------------------------------------------
    @Synchronized
    fun handle(f: String, dev: String, d: Any?): Any? {
        val devices = term["DEVICES"].l().map { it.toString() }
        if (dev.isBlank() || (devices.isNotEmpty() && dev !in devices)) throw Bad("terminal_invalido")
        return when (f) {
            "dataN" -> dataN(dev, d as? Map<*, *>)
            "token" -> token(dev, d as? Map<*, *>)
            "aposta" -> aposta(d.m())
            "busca_bilhete" -> d.m().let { buscaBilhete(it.str("terminal"), it.str("data")?.take(10), "dd/MM/yyyy", it.str("nr_jogo")) }
            "busca_pre_bilhete" -> mapOf("bilhetes" to (sec("PRE_BILHETES")[d.m().str("codigo_pre_bilhete")?.trim()?.uppercase()].l()))
            "/aposta/verificarPremioBilhete" -> verificarPremio(d.m())
            "/sgd/getSaldoAtual" -> saldo().toFloat()
            "/sgd/enviarPreAcertoDinheiro" -> preAcertoDinheiro(d.m())
            "/sgd/enviarPreAcertoBoleto" -> boleto(d.m())
            "/sgd/resumo-dia" -> now().let { n -> sales(n.toLocalDate(), n.toLocalDate()).let { (q, v) ->
                mapOf("dataEmissao" to n.atZone(zone).toInstant().toEpochMilli(), "terminal" to termId, "quantidade" to q, "valorTotal" to v.toFloat()) } }
            "/sgd/venderCredito" -> venderCredito(d.m())
            "result" -> result(d.m())
            "extrato" -> extrato(d.m())
            else -> throw Bad("Evento não suportado: $f")
        }
    }

    // ---- startup data and token -------------------------------------------------------------------------------------
    private fun dataN(dev: String, d: Map<*, *>?): Any {
        val (tcp, http) = addresses()
        val app = LinkedHashMap(sec("APP")).apply { put("DS_DNS", listOf(tcp)); put("URL_UPDATE", http) }
        val prod = cat["PROD"].l()
        val crc = (crc32(json.writeValueAsBytes(listOf(app, prod))) and 0x7fffffff).toInt().coerceAtLeast(1)
        val config = LinkedHashMap(sec("CONFIG")).apply { put("DT_SYS", now().format(fmt("dd/MM/yyyy HH:mm:ss"))); put("TIME_ZONE", zone.id) }
        if (activeDevice != dev || token.isEmpty()) { activeDevice = dev; token = newToken(dev) }
        val full = d?.get("crc").n()?.toInt() != crc
        val terminal = mapOf("ID" to termId, "ID_REGIAO" to term.str("ID_REGIAO"), "TOKEN" to token, "PASS" to md5(term.str("SENHA") ?: ""))
        return mapOf("CONFIG" to config, "APP" to (if (full) app else null), "PROD" to (if (full) prod else null), "CRC" to crc, "TERMINAL" to terminal)
    }

    /** A token refresh from a device other than the one that loaded the terminal last, or with a stale token, gets "TKI". */
    private fun token(dev: String, d: Map<*, *>?): String {
        val t = d?.str("t")
        if ((activeDevice != null && activeDevice != dev) || (!t.isNullOrEmpty() && token.isNotEmpty() && t != token)) return "TKI"
        activeDevice = dev; token = newToken(dev)
        return token
    }

    private fun newToken(dev: String) = "TK%04d%08X".format(++seqToken, crc32("$dev|$seqToken|${System.nanoTime()}".toByteArray()))

    // ---- tickets ------------------------------------------------------------------------------------------------------
    private fun aposta(d: Map<*, *>): Any {
        val uid = d.str("I")?.takeIf { it.isNotBlank() } ?: throw Bad("Bilhete sem identificação")
        apostas[uid]?.let { return it }
        // UPDATE.VERSAO_MINIMA: bets from an app older than it (the version ends "Ver") are refused with the text the app looks for.
        val minVer = sec("UPDATE").str("VERSAO_MINIMA") ?: ""
        if (minVer.isNotBlank() && older(d.str("Ver")?.substringAfterLast(' ') ?: "", minVer)) throw Bad("Versão do aplicativo antiga favor atualizar!")
        val cfg = sec("CONFIG")
        val bs = d["B"].l()
        if (bs.isEmpty()) throw Bad("Aposta sem bilhetes")
        if (bs.size > (cfg.int("QT_IT_CAR") ?: 50)) throw Bad("Máximo de bilhetes por aposta: ${cfg.int("QT_IT_CAR")}")
        val now = now(); val today = now.toLocalDate()
        val parsed = bs.map { b ->
            val bm = b.m()
            val date = parseArmyDate(bm.str("A"))
            if (date.isBefore(today) || date.isAfter(today.plusDays((cfg.int("IN_AGENDA") ?: 0).toLong()))) throw Bad("Data de aposta inválida: ${date.format(fmt("dd/MM/yyyy"))}")
            val lots = bm["L"].l().map { it.n()?.toInt() ?: throw Bad("Loteria inválida") }
            if (lots.isEmpty()) throw Bad("Bilhete sem loteria")
            lots.forEach { id ->
                val lot = lottery(id) ?: throw Bad("Loteria inexistente: $id")
                if (!active(lot, date)) throw Bad("Não há sorteio de ${lot.str("DS_LOT")} em ${date.format(fmt("dd/MM/yyyy"))}")
                if (!now.isBefore(date.atTime(hsLim(lot)))) throw Bad("${lot.str("DS_LOT")} encerrada para ${date.format(fmt("dd/MM/yyyy"))}")
            }
            val bets = bm["P"].l().map { parseBet(it.m(), lots) }
            if (bets.isEmpty()) throw Bad("Bilhete sem palpites")
            Triple(date, lots, bets)
        }
        val total = parsed.sumOf { p -> p.third.sumOf { it.value } }
        if (Math.abs((d.dbl("T") ?: total) - total) > 0.009) throw Bad("Valor total não confere (${money(total)})")
        val trans = ++seqTrans
        val code = secCode("$termId|$trans|$uid|$now")
        val made = parsed.map { (date, lots, bets) ->
            Game(++seqNrJogo, ++seqMov, now, date, lots, bets, secCode("$termId|$seqNrJogo|$seqMov|$now")).also { games += it }
        }
        val reg = (term.str("ID_REGIAO") ?: "").let { if (it.length > 3) it.substring(0, 3) else it.padStart(3, '0') }
        val answer = mapOf("I" to trans, "S" to code, "U" to "$reg.${termId.padStart(6, '0')}.$uid", "A" to army(now),
            "B" to made.map { g ->
                val lot = lottery(g.lots.first())!!
                mapOf("D" to army(g.draw.atTime(hsLim(lot))), "L" to g.lots.first(), "R" to 0, "M" to g.mov, "S" to g.sec,
                    "C" to ChronoUnit.DAYS.between(LocalDate.of(2000, 1, 1), g.draw).toInt(), "O" to null, "J" to g.nrJogo,
                    "T" to emptyList<Any>(), "MB" to null, "MSG_CAB" to productOf(lot)?.str("NO_PROD"))
            })
        apostas[uid] = answer
        return answer
    }

    private fun parseBet(p: Map<*, *>, lots: List<Int>): Bet {
        val modId = p.str("M") ?: throw Bad("Palpite sem modalidade")
        val mods = lots.map { id -> productOf(lottery(id)!!)?.get("MODAL").l().map { it.m() }.firstOrNull { it.str("ID_MODAL") == modId } }
        val mod = mods.first()?.takeIf { mods.all { m -> m != null } } ?: throw Bad("Modalidade $modId não disponível nesta loteria")
        val nums = p["J"].l().map { it.toString().filter(Char::isDigit) }
        if (nums.isEmpty()) throw Bad("Aposta sem palpites")
        if (nums.size > (sec("CONFIG").int("QT_PALP") ?: 99)) throw Bad("Número máximo de palpites: ${sec("CONFIG").int("QT_PALP")}")
        val dig = mod.int("QT_DIG_PALP") ?: 1
        val min = mod.int("QT_MIN_CARAC") ?: 1; val max = mod.int("QT_MAX_CARAC") ?: min
        val range = (mod.dbl("NR_RANGE_MIN") ?: 0.0).toLong()..(mod.dbl("NR_RANGE_MAX") ?: Long.MAX_VALUE.toDouble()).toLong()
        nums.forEach { n ->
            if (n.length !in min..max || n.length % dig != 0) throw Bad("Palpite $n com tamanho inválido para ${mod.str("DS_MODAL")}")
            val gs = n.chunked(dig)
            if (gs.any { it.toLong() !in range }) throw Bad("Palpite $n fora da faixa ${range.first}-${range.last}")
            if (mod["IN_REP_DEZ"] == false && gs.distinct().size != gs.size) throw Bad("Palpite $n com dezenas repetidas")
        }
        val v = p.dbl("V") ?: 0.0
        if (v <= 0) throw Bad("Valor do palpite inválido")
        sec("CONFIG").dbl("VL_LIM_JOGO")?.let { if (v > it) throw Bad("Valor máximo permitido para essa modalidade é ${money(it)}") }
        val prizes = p["E"].l().map { it.m().int("PR") ?: -1 }
        val allowed = mod["CD_PREM"].l().map { it.n()?.toInt() }
        if (prizes.isEmpty() || prizes.any { it !in allowed }) throw Bad("Prêmio inválido para ${mod.str("DS_MODAL")}")
        return Bet(modId, (p.int("R") ?: 1).coerceAtLeast(1), nums, Math.round(v * 100) / 100.0, prizes)
    }

    /** Finds a stored ticket by terminal (leading zeros ignored), number and day (its draw day or the day it was sold). */
    private fun findGame(terminal: String?, day: String?, pattern: String, nr: String?): Game? {
        val date = try { LocalDate.parse(day ?: "", fmt(pattern)) } catch (e: Exception) { throw Bad("Data inválida: $day") }
        val n = nr?.trim()?.toIntOrNull() ?: throw Bad("Número de jogo inválido: $nr")
        if (terminal?.trim()?.trimStart('0') != termId.trimStart('0')) return null
        return games.firstOrNull { it.nrJogo == n && (it.draw == date || it.at.toLocalDate() == date) }
    }

    private fun buscaBilhete(terminal: String?, day: String?, pattern: String, nr: String?): Any {
        val g = findGame(terminal, day, pattern, nr)
        return mapOf("bilhetes" to (g?.bets ?: emptyList()).map { b ->
            mapOf("ID_MODALIDADE" to b.mod, "NR_REPETICAO" to b.rep, "DS_PALPITE" to b.nums,
                "IN_PREMIO" to b.prizes.map { mapOf("PR" to it, "VU" to 0.0, "VT" to 0.0) },
                "VL_APOSTA" to Math.round(b.value / (b.nums.size * b.rep) * 100) / 100.0)
        })
    }

    // ---- prizes ---------------------------------------------------------------------------------------------------------
    /** Prize positions of a prize code: 1..9 one position, 0 or 10 the 10th, 15 the 1st to 5th, 30 the 3rd to 10th. */
    private fun positions(pr: Int): List<Int> = when {
        pr == 0 || pr == 10 -> listOf(10)
        pr < 10 -> listOf(pr)
        else -> (pr.toString().first() - '0')..(pr.toString().last() - '0').let { if (it == 0) 10 else it }
    }.toList()

    /**
     * The prize rule. A bet of a one-number modality (QT_DIG_PALP = QT_MIN_CARAC, e.g. milhar) hits a prize position
     * when its number is the end of that position's drawn number (1234 and 234 hit 01234); a bet of several dezenas
     * (grid) hits when all its dezenas are among the position's drawn dezenas. Each bet's value is spread evenly over
     * its numbers and prize codes; a hit pays that share x the modality's VL_COT[0] / the positions of the prize code.
     * Null while a draw of the ticket is still to happen.
     */
    private fun prize(g: Game): Double? {
        var total = 0.0
        for (id in g.lots) {
            val lot = lottery(id)!!
            if (!drawn(lot, g.draw)) return null
            val res = results(lot, g.draw)
            for (b in g.bets) {
                val mod = productOf(lot)?.get("MODAL").l().map { it.m() }.first { it.str("ID_MODAL") == b.mod }
                val dig = mod.int("QT_DIG_PALP") ?: 1
                val multi = dig < (mod.int("QT_MIN_CARAC") ?: dig)
                val cot = mod["VL_COT"].l().firstOrNull().n() ?: 0.0
                val share = b.value / (b.nums.size * b.prizes.size)
                for (pr in b.prizes) { val pos = positions(pr); for (n in b.nums) for (p in pos) {
                    val r = res.getOrNull(p - 1) ?: continue
                    val hit = if (multi) n.chunked(dig).all { it in r.chunked(dig) } else r.endsWith(n)
                    if (hit) total += share * cot / pos.size
                } }
            }
        }
        return Math.round(total * 100) / 100.0
    }

    private fun verificarPremio(d: Map<*, *>): Any {
        val g = findGame(d.str("id_terminal"), d.str("dt_aposta")?.take(8), "ddMMyyyy", d.str("nr_jogo"))
        fun answer(v: Double, msg: String?, permit: Boolean = false) = mapOf("ID_MOVIMENTO" to (g?.mov ?: 0L), "VL_PREMIO" to v.toFloat(),
            "JA_RECEBEU" to (g?.paidAt != null), "ONDE_RECEBEU" to msg, "ID_RECEBIMENTO_PREMIO_REV" to g?.let { if (it.paidAt != null) it.paidId else null },
            "IN_PERMITE_BAIXAR_PREMIO" to permit)
        val pgto = d.str("in_operacao") == "Pgto"
        if (g == null) return if (pgto) throw Bad("Bilhete não encontrado") else answer(0.0, "Bilhete não encontrado")
        val v = prize(g)
        val lot = lottery(g.lots.first())!!
        val why = when {
            v == null -> "Sorteio ainda não realizado (${g.draw.atTime(hsLim(lot)).format(fmt("dd/MM/yyyy HH:mm"))})"
            v <= 0 -> "Bilhete não premiado"
            else -> null
        }
        if (why != null) return if (pgto) throw Bad(why) else answer(0.0, why)
        val p = sec("PREMIO")
        val refusal = when {
            g.paidAt != null -> "Pago no terminal ${g.paidBy} em ${g.paidAt!!.format(fmt("dd/MM/yyyy HH:mm"))}"
            now().toLocalDate().isAfter(g.draw.plusDays((p.int("DIAS_VALIDADE") ?: 90).toLong())) -> "Prêmio expirado"
            d.str("id_regiao") != term.str("ID_REGIAO") -> "Bilhete de outra região"
            v!! > (p.dbl("VL_MAX_PAGTO") ?: Double.MAX_VALUE) -> "Prêmio acima do limite do revendedor: receber na sede"
            else -> null
        }
        if (pgto) {
            if (refusal != null) throw Bad(if (g.paidAt != null) "Bilhete já pago. $refusal" else refusal)
            g.paidAt = now(); g.paidBy = d.str("id_terminal_baixa") ?: termId; g.paidId = ++seqDoc; g.paidValue = v!!
            ledger += Entry(g.paidAt!!, "PREMIO", v)
            return answer(v, "Pago no terminal ${g.paidBy} em ${g.paidAt!!.format(fmt("dd/MM/yyyy HH:mm"))}")
        }
        return answer(v!!, refusal, permit = refusal == null)
    }

    // ---- money ------------------------------------------------------------------------------------------------------------
    /** Balance = SALDO_INICIAL + sales + credits sold - pre-settlements (cash incl. expenses, boleto) - prizes paid. */
    private fun saldo(): Double = Math.round(((term.dbl("SALDO_INICIAL") ?: 0.0) + games.sumOf { it.total } +
        ledger.sumOf { if (it.kind == "CREDITO") it.value else -it.value }) * 100) / 100.0

    private fun sales(from: LocalDate, to: LocalDate) = games.filter { it.at.toLocalDate() in from..to }.let { gs -> gs.size to gs.sumOf { it.total } }
    private fun moved(kind: String, from: LocalDate, to: LocalDate) = ledger.filter { it.kind == kind && it.at.toLocalDate() in from..to }.sumOf { it.value }

    private fun promotor(d: Map<*, *>): Map<*, *> {
        val id = d.str("id_promotor")?.trim(); val pwd = d.str("senha") ?: ""
        val p = cat["PROMOTORES"].l().map { it.m() }.firstOrNull { it.str("ID") == id } ?: throw Bad("Promotor não encontrado")
        if (p.str("SENHA") != pwd) throw Bad("Senha do promotor inválida")
        return p
    }

    private fun preAcertoDinheiro(d: Map<*, *>): Any {
        val p = promotor(d)
        val v = d.dbl("valor") ?: -1.0; val desp = d.dbl("valor_despesa") ?: 0.0
        if (v < 0 || desp < 0 || v + desp <= 0) throw Bad("Valor inválido")
        val before = saldo()
        if (v + desp > before + 0.001) throw Bad("Valor maior que o saldo (${money(before)})")
        val now = now(); ledger += Entry(now, "PRE_ACERTO", v + desp); val id = ++seqDoc
        return Lines().img().t("COMPROVANTE DE PRÉ-ACERTO", bold = true, align = "center").line().t("1a Via", align = "center")
            .kv("Nº:", "%06d".format(id)).kv("Terminal:", termId).kv("Promotor:", "${p.str("ID")} ${p.str("NOME") ?: ""}")
            .kv("Data:", now.format(fmt("dd/MM/yyyy HH:mm:ss"))).line()
            .kv("Dinheiro:", money(v)).kv("Despesas:", money(desp)).kv("Total:", money(v + desp)).line()
            .kv("Saldo anterior:", money(before)).kv("Saldo atual:", money(saldo()))
            .t("\n____________________", align = "center").t("Promotor", align = "center").impressao()
    }

    private fun boleto(d: Map<*, *>): Any {
        val v = d.dbl("valor") ?: 0.0
        if (v <= 0) throw Bad("Valor inválido")
        if (v > saldo() + 0.001) throw Bad("Valor maior que o saldo (${money(saldo())})")
        val b = sec("BOLETO"); val now = now(); val due = now.toLocalDate().plusDays((b.int("DIAS_VENCIMENTO") ?: 3).toLong())
        ledger += Entry(now, "BOLETO", v)
        val doc = ++seqDoc; val nosso = "%011d".format(doc); val cents = Math.round(v * 100)
        val bank = b.str("CODIGO_BANCO") ?: "999"
        var fator = ChronoUnit.DAYS.between(LocalDate.of(1997, 10, 7), due); if (fator > 9999) fator = fator - 9000
        val livre = (b.str("AGENCIA") ?: "").padStart(4, '0').takeLast(4) + (b.str("CARTEIRA") ?: "").padStart(2, '0').takeLast(2) + nosso +
            (b.str("CODIGO_CEDENTE") ?: "").padStart(7, '0').takeLast(7) + "0"
        val semDv = bank + "9" + "%04d".format(fator) + "%010d".format(cents) + livre
        val barcode = semDv.substring(0, 4) + mod11(semDv) + semDv.substring(4)
        fun campo(s: String) = (s + mod10(s)).let { it.substring(0, 5) + "." + it.substring(5) }
        val linha = "${campo(barcode.substring(0, 4) + barcode.substring(19, 24))} ${campo(barcode.substring(24, 34))} " +
            "${campo(barcode.substring(34, 44))} ${barcode[4]} ${barcode.substring(5, 19)}"
        val ms = { t: LocalDateTime -> t.atZone(zone).toInstant().toEpochMilli() }
        return mapOf("banco" to b.str("BANCO"), "data_emissao" to ms(now), "data_vencimento" to ms(due.atTime(23, 59)), "valor" to cents.toString(),
            "nosso_numero" to doc.toString(), "numero_documento" to doc.toString(), "cedente" to b.str("CEDENTE"), "endereco" to b.str("ENDERECO"),
            "cedente_cnpj" to b.str("CEDENTE_CNPJ"), "agencia" to b.str("AGENCIA"), "codigo_cedente" to b.str("CODIGO_CEDENTE"),
            "carteira" to b.str("CARTEIRA"), "pagador" to (term.str("NOME") ?: termId), "pagador_cpf" to term.str("CPF"),
            "pagador_endereco" to term.str("ENDERECO"), "local_de_pagamento" to b.str("LOCAL_PAGAMENTO"), "codigo_banco" to "$bank-${mod11(bank)}",
            "nosso_numero_dv" to mod11(nosso).toString(), "barcode_data" to barcode, "linha_digitavel" to linha)
    }

    private fun venderCredito(d: Map<*, *>): Any {
        val v = d.dbl("VLR_CREDITO") ?: 0.0
        val max = sec("VENDA_CREDITO").dbl("VL_MAX") ?: 1000.0
        if (v <= 0 || v > max) throw Bad("Valor de crédito inválido (máximo ${money(max)})")
        val phone = listOf("NR_DDI", "NR_DDD", "NR_TELEFONE").map { d.str(it)?.filter(Char::isDigit) ?: "" }
        if (phone[1].length != 2 || phone[2].length !in 8..9) throw Bad("Telefone inválido")
        val now = now(); ledger += Entry(now, "CREDITO", v); val id = ++seqDoc
        val code = "%04d%08d".format(id % 10000, crc32("$termId|$id|$v|${phone.joinToString("")}|$now".toByteArray()) % 100_000_000).chunked(4).joinToString("-")
        return mapOf("ter" to termId, "dt" to now.format(fmt("dd/MM/yyyy HH:mm:ss")), "codigo_acesso" to code, "vl" to v.toFloat())
    }

    // ---- results and statements -----------------------------------------------------------------------------------
    private fun result(d: Map<*, *>): Any {
        val date = now().toLocalDate().minusDays((d.int("data") ?: 0).toLong())
        val lot = d.int("lot") ?: 0
        val lots = if (lot == 0) lotteries().sortedBy { it.int("ID_LOT") } else listOf(lottery(lot) ?: throw Bad("Loteria inexistente: $lot"))
        val out = Lines().img().t("RESULTADOS", bold = true, align = "center").t(date.format(fmt("dd/MM/yyyy")), align = "center").line()
        lots.forEach { l ->
            out.t(l.str("DS_LOT") ?: "", bold = true)
            when {
                !active(l, date) -> out.t("Sem sorteio neste dia")
                !drawn(l, date) -> out.t("Sorteio às ${l.str("DS_HS_LIM")}")
                else -> results(l, date).forEachIndexed { i, r ->
                    out.t("%2dº  %s".format(i + 1, if (r.length > 6) r.chunked(2).joinToString("-") else r), mono = true)
                }
            }
            out.line()
        }
        return withCrc(out, d.str("crc"))
    }

    private fun extrato(d: Map<*, *>): Any {
        val f = fmt("dd/MM/yyyy")
        fun day(k: String) = d.str(k)?.let { try { LocalDate.parse(it, f) } catch (e: Exception) { throw Bad("Data inválida: $it") } }
        val from = day("data") ?: throw Bad("Informe a data")
        val to = day("data_final") ?: from
        val out = Lines().img()
        when (d.str("tipo_extrato")) {
            "extrato" -> {
                if (to.isBefore(from) || ChronoUnit.DAYS.between(from, to) > 62) throw Bad("Período inválido")
                out.t("EXTRATO", bold = true, align = "center").kv("Terminal:", termId).kv("Período:", "${from.format(f)} a ${to.format(f)}").line()
                    .t("DATA        QTD        VALOR", bold = true, mono = true)
                generateSequence(from) { it.plusDays(1) }.takeWhile { !it.isAfter(to) }.forEach { day ->
                    val (q, v) = sales(day, day)
                    out.t("%-10s %4d %12s".format(day.format(f), q, money(v)), mono = true)
                }
                val (q, v) = sales(from, to)
                out.line().kv("Bilhetes:", "$q").kv("Vendas:", money(v)).kv("Prêmios pagos:", money(moved("PREMIO", from, to)))
                    .kv("Pré-acertos:", money(moved("PRE_ACERTO", from, to) + moved("BOLETO", from, to)))
                    .kv("Créditos vendidos:", money(moved("CREDITO", from, to))).line().kv("Saldo atual:", money(saldo()))
                return withCrc(out, d.str("crc"))
            }
            "fita" -> {
                val p = promotor(d)
                out.t("FITA DE PRÉ-CAIXA", bold = true, align = "center").kv("Terminal:", termId).kv("Data:", from.format(f))
                    .kv("Promotor:", "${p.str("ID")} ${p.str("NOME") ?: ""}").line().t("JOGO   HORA         VALOR", bold = true, mono = true)
                games.filter { it.at.toLocalDate() == from }.forEach { g ->
                    out.t("%05d  %s %12s".format(g.nrJogo, g.at.format(fmt("HH:mm")), money(g.total)), mono = true)
                }
                val (q, v) = sales(from, from)
                out.line().kv("Bilhetes:", "$q").kv("Vendas:", money(v)).kv("Prêmios pagos:", money(moved("PREMIO", from, from)))
                    .kv("Pré-acertos:", money(moved("PRE_ACERTO", from, from) + moved("BOLETO", from, from)))
                    .kv("Créditos vendidos:", money(moved("CREDITO", from, from))).line().kv("Saldo atual:", money(saldo()))
            }
            "bonus" -> {
                val pc = term.dbl("PC_BONUS") ?: 0.0
                val (_, day) = sales(from, from); val (_, month) = sales(from.withDayOfMonth(1), from)
                out.t("EXTRATO DE BÔNUS", bold = true, align = "center").kv("Terminal:", termId).kv("Data:", from.format(f)).line()
                    .kv("Vendas do dia:", money(day)).kv("Bônus do dia (${String.format(ptBR, "%.1f", pc)}%):", money(day * pc / 100))
                    .kv("Vendas no mês:", money(month)).kv("Bônus no mês:", money(month * pc / 100))
            }
            else -> throw Bad("Tipo de extrato inválido: ${d.str("tipo_extrato")}")
        }
        return out.impressao()
    }

    /** ImpressaoData: the crc is the CRC32 of the lines; the same crc as the client's means no change, so dados = nil. */
    private fun withCrc(out: Lines, clientCrc: String?): Any {
        val crc = "%08X".format(crc32(json.writeValueAsBytes(out.l)))
        return mapOf("dados" to (if (crc == clientCrc) null else out.impressao()), "crc" to crc)
    }

    // ---- catalogue helpers --------------------------------------------------------------------------------------------
    private fun sec(k: String): Map<*, *> = cat[k] as? Map<*, *> ?: emptyMap<String, Any>()
    private fun lotteries() = cat["PROD"].l().flatMap { it.m()["LOT"].l() }.map { it.m() }.distinctBy { it.int("ID_LOT") }
    private fun lottery(id: Int) = lotteries().firstOrNull { it.int("ID_LOT") == id }
    private fun productOf(lot: Map<*, *>) = cat["PROD"].l().map { it.m() }.firstOrNull { p -> p["LOT"].l().any { it.m().int("ID_LOT") == lot.int("ID_LOT") } }
    private fun hsLim(lot: Map<*, *>) = LocalTime.parse(lot.str("DS_HS_LIM") ?: "23:59", fmt("HH:mm"))
    private fun active(lot: Map<*, *>, date: LocalDate): Boolean =
        (lot.str("NR_DD_SORT") ?: "1111111").getOrNull(date.dayOfWeek.value % 7) == '1' && date.format(fmt("dd/MM/yyyy")) !in lot["FER"].l().map { it.toString() }
    private fun drawn(lot: Map<*, *>, date: LocalDate) = active(lot, date) && !now().isBefore(date.atTime(hsLim(lot)))
    /** Drawn numbers (digits only) of a lottery on a date: RESULTADOS["<id>@dd/MM/yyyy"] if given, else RESULTADOS["<id>"] (every draw). */
    private fun results(lot: Map<*, *>, date: LocalDate): List<String> = sec("RESULTADOS").let { r ->
        (r["${lot.int("ID_LOT")}@${date.format(fmt("dd/MM/yyyy"))}"] ?: r["${lot.int("ID_LOT")}"]).l().map { it.toString().filter(Char::isDigit) }
    }

    // ---- small utilities ------------------------------------------------------------------------------------------
    private fun older(v: String, min: String): Boolean {
        val a = v.split('.').map { it.toIntOrNull() ?: 0 }; val b = min.split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(a.size, b.size)) { val c = a.getOrElse(i) { 0 }.compareTo(b.getOrElse(i) { 0 }); if (c != 0) return c < 0 }
        return false
    }
    fun now(): LocalDateTime = LocalDateTime.now(clock.withZone(zone))
    private fun fmt(p: String) = DateTimeFormatter.ofPattern(p)
    private fun money(v: Double) = "R$ " + String.format(ptBR, "%,.2f", v)
    private fun army(t: LocalDateTime) = t.format(fmt("yyMMddHHmmss")).toLong()
    private fun parseArmyDate(s: String?) = try { LocalDate.parse(s?.trim()?.take(6) ?: "", fmt("yyMMdd")) } catch (e: Exception) { throw Bad("Data de aposta inválida: $s") }
    private fun secCode(s: String) = "%08X".format(crc32(s.toByteArray())).chunked(4).joinToString("-")
    private fun md5(s: String) = MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02X".format(it) }
    private fun mod10(s: String) = s.reversed().mapIndexed { i, c -> (c - '0') * (if (i % 2 == 0) 2 else 1) }.sumOf { it / 10 + it % 10 }.let { (10 - it % 10) % 10 }
    private fun mod11(s: String) = s.reversed().mapIndexed { i, c -> (c - '0') * (2 + i % 8) }.sum().let { 11 - it % 11 }.let { if (it == 0 || it > 9) 1 else it }
}

internal fun crc32(b: ByteArray) = CRC32().apply { update(b) }.value
internal fun Any?.m(): Map<*, *> = this as? Map<*, *> ?: throw Bad("Dados inválidos")
internal fun Any?.l(): List<*> = this as? List<*> ?: emptyList<Any>()
internal fun Any?.n(): Double? = when (this) { is Number -> toDouble(); is String -> trim().replace(',', '.').toDoubleOrNull(); else -> null }
internal fun Map<*, *>.str(k: String): String? = this[k]?.toString()
internal fun Map<*, *>.dbl(k: String): Double? = this[k].n()
internal fun Map<*, *>.int(k: String): Int? = this[k].n()?.toInt()

/** Impressao lines ({lines: [Linha]}) with the app's Linha wire names. */
internal class Lines {
    val l = mutableListOf<Map<String, Any?>>()
    fun img() = apply { l += mapOf("img" to "logo") }
    fun line() = apply { l += mapOf("line" to true) }
    fun t(text: String, bold: Boolean = false, align: String = "left", mono: Boolean = false, br: Boolean = true) = apply {
        l += mapOf("text" to text, "fontType" to (if (mono) (if (bold) "mono_bold" else "mono") else if (bold) "bold" else "sans"), "align" to align, "breakLine" to br)
    }
    fun kv(k: String, v: String) = t(k, bold = true, br = false).t(v, align = "right")
    fun impressao() = mapOf("lines" to l)
}
