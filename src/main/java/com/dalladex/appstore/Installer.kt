/*
 * Downloads a release into a PackageInstaller session on a background thread and hashes the bytes
 * as they are written. The session is committed only when the SHA-256 matches the release, and is
 * abandoned otherwise. Every step is recorded per package in the shared progress map. The system's
 * install or uninstall result comes back as a broadcast to StatusReceiver, which writes the final
 * state to the same map or opens the system confirmation screen. remove clears a package's entry
 * before uninstalling, so only the new result shows.
 */
package com.dalladex.appstore

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import androidx.compose.runtime.mutableStateMapOf
import java.security.MessageDigest
import kotlin.concurrent.thread

/** 설치·업데이트·삭제. 진행 상황은 패키지별로 [progress]에 남는다. */
object Installer {
    /**
     * A package with no entry has nothing running; Failed keeps the message that is shown to the
     * user.
     */
    sealed class Progress {
        data class Downloading(val fraction: Float) : Progress()
        object Installing : Progress()
        object Done : Progress()
        object Removed : Progress()
        data class Failed(val message: String) : Progress()
    }

    /** 패키지 → 진행 상황. Compose state 라서 화면이 따라 그린다. */
    val progress = mutableStateMapOf<String, Progress>()

    /**
     * Extras put on the status intent, so the receiver knows which package the result belongs to
     * and whether it came from an uninstall.
     */
    private const val EXTRA_PACKAGE = "com.dalladex.appstore.PACKAGE"
    private const val EXTRA_REMOVE = "com.dalladex.appstore.REMOVE"

    fun install(context: Context, app: StoreApi.StoreAppInfo, release: StoreApi.Release) {
        val pkg = app.packageName
        // The check and the write happen under one lock, so two calls for the same package can't
        // both start. Done, Failed and Removed don't block, so a retry or reinstall goes ahead.
        synchronized(this) {
            // 이미 받는 중이거나 설치 중인 패키지는 무시한다.
            val now = progress[pkg]
            if (now is Progress.Downloading || now == Progress.Installing) return
            progress[pkg] = Progress.Downloading(0f)
        }
        val appContext = context.applicationContext
        // Network and file work run off the calling thread; progress is written from this thread
        // as well.
        thread {
            val installer = appContext.packageManager.packageInstaller
            val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
            params.setAppPackageName(pkg)
            var opened: PackageInstaller.Session? = null
            try {
                // opened keeps the session, so the catch can abandon it and the finally can close
                // it whichever step fails.
                val session = installer.openSession(installer.createSession(params)).also { opened = it }
                val digest = MessageDigest.getInstance("SHA-256")
                StoreApi.open(appContext, release.url).use { res ->
                    session.openWrite("base.apk", 0, release.size.takeIf { it > 0 } ?: -1).use { out ->
                        val input = res.body.byteStream()
                        // Each chunk is written and hashed together, so the digest covers exactly
                        // the bytes the session received.
                        val buffer = ByteArray(64 * 1024)
                        var received = 0L
                        while (true) {
                            val n = input.read(buffer)
                            if (n < 0) break
                            out.write(buffer, 0, n)
                            digest.update(buffer, 0, n)
                            received += n
                            // For example, 32768 of 131072 bytes gives Downloading(0.25). With no
                            // known size, the entry stays at Downloading(0f) until the hash check.
                            if (release.size > 0) progress[pkg] = Progress.Downloading(received.toFloat() / release.size)
                        }
                        // The data is flushed to disk before the stream closes and the session is
                        // committed.
                        session.fsync(out)
                    }
                }
                // Two lowercase hex digits per byte, 64 characters in all; the comparison ignores
                // case.
                val sha256 = digest.digest().joinToString("") { "%02x".format(it) }
                // error throws an IllegalStateException, which the catch below turns into Failed
                // with this message after abandoning the session.
                if (!sha256.equals(release.sha256, ignoreCase = true)) error("받은 파일이 손상됐어요. 다시 받아 주세요")
                progress[pkg] = Progress.Installing
                // The result arrives later at StatusReceiver; until then the entry stays
                // Installing.
                session.commit(statusSender(appContext, pkg, remove = false))
            } catch (e: Exception) {
                opened?.abandon()
                progress[pkg] = Progress.Failed(e.message ?: "설치하지 못했어요")
            } finally {
                opened?.close()
            }
        }
    }

    /** 각 앱의 최신 버전을 설치한다. */
    fun installAll(context: Context, apps: List<StoreApi.StoreAppInfo>) {
        // Apps without a latest release are skipped, and install's guard skips packages already
        // downloading or installing.
        apps.forEach { app -> app.latest?.let { install(context, app, it) } }
    }

    /**
     * Uses request code hashCode*2+1, while install uses hashCode*2. The two PendingIntents for
     * one package therefore don't overwrite each other's extras.
     */
    fun remove(context: Context, packageName: String) {
        progress.remove(packageName)
        context.packageManager.packageInstaller.uninstall(packageName, statusSender(context, packageName, remove = true))
    }

    // The system fills in the status extras, so the PendingIntent has to be mutable.
    private fun statusSender(context: Context, pkg: String, remove: Boolean) = PendingIntent.getBroadcast(
        context, pkg.hashCode() * 2 + if (remove) 1 else 0,
        Intent(context, StatusReceiver::class.java).putExtra(EXTRA_PACKAGE, pkg).putExtra(EXTRA_REMOVE, remove),
        PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    ).intentSender

    /** 설치·삭제 결과를 받는다. 사용자 확인이 필요하면 시스템 확인 화면을 띄운다. */
    class StatusReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val pkg = intent.getStringExtra(EXTRA_PACKAGE) ?: return
            // A broadcast without a status counts as STATUS_FAILURE and lands in the else branch.
            when (val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
                // The entry stays Installing while the user decides; the next broadcast carries
                // the final status.
                PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                    @Suppress("DEPRECATION")
                    val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: return
                    // A receiver's context isn't an activity, so the confirmation needs a new
                    // task.
                    context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
                // The same receiver serves both directions; EXTRA_REMOVE picks Removed or Done.
                PackageInstaller.STATUS_SUCCESS -> progress[pkg] =
                    if (intent.getBooleanExtra(EXTRA_REMOVE, false)) Progress.Removed else Progress.Done
                else -> progress[pkg] = Progress.Failed(
                    intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: "설치하지 못했어요 ($status)"
                )
            }
        }
    }
}
