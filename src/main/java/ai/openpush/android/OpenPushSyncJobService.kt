/*
 * Runs `OpenPush.drainAll` on an IO coroutine once JobScheduler starts this job under its network
 * constraint, then reports back through `jobFinished`. If the drain was incomplete, it asks the
 * system to reschedule. `onStopJob` cancels a running drain and asks for a retry only while
 * pending work remains.
 */
package ai.openpush.android

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Job that drains pending work once a network connection is available.
 */
class OpenPushSyncJobService : JobService() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var drainJob: Job? = null

    override fun onStartJob(params: JobParameters): Boolean {
        drainJob = scope.launch {
            val complete = OpenPush.drainAll()
            // The second argument is needsReschedule, so an incomplete drain is retried by the
            // system.
            jobFinished(params, !complete)
        }
        // Returning true keeps the job open until `jobFinished` is called from the coroutine.
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        drainJob?.cancel()
        drainJob = null
        // Ask the system to reschedule while pending work remains.
        return OpenPush.hasPendingWork()
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        const val JOB_ID = 0x4F500001

        fun schedule(context: Context) {
            val scheduler = context.getSystemService(JobScheduler::class.java) ?: return
            val service = ComponentName(context, OpenPushSyncJobService::class.java)
            // A fixed `JOB_ID` makes each call replace any pending job instead of queuing a
            // duplicate.
            val builder = JobInfo.Builder(JOB_ID, service)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setMinimumLatency(1_000)
                .setOverrideDeadline(60_000)
                .setPersisted(false)
            scheduler.schedule(builder.build())
        }
    }
}
