/*
 * Runs an OAuth authorization-code sign-in with PKCE in a Custom Tab and keeps its tokens in the
 * private "auth" preferences. login saves a random verifier and state, then opens the authorize
 * page. complete checks the redirect's state, trades the code and verifier for tokens, then drops
 * both values. accessToken serves the stored access token until a minute before expiry, otherwise
 * refreshes it, and signs out when the token endpoint answers with a 4xx code.
 */
package com.dalladex.appstore

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.util.Base64
import androidx.browser.customtabs.CustomTabsIntent
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.TimeUnit

object Auth {
    const val CLIENT_ID = "your-client-id"
    const val REDIRECT = "com.dalladex.appstore:/oauth2redirect"
    // The JVM property gcstore.auth replaces the coded sign-in host.
    private val HOST get() = System.getProperty("gcstore.auth", "https://auth.sso-host.example")
    private val AUTHORIZE get() = "$HOST/application/o/authorize/"
    private val TOKEN get() = "$HOST/application/o/token/"
    private const val SCOPES = "openid profile offline_access"

    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Token writes in complete and all of accessToken take this lock, so when two callers find an
     * expired token only one refreshes and the second reads the token it saved.
     */
    private val lock = Any()

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences("auth", Context.MODE_PRIVATE)

    /**
     * Only the refresh token counts, so a missing or expired access token still means signed in.
     */
    fun isLoggedIn(context: Context): Boolean =
        prefs(context).getString("refresh_token", null) != null

    fun displayName(context: Context): String? =
        prefs(context).getString("user_label", null)

    fun setUser(context: Context, label: String) {
        prefs(context).edit().putString("user_label", label).apply()
    }

    fun login(activity: Activity) {
        // 64 random bytes give an 86-character base64url verifier, inside PKCE's 43 to 128 range;
        // 24 bytes give a 32-character state.
        val verifier = randomString(64)
        val state = randomString(24)
        // Clearing login_error makes lastError report only this attempt; complete reads the
        // verifier and state back when the redirect arrives.
        prefs(activity).edit()
            .putString("pkce_verifier", verifier)
            .putString("pkce_state", state)
            .remove("login_error")
            .apply()
        // The S256 challenge is the unpadded base64url of the verifier's SHA-256, which the server
        // later checks against code_verifier.
        val challenge = Base64.encodeToString(
            MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()),
            Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
        )
        val uri = Uri.parse(AUTHORIZE).buildUpon()
            .appendQueryParameter("response_type", "code")
            .appendQueryParameter("client_id", CLIENT_ID)
            .appendQueryParameter("redirect_uri", REDIRECT)
            .appendQueryParameter("scope", SCOPES)
            .appendQueryParameter("state", state)
            .appendQueryParameter("code_challenge", challenge)
            .appendQueryParameter("code_challenge_method", "S256")
            .build()
        CustomTabsIntent.Builder().setShowTitle(true).build().launchUrl(activity, uri)
    }

    /**
     * 로그인 콜백(code)을 토큰으로 교환한다. 실패하면 [lastError]로 읽을 수 있게 메시지를 남긴다.
     */
    fun complete(context: Context, uri: Uri): Result<Unit> = runCatching {
        val prefs = prefs(context)
        // Each error call throws inside runCatching, so its message lands in login_error through
        // onFailure.
        uri.getQueryParameter("error")?.let { error("로그인을 취소했어요 ($it)") }
        val code = uri.getQueryParameter("code") ?: error("로그인 응답에 code 가 없어요")
        // A state that differs from the stored one means the redirect does not belong to the
        // latest login call.
        if (uri.getQueryParameter("state") != prefs.getString("pkce_state", null)) {
            error("로그인 응답이 맞지 않아요. 다시 시도해 주세요")
        }
        val verifier = prefs.getString("pkce_verifier", null) ?: error("로그인을 다시 시작해 주세요")
        val tokens = token(
            FormBody.Builder()
                .add("grant_type", "authorization_code")
                .add("code", code)
                .add("redirect_uri", REDIRECT)
                .add("client_id", CLIENT_ID)
                .add("code_verifier", verifier)
                .build()
        )
        synchronized(lock) { save(context, tokens) }
        // PKCE values are dropped only after the tokens are saved; on any failure they stay.
        prefs.edit().remove("pkce_verifier").remove("pkce_state").apply()
    }.onFailure { error ->
        prefs(context).edit().putString("login_error", error.message).apply()
    }

    /** 유효한 access token. 만료됐으면 refresh, 재발급이 거부되면 세션을 비워 로그아웃 처리한다. */
    @Throws(IOException::class, JSONException::class)
    fun accessToken(context: Context): String? = synchronized(lock) {
        val prefs = prefs(context)
        val cached = prefs.getString("access_token", null)
        // A token is reused only while more than 60 s remain: one expiring at now + 30 000 ms is
        // refreshed early, and a missing expiry reads as 0 and always refreshes.
        if (cached != null && prefs.getLong("access_expires", 0) > System.currentTimeMillis() + 60_000) {
            return cached
        }
        val refreshToken = prefs.getString("refresh_token", null) ?: return null
        try {
            val tokens = token(
                FormBody.Builder()
                    .add("grant_type", "refresh_token")
                    .add("refresh_token", refreshToken)
                    .add("client_id", CLIENT_ID)
                    .build()
            )
            save(context, tokens)
            tokens.getString("access_token")
        } catch (rejected: TokenRejected) {
            logout(context)
            null
        }
    }

    /**
     * PKCE values and login_error survive logout.
     */
    fun logout(context: Context) {
        prefs(context).edit()
            .remove("access_token").remove("access_expires")
            .remove("refresh_token").remove("user_label")
            .apply()
    }

    fun lastError(context: Context): String? =
        prefs(context).getString("login_error", null)

    private class TokenRejected(message: String) : Exception(message)

    @Throws(TokenRejected::class, IOException::class, JSONException::class)
    private fun token(body: FormBody): JSONObject {
        val response = http.newCall(
            Request.Builder().url(TOKEN).post(body)
                .header("User-Agent", "gcstore/0.1.2")
                .build()
        ).execute()
        return response.use {
            // The body is read before the status checks so a 4xx message carries the server's
            // text.
            val text = it.body.string()
            if (it.code in 400..499) throw TokenRejected("HTTP ${it.code}: $text")
            if (!it.isSuccessful) error("로그인 서버가 응답하지 않아요 (${it.code})")
            JSONObject(text)
        }
    }

    @Throws(JSONException::class)
    private fun save(context: Context, tokens: JSONObject) {
        // expires_in is in seconds and defaults to 3600, so a missing value gives an expiry of now
        // + 3 600 000 ms.
        val editor = prefs(context).edit()
            .putString("access_token", tokens.getString("access_token"))
            .putLong(
                "access_expires",
                System.currentTimeMillis() + tokens.optLong("expires_in", 3600) * 1000
            )
        // A response without refresh_token keeps the stored one.
        tokens.optString("refresh_token").takeIf(String::isNotEmpty)?.let {
            editor.putString("refresh_token", it)
        }
        editor.apply()
    }

    private fun randomString(length: Int): String {
        val bytes = ByteArray(length)
        SecureRandom().nextBytes(bytes)
        return Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    }
}
