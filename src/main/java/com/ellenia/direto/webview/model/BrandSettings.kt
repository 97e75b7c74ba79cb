/*
 * Brand settings decoded from JSON, holding the primary colour as text and the initial screen
 * type.
 */
package com.ellenia.direto.webview.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class BrandSettings(
    @SerialName("primary_color")
    val primaryColorString: String,

    @SerialName("initial_screen_type")
    val initialScreenType: String
)
