/*
 * Operation applied between a bet's value and its palpites: multiply or divide.
 */
package com.app.revenda.data.models

enum class CreditoOperacao {
    Multiplicar,
    Dividir
}
