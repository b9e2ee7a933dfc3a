/*
 * Covers sign-in against the server at gcstore.auth. login plays the browser: it takes the
 * authorize URL started by the login control and reads the redirect's Location without following
 * it. It passes that redirect, optionally changed, to AuthRedirectActivity and hands the intent
 * that activity starts back to MainActivity. The tests cover private apps and the user's name
 * until logout, a forged state that is refused, and a refresh token that works once and is refused
 * when revoked.
 */
package com.dalladex.appstore

import android.content.Context
import android.content.Intent
import android.net.Uri
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class AuthTest : AppTest() {
    private val controller by lazy { launch() }
    private val activity by lazy { controller.get() }
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("auth", Context.MODE_PRIVATE)

    /**
     * The browser's part of a login from the list: it follows the authorize URL that the custom
     * tab was given and hands the redirect, [tamper]ed, to AuthRedirectActivity, whose reopening
     * of MainActivity then arrives.
     */
    private fun login(tamper: (String) -> String = { it }) {
        waitUntil { "메모" in activity.texts() }
        activity.click("로그인")
        // Skips the started activities until the one whose data is the http authorize URL.
        val authorize = generateSequence { shadowOf(activity).nextStartedActivity }.first { it.data?.scheme == "http" }
        // Redirects are off, so the Location header carrying the code and state can be read and
        // handed on.
        val redirect = OkHttpClient.Builder().followRedirects(false).build()
            .newCall(Request.Builder().url(authorize.data.toString()).build()).execute().use { it.header("Location")!! }
        val auth = Robolectric.buildActivity(AuthRedirectActivity::class.java,
            Intent(Intent.ACTION_VIEW, Uri.parse(tamper(redirect)))).setup().get()
        waitUntil { auth.isFinishing }
        // Delivers to the running MainActivity the intent that AuthRedirectActivity started before
        // finishing.
        controller.newIntent(shadowOf(auth).nextStartedActivity)
    }

    @Test fun loginShowsPrivateAppsAndTheUserUntilLogout() {
        login()
        waitUntil { "팀 캘린더" in activity.texts() }
        assertTrue("김하늘" in activity.texts())
        activity.click("로그아웃")
        waitUntil { "로그인" in activity.texts() && "팀 캘린더" !in activity.texts() }
    }

    @Test fun aRedirectWithAnotherStateLogsNobodyIn() {
        // Only the state value is changed; the code stays valid, so the state check alone must
        // refuse it.
        login { it.replace(Regex("state=[^&]*"), "state=forged") }
        waitUntil { "로그인 응답이 맞지 않아요. 다시 시도해 주세요" in activity.texts() }
        assertFalse(Auth.isLoggedIn(activity))
    }

    @Test fun anExpiredTokenIsRefreshedAndARefusedRefreshLogsOut() {
        login()
        waitUntil { "팀 캘린더" in activity.texts() }
        val token = prefs.getString("access_token", null)
        // An expiry of 0 marks the access token as expired, so the next refresh must go through
        // the refresh token.
        prefs.edit().putLong("access_expires", 0).commit()
        activity.click("새로고침")
        waitUntil { prefs.getString("access_token", null) != token }
        assertTrue(Auth.isLoggedIn(activity))

        // The server never issued this refresh token, so the refresh is refused and the app is
        // expected to log out.
        prefs.edit().putLong("access_expires", 0).putString("refresh_token", "revoked").commit()
        activity.click("새로고침")
        waitUntil { "로그인" in activity.texts() }
        assertFalse("팀 캘린더" in activity.texts())
    }
}
