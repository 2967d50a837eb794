package com.app.revenda.data.models

import java.io.Serializable

/**
 * Element of Resultado.modalidades; the app reads none of its fields.
 */
class ResultadoModalidade : Serializable
