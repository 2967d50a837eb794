/*
 * Holds one menu entry's id, position and two icon names.
 */
package com.app.revenda.data.models

class ItemMenu(
    val id: Int,
    val ordem: Int,
    val dsNome: String,
    val menuLateralIcone: String,
    val menuPrincipalIcone: String
)
