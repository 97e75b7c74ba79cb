/*
 * Holds the nullable brand found inside a brand reply's data field.
 */
package com.ellenia.direto.webview.response

import com.ellenia.direto.webview.model.Brand
import kotlinx.serialization.Serializable

@Serializable
data class BrandWrapper(
    var brand: Brand?
)
