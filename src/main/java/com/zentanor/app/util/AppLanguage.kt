package com.zentanor.app.util

import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import java.util.Locale

/**
 * Язык интерфейса через языки приложения AppCompat (per-app locales). Пустой список значит
 * «как в системе»; тогда текущим считается язык устройства, если он среди предложенных, иначе
 * русский — язык ресурсов по умолчанию.
 */
object AppLanguage {

    private const val DEFAULT_TAG = "ru"
    private val OFFERED_TAGS = setOf("ru", "ky", "be", "en")

    /** Тег выбранного языка, например "en". */
    fun currentTag(): String =
        AppCompatDelegate.getApplicationLocales()[0]?.language?.takeIf { it.isNotBlank() }
            ?: Locale.getDefault().language.takeIf { it in OFFERED_TAGS } ?: DEFAULT_TAG

    /** Применяет язык [tag] ко всему приложению; AppCompat сохраняет выбор сам. */
    fun apply(tag: String) {
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(tag))
    }
}
