/*
 * Store reply: status text plus the store itself, which may be null.
 */
package com.ellenia.direto.webview.response

import com.ellenia.direto.webview.model.Store
import kotlinx.serialization.Serializable

@Serializable
data class StoreResponse(
    val status: String,
    val data: Store?
)
