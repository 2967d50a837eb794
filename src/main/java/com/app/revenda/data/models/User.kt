/*
 * Carries a username and password under those same JSON keys.
 */
package com.app.revenda.data.models

import com.fasterxml.jackson.annotation.JsonProperty

class User (@JsonProperty("username")var username: String,
            @JsonProperty("password") var password: String) {

}
