package com.zentanor.app.ui

/**
 * Фильтр, с которым открывается список игроков. Malgenug — только игроки с устаревшими данными;
 * его ordinal передаётся экрану игроков как индекс предвыбранного фильтра.
 */
enum class PlayerListFilter {
    All,
    Malgenug,
}
