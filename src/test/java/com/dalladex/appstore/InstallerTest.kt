/*
 * DeviceSession replaces Robolectric's session: it keeps the written bytes and holds the status
 * receiver from commit. finishSession can then play the system's answer at the point a test
 * chooses. Each test reaches the single open session through the installer and checks
 * Installer.progress and the screen as the flow moves on. The tests cover a full install, a hash
 * mismatch and a system conflict, an install started by intent, update-all and open-then-remove.
 */
package com.dalladex.appstore

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.IntentSender
import android.content.pm.PackageInstaller
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowPackageInstaller

/**
 * The device's installer session as the system runs it: it keeps the bytes written to it, and
 * its commit waits for the test to send the system's status (Robolectric's own reports success at once).
 */
@Implements(PackageInstaller.Session::class)
class DeviceSession : ShadowPackageInstaller.ShadowSession() {
    /**
     * Everything written through openWrite, to compare with the served file.
     */
    val written = ByteArrayOutputStream()
    var statusReceiver: IntentSender? = null

    @Implementation public override fun openWrite(name: String, offsetBytes: Long, lengthBytes: Long): OutputStream = written

    @Implementation public override fun fsync(out: OutputStream) {}

    /**
     * The commit is held rather than answered, so progress stays Installing until finishSession
     * sends a status.
     */
    @Implementation public override fun commit(statusReceiver: IntentSender) {
        this.statusReceiver = statusReceiver
    }
}

@Config(shadows = [DeviceSession::class])
class InstallerTest : AppTest() {
    private val context = RuntimeEnvironment.getApplication()
    private val installer = context.packageManager.packageInstaller

    /**
     * Install permission is granted here; without it, installing opens settings instead, as
     * StoreTest checks.
     */
    @Before fun allowInstalls() = shadowOf(context.packageManager).setCanRequestPackageInstalls(true)

    /**
     * single() fails when no session or more than one is open, which also checks that only one
     * install started.
     */
    private fun session(): DeviceSession = Shadow.extract(installer.openSession(installer.allSessions.single().sessionId))

    /** The system's part: the committed session's status receiver gets [status]. */
    private fun finishSession(status: Int, message: String? = null) {
        // The message extra may be null; StatusReceiver then falls back to its default text with
        // the status number.
        session().statusReceiver!!.sendIntent(context, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, status)
            .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message), null, null)
    }

    @Test fun installCommitsTheDownloadAndEndsDone() {
        val activity = launch().get()
        waitUntil { "날씨" in activity.texts() }
        activity.click("날씨")
        activity.click("설치")
        waitUntil { Installer.progress["com.example.weather"] == Installer.Progress.Installing }
        // The session holds exactly the served release's bytes.
        assertArrayEquals(File("stubs/files/weather-5.apk").readBytes(), session().written.toByteArray())
        // The device reports version 5 before the success broadcast, so the screen can show the
        // app as current.
        installOnDevice("com.example.weather", 5, "2.0.1")
        finishSession(PackageInstaller.STATUS_SUCCESS)
        waitUntil { "설치했어요" in activity.texts() }
        assertTrue("최신 버전" in activity.texts())
    }

    @Test fun failuresKeepTheirMessage() {
        val app = StoreApi.apps(context).first { it.packageName == "com.example.weather" }
        // A one-byte hash can't match a 64-character digest, so the download must end Failed.
        Installer.install(context, app, app.latest!!.copy(sha256 = "00"))
        waitUntil { Installer.progress["com.example.weather"] is Installer.Progress.Failed }
        assertEquals(Installer.Progress.Failed("받은 파일이 손상됐어요. 다시 받아 주세요"), Installer.progress["com.example.weather"])
        // The mismatch abandoned the session, so none remains.
        assertTrue(installer.allSessions.isEmpty())

        // Failed doesn't block a new install of the same package.
        Installer.install(context, app, app.latest!!)
        waitUntil { Installer.progress["com.example.weather"] == Installer.Progress.Installing }
        finishSession(PackageInstaller.STATUS_FAILURE_CONFLICT, "서명이 달라요")
        waitUntil { Installer.progress["com.example.weather"] == Installer.Progress.Failed("서명이 달라요") }
    }

    @Test fun installExtraInstallsThatAppOnce() {
        val controller = launch(Intent().putExtra(MainActivity.EXTRA_INSTALL, "com.example.notes"))
        waitUntil { Installer.progress["com.example.notes"] == Installer.Progress.Installing }
        // After a reload, a single session shows the extra was acted on once, not on every list
        // load.
        controller.get().click("새로고침")
        waitUntil { "새로고침" in controller.get().texts() }
        assertEquals("com.example.notes", installer.allSessions.single().appPackageName)
    }

    @Test fun updateAllInstallsEveryAppWithAnUpdate() {
        // Notes is one version behind and weather is current, so update-all counts one app.
        installOnDevice("com.example.notes", 2, "1.1.0")
        installOnDevice("com.example.weather", 5, "2.0.1")
        val activity = launch().get()
        waitUntil { "모두 업데이트 (1)" in activity.texts() }
        activity.click("모두 업데이트 (1)")
        waitUntil { Installer.progress["com.example.notes"] == Installer.Progress.Installing }
        assertEquals("com.example.notes", installer.allSessions.single().appPackageName)
    }

    @Test fun anInstalledAppOpensAndIsRemoved() {
        installOnDevice("com.example.weather", 5, "2.0.1")
        // A launcher activity for the package, so the open control has something to start.
        val main = ComponentName("com.example.weather", "com.example.weather.Main")
        shadowOf(context.packageManager).addActivityIfNotPresent(main)
        shadowOf(context.packageManager).addIntentFilterForActivity(main,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        val activity = launch().get()
        waitUntil { "날씨" in activity.texts() }
        activity.click("날씨")
        activity.click("열기")
        assertEquals(main, shadowOf(activity).nextStartedActivity.component)

        activity.click("삭제")
        // The package is gone before the success status arrives, so the screen shows it as not
        // installed.
        shadowOf(context.packageManager).deletePackage("com.example.weather")
        shadowOf(installer).getLastUninstalledStatusReceiver("com.example.weather")
            .sendIntent(context, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS), null, null)
        waitUntil { "삭제했어요" in activity.texts() }
        assertTrue("설치 안 됨" in activity.texts())
    }
}
