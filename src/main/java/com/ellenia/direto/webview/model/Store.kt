/*
 * Store record decoded from JSON, whose settings field is read from the key settings.
 */
package com.ellenia.direto.webview.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Store(
    @SerialName("id")
    val id: Long,

    val settings: Settings,
)
