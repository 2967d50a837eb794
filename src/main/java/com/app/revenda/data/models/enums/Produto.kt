/*
 * Lists the products with the numeric id that Jackson binds through the constructor parameter.
 * Every product returns the same logo drawable, and string gives its name.
 */
package com.app.revenda.data.models.enums

import com.app.revenda.R
import com.fasterxml.jackson.annotation.JsonProperty

enum class Produto(@param:JsonProperty val id: Int) {
        Pickshow(21),
        Tradicional(19),
        super25(20);
    fun logoRes():Int{
        return R.drawable.ic_bilhete_tradicional
    }
    val string:String
        get() {
        return when(this){
            Pickshow -> "Pickshow"
            Tradicional -> "Tradicional"
            super25 -> "super25"
        }
    }

}
