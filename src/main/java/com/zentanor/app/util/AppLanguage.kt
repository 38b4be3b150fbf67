package com.zentanor.app.util

import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat

/**
 * Язык интерфейса через языки приложения AppCompat (per-app locales). Пустой список значит
 * «как в системе»; тогда текущим считается русский — язык ресурсов по умолчанию.
 */
object AppLanguage {

    private const val DEFAULT_TAG = "ru"

    /** Тег выбранного языка, например "en". */
    fun currentTag(): String =
        AppCompatDelegate.getApplicationLocales()[0]?.language?.takeIf { it.isNotBlank() } ?: DEFAULT_TAG

    /** Применяет язык [tag] ко всему приложению; AppCompat сохраняет выбор сам. */
    fun apply(tag: String) {
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(tag))
    }
}
