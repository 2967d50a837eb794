/*
 * Bundles the startup payload of config, app config, product list, CRC value and terminal
 * AuthModel; as a data class it gets value-based equals and copy.
 */
package com.app.revenda.data.models

import com.app.revenda.data.remote.AuthModel
import com.fasterxml.jackson.annotation.JsonProperty

import java.io.Serializable

data class StartupInfoNovo(
    @JsonProperty("CONFIG") var config: Config,
    @JsonProperty("APP") var appConfigs: AppConfig? ,
    @JsonProperty("PROD") var produtos: List<Produto>?,
    @JsonProperty("CRC") var crc:Int?,
    @JsonProperty("TERMINAL") var terminalData: AuthModel
):Serializable{

}
