package com.zentanor.app.work

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/** Keeps the daily StaleDataWorker scheduled. */
class WorkScheduler(private val context: Context) {

    /** KEEP: a schedule already in place stays as it is, so calling this at every start is cheap. */
    fun schedule() {
        val request = PeriodicWorkRequestBuilder<StaleDataWorker>(1, TimeUnit.DAYS).build()
        WorkManager.getInstance(context)
            .enqueueUniquePeriodicWork(UNIQUE_WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request)
    }

    companion object {
        const val UNIQUE_WORK_NAME = "zentanor_stale_check"
    }
}
