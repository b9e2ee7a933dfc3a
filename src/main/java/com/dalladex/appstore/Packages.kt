/*
 * Reads an installed package's version and SHA-256 signer digests into Installed, and starts a
 * package's launcher activity.
 */
package com.dalladex.appstore

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import java.security.MessageDigest

object Packages {
    fun installed(context: Context, packageName: String): Installed? = try {
        @Suppress("DEPRECATION")
        val info = context.packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES)
        // With one signer, the history also includes rotated past certificates. With no
        // signingInfo the set is empty, which stateOf treats as nothing to compare.
        val signers = info.signingInfo?.let {
            if (it.hasMultipleSigners()) it.apkContentsSigners else it.signingCertificateHistory
        }.orEmpty()
        // Each digest is 64 lowercase hex characters.
        val digests = signers.map { signature ->
            MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())
                .joinToString("") { "%02x".format(it) }
        }.toSet()
        Installed(
            versionCode = info.longVersionCode,
            versionName = info.versionName ?: info.longVersionCode.toString(),
            signerSha256 = digests,
        )
    } catch (_: PackageManager.NameNotFoundException) {
        // An absent package maps to NOT_INSTALLED in stateOf.
        null
    }

    fun launch(context: Context, packageName: String): Boolean {
        val intent = context.packageManager.getLaunchIntentForPackage(packageName) ?: return false
        // NEW_TASK lets a non-Activity context start it.
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        return true
    }
}
