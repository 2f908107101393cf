/*
 * Passes a job's completion and reschedule request on to the given measurement job service.
 */
package com.solvalin.riskywars

import android.app.job.JobParameters
import com.google.android.gms.measurement.AppMeasurementJobService

object JobFinisher {
    /**
     * Exposes finishJob as a static method so Java callers need no INSTANCE reference.
     */
    @JvmStatic
    fun finishJob(service: AppMeasurementJobService, parameters: JobParameters, wantsReschedule: Boolean) {
        service.jobFinished(parameters, wantsReschedule)
    }
}
