/*
 * Receives the sign-in redirect and runs Auth.complete off the main thread. On success it also
 * fetches the user label through StoreApi.me and stores it with Auth.setUser. It then reopens
 * MainActivity with EXTRA_REFRESH and finishes. A launch without data just finishes.
 */
package com.dalladex.appstore

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import kotlin.concurrent.thread

/** 로그인 리다이렉트를 받아 토큰을 교환한 뒤 메인 화면으로 돌려보낸다. */
class AuthRedirectActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val redirect = intent?.data
        if (redirect == null) {
            finish()
            return
        }
        val appContext = applicationContext
        // Both calls use the network, which Android refuses on the main thread.
        thread {
            val result = Auth.complete(appContext, redirect)
            if (result.isSuccess) {
                // A failed lookup is ignored, so the sign-in stands with no label saved.
                runCatching { StoreApi.me(appContext) }.getOrNull()
                    ?.let { Auth.setUser(appContext, it) }
            }
            runOnUiThread {
                // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity. This also runs after
                // a failed login, whose message stays in lastError.
                startActivity(
                    Intent(this, MainActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        .putExtra(MainActivity.EXTRA_REFRESH, true)
                )
                finish()
            }
        }
    }
}
