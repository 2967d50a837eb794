/*
 * Wraps a payload of type T with an optional token for JSON.
 */
package com.app.revenda.data.remote

import com.fasterxml.jackson.annotation.JsonProperty

class Request<T>(
    @JsonProperty("token") var token: String?,
    @JsonProperty("data") var data: T?
)
