/*
 * Reply envelope: success flag s, message m, and an optional payload d of type T.
 */
package com.app.revenda.data.remote

import com.fasterxml.jackson.annotation.JsonProperty

class Response<T>(
    @JsonProperty("s") var success:Boolean,
    @JsonProperty("m") var message:String,
    @JsonProperty("d") var data:T?

)
