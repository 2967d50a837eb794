/*
 * Serializable credentials whose constructor parameters Jackson binds from ID, ID_REGIAO, TOKEN
 * and PASS; token and password default to null.
 */
package com.app.revenda.data.remote

import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable

class AuthModel(
    @param:JsonProperty("ID") var id:String,
    @param:JsonProperty("ID_REGIAO") var idRegiao:String,
    @param:JsonProperty("TOKEN") var token:String?=null,
    @param:JsonProperty("PASS") var password:String?=null
) : Serializable
