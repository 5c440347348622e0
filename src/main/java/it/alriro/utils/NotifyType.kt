/*
 * The notification type key name plus three type values defined for it.
 */
package it.alriro.utils

object NotifyType {
    const val KEY = "miop_notification_type"
    const val PROGRESS_PROFILING = "PROGRESSPROFILING"
    const val HOMEPAGE = "HOMEPAGE"
    const val PATIENT_HOMEPAGE = "PATIENTHOMEPAGE"
}
