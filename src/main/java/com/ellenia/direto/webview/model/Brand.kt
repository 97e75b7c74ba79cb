/*
 * Brand record decoded from JSON, with its settings read from the brands_setting key.
 */
package com.ellenia.direto.webview.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Brand(
    @SerialName("id")
    val id: Long,

    @SerialName("brands_setting")
    val brandSettings: BrandSettings,
)
