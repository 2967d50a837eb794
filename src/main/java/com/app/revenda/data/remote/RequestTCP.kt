/*
 * JSON envelope with short keys f, i and d; i defaults null.
 */
package com.app.revenda.data.remote

import com.fasterxml.jackson.annotation.JsonProperty

class RequestTCP<T>(
    @JsonProperty("f") var f: String,
    @JsonProperty("i") var i: String? = null,
    @JsonProperty("d") var d: T?
)
