package com.dalladex.appstore.ui

import android.content.Context
import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.core.graphics.drawable.toBitmap
import com.dalladex.appstore.Packages
import com.dalladex.appstore.StoreApi
import com.dalladex.appstore.StoreApi.StoreAppInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// ── 백그라운드 로딩 ────────────────────────────────────────────────
// 앱 아이콘. 이 기기에 설치돼 있으면 시스템 아이콘 우선,
// 아니면 API가 내려준 아이콘을 받아 디코드한다. 실패하면 null.
// 아이콘 로드와 비트맵 변환은 Dispatchers.IO에서 한다.
private suspend fun loadAppIcon(context: Context, info: StoreAppInfo): ImageBitmap? {
    return withContext(Dispatchers.IO) {
        // Any failure while loading or decoding the icon becomes null instead of throwing.
        runCatching {
            // A null from Packages.installed falls through to the store icon, which may also be
            // null.
            Packages.installed(context, info.packageName)?.let {
                context.packageManager.getApplicationIcon(info.packageName)
                    .toBitmap(192, 192).asImageBitmap()
            } ?: StoreApi.icon(context, info)
                ?.let { BitmapFactory.decodeFile(it.path) }
                ?.asImageBitmap()
        }.getOrNull()
    }
}

/**
 * Errors from StoreApi.app come back as a failed Result rather than thrown, computed on IO.
 */
private suspend fun loadAppInfo(context: Context, packageName: String): Result<StoreAppInfo> =
    withContext(Dispatchers.IO) { runCatching { StoreApi.app(context, packageName) } }
