/*
 * Top-level shape of a brand reply: status text plus optionally wrapped brand.
 */
package com.ellenia.direto.webview.response

import kotlinx.serialization.Serializable

@Serializable
data class BrandResponse(
    val status: String,
    val data: BrandWrapper?
)
