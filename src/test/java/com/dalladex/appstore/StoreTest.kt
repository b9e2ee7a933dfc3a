/*
 * Covers the store screens against the stubs server: the public list with each app's state,
 * reloading after a failed load, opening a detail and going back, and a deep link to a hidden app.
 * Also covered: the install permission redirect and the icon cache on disk. The last test runs a
 * local HTTP server on another host name to check which headers an icon request carries.
 */
package com.dalladex.appstore

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class StoreTest : AppTest() {
    @Test fun startShowsTheServersPublicAppsWithTheirStates() {
        // Installed at an older version, so notes is listed with an update and update-all counts
        // one.
        installOnDevice("com.example.notes", 2, "1.1.0")
        val activity = launch().get()
        waitUntil { "날씨" in activity.texts() }
        val texts = activity.texts()
        assertTrue(texts.containsAll(listOf("메모", "업데이트 있음", "설치 안 됨", "모두 업데이트 (1)")))
        // Private apps are hidden from a request without a token.
        assertFalse("팀 캘린더" in texts)
    }

    @Test fun refreshControlAndRefreshExtraLoadTheListAgain() {
        val controller = launch()
        val activity = controller.get()
        waitUntil { "메모" in activity.texts() }
        // Points the app at a port where nothing answers; the error shown names that host.
        useStubs(deadUrl())
        activity.click("새로고침")
        waitUntil { activity.texts().any { "127.0.0.1" in it } }
        useStubs()
        // EXTRA_REFRESH through newIntent must reload the list, without any tap.
        controller.newIntent(Intent(activity, MainActivity::class.java).putExtra(MainActivity.EXTRA_REFRESH, true))
        waitUntil { activity.texts().none { "127.0.0.1" in it } }
        assertTrue("메모" in activity.texts())
    }

    @Test fun rowOpensTheDetailAndBackReturns() {
        val activity = launch().get()
        waitUntil { "메모" in activity.texts() }
        activity.click("메모")
        waitUntil { "버전 기록" in activity.texts() }
        assertTrue(activity.texts().containsAll(listOf("메모를 쓰고, 태그로 묶고, 검색으로 찾아요.", "태그를 추가했어요")))
        activity.click("← 목록")
        assertTrue("새로고침" in activity.texts())
    }

    @Test fun deepLinkLoadsAnAppThatTheListDoesNotHold() {
        // The team app is private, so while logged out the server answers 404 and the detail shows
        // its message.
        val activity = launch(Intent(Intent.ACTION_VIEW, Uri.parse("gcstore://app/com.example.team"))).get()
        // Hidden while logged out: the detail shows the server's answer and the login control.
        waitUntil { "앱을 찾을 수 없어요" in activity.texts() }
        assertTrue("로그인" in activity.texts())
    }

    @Test fun withoutThePermissionInstallOpensItsSettings() {
        // Without the permission, the install control sends the user to the unknown-sources
        // settings.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setCanRequestPackageInstalls(false)
        val activity = launch().get()
        waitUntil { "날씨" in activity.texts() }
        activity.click("설치")
        assertTrue(generateSequence { shadowOf(activity).nextStartedActivity }
            .any { it.action == Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES })
        // Nothing was started, so no package has a progress entry.
        assertTrue(Installer.progress.isEmpty())
    }

    @Test fun storeIconsAreCachedAndOldOnesCleaned() {
        val context = RuntimeEnvironment.getApplication()
        val app = StoreApi.apps(context).first { it.packageName == "com.example.notes" }
        // An icon file for the same package under another version name, which fetching the current
        // icon must delete.
        val old = File(context.cacheDir, "icons/com.example.notes-1.png").apply { parentFile!!.mkdirs(); writeText("old") }
        val icon = StoreApi.icon(context, app)!!
        assertArrayEquals(File("stubs/files/notes.png").readBytes(), icon.readBytes())
        assertFalse(old.exists())
        // With the server unreachable, the cached file is still returned.
        useStubs(deadUrl())
        assertEquals(icon, StoreApi.icon(context, app))
    }

    @Test fun anIconOnAnotherHostIsFetchedWithoutTheAccessToken() {
        val context = RuntimeEnvironment.getApplication()
        context.getSharedPreferences("auth", Context.MODE_PRIVATE).edit()
            .putString("access_token", "token").putLong("access_expires", Long.MAX_VALUE).commit()
        val sent = mutableListOf<String?>()
        val cdn = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            // Records each request's Authorization header and answers 200 with no body.
            createContext("/") { it.use { ex -> sent += ex.requestHeaders.getFirst("Authorization"); ex.sendResponseHeaders(200, -1) } }
            start()
        }
        val app = StoreApi.apps(context).first { it.packageName == "com.example.notes" }
        StoreApi.icon(context, app.copy(icon = "http://localhost:${cdn.address.port}/notes.png"))
        cdn.stop(0)
        // Exactly one request, and it carried no Authorization header.
        assertEquals(listOf<String?>(null), sent)
    }
}
