/*
 * Counts of the players a merge added, updated and skipped.
 */
package com.zentanor.app.data

data class MergeResult(
    val added: Int = 0,
    val updated: Int = 0,
    val skipped: Int = 0,
) {
    val total get() = added + updated + skipped
}
