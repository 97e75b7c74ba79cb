/*
 * Reads and writes strings in one SharedPreferences store, which must be assigned before use; an
 * absent key reads as an empty string.
 */
package com.ellenia.direto.webview.config

import android.content.SharedPreferences

object AppPreferences {
    lateinit var preferences: SharedPreferences

    fun savePreference(key: String?, value: String) {
        val editor = preferences.edit()
        editor.putString(key, value)
        editor.apply()
    }

    fun getPreference(key: String?): String {
        return preferences.getString(key, "") ?: ""
    }
}
