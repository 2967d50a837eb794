/*
 * Maps each API event to the eventId string sent for it. Ids come in two forms: short words such
 * as auth or aposta, and slash paths grouped under /terminal, /aposta and /sgd. A caller picks the
 * event, and the string travels with it.
 */
package com.app.revenda.data.remote

enum class RevendaAPIEvent(val eventId:String) {
    terminalAuth("auth"),
    onIsNewDeviceConection("/terminal/onIsNewDeviceConection"),
    onOtherDeviceConection("/terminal/onOtherDeviceConection"),
    atualizarToken("token"),
    apostar("aposta"),
    getSorteios("/aposta/sorteios"),
    buscaBilhete("busca_bilhete"),
    buscaPreBilhete("busca_pre_bilhete"),
    getTermosUso("/aposta/termos_uso"),

    getResultados("result"),
    verificarPremioBilhete("/aposta/verificarPremioBilhete"),
    efetuarPagamentoPremio("/aposta/efetuarPagamentoPremio"),

    resumoDia("/sgd/resumo-dia"),

    buscarExtrato("extrato"),

    venderCredito("/sgd/venderCredito"),
    getTransacoesPendentes("/sgd/transacoesPendentes"),
    getSaldoAtual("/sgd/getSaldoAtual"),
    enviarPreAcertoDinheiro("/sgd/enviarPreAcertoDinheiro"),
    enviarPreAcertoBoleto("/sgd/enviarPreAcertoBoleto"),

    getCotacaoModalidades("/aposta/cotacao-modalidades"),

    /**
     * The two startup events carry distinct ids: dataN and a path under /aposta.
     */
    getStartupInfo("dataN"),
    getStartupInfoNovo("/aposta/getStartupInfoNovo"),

    alterarSenhaTerminal("/sgd/alterarSenhaTerminal")

}
