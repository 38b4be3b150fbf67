package com.zentanor.app.ui.screens.settings

/** A language choice: its language tag, its flag and its label resource. */
data class LanguageOption(val tag: String, val flag: String, val labelRes: Int)
