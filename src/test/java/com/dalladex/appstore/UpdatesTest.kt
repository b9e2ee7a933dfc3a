/*
 * Covers update notifications: the periodic job pending from start, one notification per app with
 * an update, removal once that app is current, and the scheduled job notifying from the store's
 * list. The helper checks where the posted notification's tap and install action lead.
 */
package com.dalladex.appstore

import android.app.NotificationManager
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.Context
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class UpdatesTest : AppTest() {
    private val context = RuntimeEnvironment.getApplication()
    private val notifications = shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    /** The one notification posted: notes has an update, weather is current. */
    private fun assertNotesUpdateNotified() {
        // single() also checks that weather, which is current, got no notification.
        val posted = notifications.allNotifications.single()
        assertEquals(Uri.parse("gcstore://app/com.example.notes"), shadowOf(posted.contentIntent).savedIntent.data)
        assertEquals("com.example.notes",
            shadowOf(posted.actions.single().actionIntent).savedIntent.getStringExtra(MainActivity.EXTRA_INSTALL))
    }

    @Test fun startSchedulesTheBackgroundCheck() {
        // No activity is launched, so the pending job must come from the application's start.
        val job = (context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler).allPendingJobs.single()
        assertEquals(Updates.CheckJob::class.java.name, job.service.className)
    }

    @Test fun aListLoadNotifiesEachAppWithAnUpdate() {
        installOnDevice("com.example.notes", 2, "1.1.0")
        installOnDevice("com.example.weather", 5, "2.0.1")
        launch()
        waitUntil { notifications.allNotifications.isNotEmpty() }
        assertNotesUpdateNotified()

        // Notes is now current, so notify cancels its notification.
        installOnDevice("com.example.notes", 3, "1.2.0")
        Updates.notify(context, StoreApi.apps(context))
        assertEquals(0, notifications.allNotifications.size)
    }

    @Test fun theScheduledJobNotifiesFromTheStoresList() {
        installOnDevice("com.example.notes", 2, "1.1.0")
        val service = Robolectric.buildService(Updates.CheckJob::class.java).create().get()
        // A job with ID 1, built directly so onStartJob can be called by hand.
        service.onStartJob(JobParameters(null, null, 1, null, null, null, 0, false, false, false, null, null, null))
        waitUntil { shadowOf(service).isJobFinished }
        // The fetch succeeded, so no reschedule was asked for.
        assertFalse(shadowOf(service).isRescheduleNeeded)
        assertNotesUpdateNotified()
    }
}
