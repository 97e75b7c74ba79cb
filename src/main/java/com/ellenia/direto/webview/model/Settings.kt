/*
 * Store settings decoded from JSON, carrying the secondary colour as text.
 */
package com.ellenia.direto.webview.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Settings(
    @SerialName("secondary_color")
    val secondaryColor: String,
)
