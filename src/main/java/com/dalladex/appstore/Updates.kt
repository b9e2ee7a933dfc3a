/*
 * Posts update notifications, one per app that has an update, and re-checks in the background
 * through a periodic job. schedule registers CheckJob to run every six hours on any network. Each
 * run fetches the store list on its own thread and passes it to notify. notify uses the package
 * name's hashCode as the notification ID and as the request code, so a later call replaces or
 * cancels the same notification. createChannel must have run before notifications on this channel
 * show.
 */
package com.dalladex.appstore

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/** 업데이트 알림: 채널, 주기적인 백그라운드 확인, 앱별 알림. */
object Updates {
    private const val CHANNEL = "updates"
    /**
     * Scheduling again with the same ID replaces the pending job instead of adding another.
     */
    private const val JOB_ID = 1

    fun createChannel(context: Context) {
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
            NotificationChannel(CHANNEL, "앱 업데이트", NotificationManager.IMPORTANCE_DEFAULT)
        )
    }

    fun schedule(context: Context) {
        val job = JobInfo.Builder(JOB_ID, ComponentName(context, CheckJob::class.java))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setPeriodic(TimeUnit.HOURS.toMillis(6))
            .setPersisted(true)
            .build()
        (context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler).schedule(job)
    }

    /** 업데이트가 있는 앱마다 알림 하나. 업데이트가 없어진 앱의 알림은 지운다. */
    fun notify(context: Context, apps: List<StoreApi.StoreAppInfo>) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        for (app in apps) {
            // The same ID is used for cancel and notify, so an app's notification is replaced or
            // removed, never duplicated.
            val id = app.packageName.hashCode()
            val installed = Packages.installed(context, app.packageName)
            val latest = app.latest
            // Apps that are current, not installed or without a release lose any earlier
            // notification.
            if (latest == null || stateOf(app, installed) != AppState.UPDATE) {
                manager.cancel(id)
                continue
            }
            // Tapping the notification opens the app's detail through the deep link; the action
            // button asks MainActivity to install.
            val open = Intent(Intent.ACTION_VIEW, Uri.parse("gcstore://app/${app.packageName}"), context, MainActivity::class.java)
            val install = Intent(context, MainActivity::class.java).putExtra(MainActivity.EXTRA_INSTALL, app.packageName)
            // Both PendingIntents share the request code but differ in action and data, so they
            // stay separate. UPDATE_CURRENT refreshes their extras.
            val flags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            val notification = Notification.Builder(context, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle("${app.name} 업데이트")
                .setContentText("${installed?.versionName} → ${latest.versionName}")
                .setContentIntent(PendingIntent.getActivity(context, id, open, flags))
                .addAction(Notification.Action.Builder(null, "업데이트", PendingIntent.getActivity(context, id, install, flags)).build())
                .setAutoCancel(true)
                .build()
            manager.notify(id, notification)
        }
    }

    /** 예약된 확인: 목록을 받아 알림을 갱신한다. 실패하면 다시 시도하게 한다. */
    class CheckJob : JobService() {
        /**
         * Returning true keeps the job open until jobFinished; a failed fetch or notify asks for a
         * reschedule.
         */
        override fun onStartJob(params: JobParameters): Boolean {
            thread {
                val ok = runCatching { notify(this, StoreApi.apps(this)) }.isSuccess
                jobFinished(params, !ok)
            }
            return true
        }

        /**
         * When the system stops the job early, it is rescheduled.
         */
        override fun onStopJob(params: JobParameters) = true
    }
}
