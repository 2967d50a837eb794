/*
 * Carries the prize-check reply that Jackson fills from JSON, one constructor property per
 * upper-case key.
 */
package com.app.revenda.ui.pagamento_premios

import com.fasterxml.jackson.annotation.JsonProperty

class VerificaPremioResponse(@JsonProperty("ID_MOVIMENTO")             var idMovimento : Long,
                             @JsonProperty("VL_PREMIO")                var valorPremio : Float,
                             @JsonProperty("JA_RECEBEU")               var inRecebeu : Boolean,
                             @JsonProperty("ONDE_RECEBEU")             var ondeRecebeu : String?,
                             @JsonProperty("ID_RECEBIMENTO_PREMIO_REV")var idRecebimentoPremioRevendedor : Int?,
                             @JsonProperty("IN_PERMITE_BAIXAR_PREMIO") var inPermiteBaixar : Boolean
)
