/*
 * Holds one boleto as read from JSON by Jackson, with bank, payee, payer, dates, amount and
 * barcode data kept as plain properties. Every constructor parameter is bound to a snake_case JSON
 * key through @JsonProperty, so Jackson can build the object through this constructor. All
 * parameters are non-nullable, so a payload that omits a key or sends null for one fails to
 * deserialize.
 */
package com.app.revenda.data.models

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

import java.util.Date

/**
 * Extra keys in the payload are skipped instead of failing deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class BoletoModel(
    @JsonProperty("banco") var banco: String,
    @JsonProperty("data_emissao") var data_emissao: Date,
    @JsonProperty("data_vencimento") var data_vencimento: Date,
    @JsonProperty("valor") var valor: String,
    @JsonProperty("nosso_numero") var nosso_numero: String,
    @JsonProperty("numero_documento") var numero_documento: String,
    @JsonProperty("cedente") var cedente: String,
    @JsonProperty("endereco") var endereco: String,
    @JsonProperty("cedente_cnpj") var cedente_cnpj: String,
    @JsonProperty("agencia") var agencia: String,
    @JsonProperty("codigo_cedente") var codigo_cedente: String,
    @JsonProperty("carteira") var carteira: String,
    @JsonProperty("pagador") var pagador: String,
    @JsonProperty("pagador_cpf") var pagador_cpf: String,
    @JsonProperty("pagador_endereco") var pagador_endereco: String,
    @JsonProperty("local_de_pagamento") var local_de_pagamento: String,
    @JsonProperty("codigo_banco") var codigo_banco: String,
    @JsonProperty("nosso_numero_dv") var nosso_numero_dv: String,
    @JsonProperty("barcode_data") var barcode_data: String,
    @JsonProperty("linha_digitavel") var linha_digitacel: String
)
