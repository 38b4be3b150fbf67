package com.zentanor.app.data.update

/**
 * A release offered by the server: its version, the page that describes it and the APK that
 * download fetches.
 */
data class UpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val pageUrl: String,
    val apkUrl: String,
)
