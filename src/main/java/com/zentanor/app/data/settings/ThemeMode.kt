/*
 * Stored by constant name, so renaming a constant makes saved choices read back as DARK.
 */
package com.zentanor.app.data.settings

enum class ThemeMode {
    SYSTEM,
    DARK,
    LIGHT,
}
