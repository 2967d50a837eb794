/*
 * Pairs a product enum value with a total amount held as a Float.
 */
package com.app.revenda.data.models

import com.app.revenda.data.models.enums.Produto

import java.io.Serializable

data class UserTermModel(val produto: Produto, val valorTotal:Float):Serializable {

}
