/*
 * Runs a one-off background check for a newer app version once the app first reaches the
 * foreground, and hands any result to the UI. launchWhenReady registers a lifecycle listener, and
 * the first activity resume enqueues this worker with a connected-network constraint. doWork turns
 * the view model's callback-based check into a suspend call, then passes a non-null result to
 * AppUpdateReceiver for an in-process broadcast.
 */
package it.alriro.updatechecker

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import it.alriro.ui.UiUpdateAvailable
import it.alriro.viewmodel.AuxiliaryViewModel
import kotlinx.coroutines.suspendCancellableCoroutine
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class AppUpdateCheckWorker(
        appContext: Context,
        workerParams: WorkerParameters,
        ) : CoroutineWorker(appContext, workerParams), KoinComponent {

    /**
     * Resolved lazily from Koin on first use, so the view model binding must exist by the time
     * doWork runs.
     */
    private val auxiliaryViewModel: AuxiliaryViewModel by inject()

    override suspend fun doWork(): ListenableWorker.Result {
        // A null result sends nothing, and the work ends as success either way, so WorkManager
        // never retries this request.
        checkAppUpdates().also { sendUpdateRequiredBroadcast(it) }

        return ListenableWorker.Result.success()
    }

    // Suspends until the view model reports the update availability through its callback
    private suspend fun checkAppUpdates() = suspendCancellableCoroutine<UiUpdateAvailable?> {
        auxiliaryViewModel.checkAppUpdate { result -> it.resumeWith(kotlin.Result.success(result)) }
    }

    private fun sendUpdateRequiredBroadcast(updateAvailability: UiUpdateAvailable?) {
        if (updateAvailability == null) return
        AppUpdateReceiver.sendUpdateRequiredBroadcast(
            context = applicationContext,
            updateAvailability = updateAvailability
        )
    }

    companion object {
        /**
         * Nothing is enqueued until some activity resumes after this call; if none ever does, the
         * check never starts.
         */
        fun launchWhenReady(application: Application) {
            OnActivityResumedListener(application)
                .await { launch(application) }
        }

        private fun launch(context: Context) {
            // WorkManager holds the request until the device reports a connected network.
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            val request = OneTimeWorkRequest.Builder(AppUpdateCheckWorker::class.java)
                .setConstraints(constraints)
                .build()
            WorkManager.getInstance(context).enqueue(request)
        }
    }
    private class OnActivityResumedListener(
        private val app: Application
    ) : Application.ActivityLifecycleCallbacks {

        /**
         * A no-op until await replaces it.
         */
        private var onFirstActivityResumed: () -> Unit = { }

        fun await(listener: () -> Unit) {
            onFirstActivityResumed = listener
            app.registerActivityLifecycleCallbacks(this)
        }

        override fun onActivityResumed(activity: Activity) {
            onFirstActivityResumed()
            // Unregistering right after the first call makes the listener fire once per await,
            // whichever activity resumes first.
            app.unregisterActivityLifecycleCallbacks(this)
        }

        override fun onActivityPaused(activity: Activity) {}
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }
}
