/*
 * Builds the store's list and detail screens and the small pieces they share. AppList reads
 * installed versions again when apps or installedTick change, derives each app's state with
 * stateOf, and feeds rows through AppListItem. AppDetail uses the app it is given, or fetches it
 * off the main thread when it gets none. Icons and app info load on Dispatchers.IO through
 * produceState, so they appear after the first composition. Install buttons and progress text read
 * Installer.progress by package name, so each row and the detail view show the same install phase
 * for a package.
 */
package com.dalladex.appstore.ui

import android.content.Context
import android.graphics.BitmapFactory
import android.text.format.Formatter
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.graphics.drawable.toBitmap
import com.dalladex.appstore.AppState
import com.dalladex.appstore.Auth
import com.dalladex.appstore.Installed
import com.dalladex.appstore.Installer
import com.dalladex.appstore.Packages
import com.dalladex.appstore.StoreApi
import com.dalladex.appstore.StoreApi.StoreAppInfo
import com.dalladex.appstore.stateOf
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// ── 백그라운드 로딩 ────────────────────────────────────────────────
// 앱 아이콘. 이 기기에 설치돼 있으면 시스템 아이콘 우선,
// 아니면 API가 내려준 아이콘을 받아 디코드한다. 실패하면 null.
// 아이콘 로드와 비트맵 변환은 Dispatchers.IO에서 한다.
private suspend fun loadAppIcon(context: Context, info: StoreAppInfo): ImageBitmap? {
    // The package manager call and the store download both run on the IO dispatcher, and
    // runCatching turns any exception inside into a null icon.
    return withContext(Dispatchers.IO) {
        runCatching {
            // An installed copy wins, and its system icon is scaled to 192×192. Only a package
            // that is not installed falls through to the store icon file. If reading the system
            // icon throws, the whole result is null rather than falling back to the store icon.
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
 * Wraps the store lookup in a Result, so a failure reaches AppDetail as data instead of an
 * exception.
 */
private suspend fun loadAppInfo(context: Context, packageName: String): Result<StoreAppInfo> =
    withContext(Dispatchers.IO) { runCatching { StoreApi.app(context, packageName) } }

// ── 목록 ────────────────────────────────────────────────────────────
@Composable
fun AppList(
    apps: List<StoreAppInfo>,
    installedTick: Int,
    loading: Boolean,
    error: String?,
    user: String?,
    canInstall: Boolean,
    onOpen: (String) -> Unit,
    onRefresh: () -> Unit,
    onLogin: () -> Unit,
    onLogout: () -> Unit,
    onAllowInstall: () -> Unit,
    onInstallAll: (List<StoreAppInfo>) -> Unit,
) {
    val context = LocalContext.current
    // 설치 여부는 installedTick 이 바뀔 때마다 다시 읽는다.
    val installedMap = remember(apps, installedTick) {
        // Only installed apps enter the map, so a missing key means not installed. For example,
        // three apps with one installed yield a one-entry map keyed by package name.
        apps.mapNotNull { app -> Packages.installed(context, app.packageName)?.let { app.packageName to it } }.toMap()
    }
    // Recomputed on every recomposition rather than remembered. An app counts only when stateOf
    // returns UPDATE for its installed entry.
    val updates = apps.filter { stateOf(it, installedMap[it.packageName]) == AppState.UPDATE }
    // Read again whenever the user or the loading flag changes, so the message is refreshed after
    // a login or a load finishes.
    val loginError = remember(user, loading) { Auth.lastError(context) }
    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        Row(Modifier.fillMaxWidth().padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Txt("앱 스토어", Modifier.weight(1f), size = 22.sp, weight = FontWeight.Bold)
            if (user != null) {
                Txt(user, Modifier.padding(end = 8.dp), color = theme.inkSoft, maxLines = 1)
                Btn("로그아웃", kind = BtnKind.GHOST, onClick = onLogout)
            } else {
                Btn("로그인", kind = BtnKind.SOFT, onClick = onLogin)
            }
        }
        loginError?.let { Txt(it, color = theme.danger, size = 13.sp) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Disabled while loading, so this button cannot start a second refresh.
            Btn(if (loading) "불러오는 중…" else "새로고침", kind = BtnKind.GHOST, enabled = !loading, onClick = onRefresh)
            if (updates.isNotEmpty()) {
                // The label counts pending updates, for example "(3)". Without install permission
                // the tap calls onAllowInstall instead, and nothing is installed.
                Btn("모두 업데이트 (${updates.size})") { if (canInstall) onInstallAll(updates) else onAllowInstall() }
            }
        }
        error?.let { Txt(it, Modifier.padding(top = 8.dp), color = theme.danger) }
        LazyColumn(
            contentPadding = PaddingValues(vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The empty-state text appears only when the list is empty, no load is running and
            // there is no error. Otherwise the column stays empty below the error text.
            if (apps.isNotEmpty()) {
                // Package names serve as keys, so rows keep their state when the list reorders.
                // Lazy list keys must be unique, so two apps must not share a package name.
                items(
                    apps.size,
                    key = AppListItemKey({ it.packageName }, apps),
                    contentType = AppListItemContentType(noContentType, apps),
                ) { index -> AppListItem(apps, index, installedMap, canInstall, onAllowInstall, onOpen) }
            } else if (!loading && error == null) {
                item(content = emptyAppsText)
            }
        }
    }
}

@Composable
fun AppRow(
    info: StoreAppInfo,
    installed: Installed?,
    canInstall: Boolean,
    onAllowInstall: () -> Unit,
    onOpen: () -> Unit,
) {
    // State comes from the store entry together with the installed entry, which is null when the
    // package is absent.
    val state = stateOf(info, installed)
    // The whole card opens the detail, while the install button has its own click handler.
    Card(onClick = onOpen) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            AppIcon(info, 48.dp)
            Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                Txt(info.name, weight = FontWeight.SemiBold, maxLines = 1)
                Txt(info.summary, size = 13.sp, color = theme.inkSoft, maxLines = 2)
                StateText(state, size = 12.sp)
            }
            // InstallButton draws nothing for any state other than not installed or update.
            InstallButton(info, state, canInstall, onAllowInstall)
        }
        InstallProgress(info.packageName)
    }
}

// ── 상세 ────────────────────────────────────────────────────────────
@Composable
fun AppDetail(
    packageName: String,
    app: StoreAppInfo?,
    installedTick: Int,
    canInstall: Boolean,
    loggedIn: Boolean,
    onBack: () -> Unit,
    onAllowInstall: () -> Unit,
    onLogin: () -> Unit,
) {
    val context = LocalContext.current
    // 목록에 없는 앱(딥링크·알림)은 따로 불러온다. 로그인하면 다시 시도한다.
    val loaded by produceState<Result<StoreAppInfo>?>(null, packageName, app == null, loggedIn) {
        value = if (app == null) loadAppInfo(context, packageName) else null
    }
    // A null info with a null loaded value means still loading. A failed Result means the lookup
    // failed.
    val info = app ?: loaded?.getOrNull()
    // Re-read only when the package name or installedTick changes.
    val installed = remember(packageName, installedTick) { Packages.installed(context, packageName) }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Btn("← 목록", kind = BtnKind.GHOST, onClick = onBack)
        if (info == null) {
            val failure = loaded?.exceptionOrNull()
            // A failure without a message falls back to a generic text. With no result yet, the
            // loading text shows in the soft colour.
            Txt(failure?.let { it.message ?: "앱을 불러오지 못했어요" } ?: "불러오는 중…",
                color = if (failure != null) theme.danger else theme.inkSoft)
            // 비공개 앱은 로그인해야 보인다.
            if (failure != null && !loggedIn) Btn("로그인", onClick = onLogin)
        } else {
            val state = stateOf(info, installed)
            Row(verticalAlignment = Alignment.CenterVertically) {
                AppIcon(info, 64.dp)
                Column(Modifier.padding(start = 14.dp)) {
                    Txt(info.name, size = 20.sp, weight = FontWeight.Bold)
                    Txt(info.summary, color = theme.inkSoft)
                }
            }
            // Either side shows the "none" text when there is no installed copy or no latest
            // release.
            Txt("설치된 버전 ${installed?.versionName ?: "없음"} · 스토어 버전 ${info.latest?.versionName ?: "없음"}",
                size = 13.sp, color = theme.inkSoft)
            StateText(state)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                InstallButton(info, state, canInstall, onAllowInstall)
                // Open and remove are offered only while the package is installed.
                if (installed != null) {
                    Btn("열기", kind = BtnKind.SOFT) { Packages.launch(context, packageName) }
                    Btn("삭제", kind = BtnKind.GHOST) { Installer.remove(context, packageName) }
                }
            }
            InstallProgress(packageName)
            if (info.description.isNotEmpty()) Txt(info.description, lineHeight = 22.sp)
            Txt("버전 기록", weight = FontWeight.Bold)
            info.releases.forEach { release ->
                Card {
                    // Each release shows its version, its size through the platform's short
                    // file-size formatter, and createdAt read as epoch milliseconds in the default
                    // locale's date format.
                    Txt("${release.versionName} · ${Formatter.formatShortFileSize(context, release.size)} · " +
                        DateFormat.getDateInstance().format(Date(release.createdAt)), size = 13.sp, weight = FontWeight.SemiBold)
                    if (release.notes.isNotEmpty()) Txt(release.notes, size = 13.sp, color = theme.inkSoft)
                }
            }
        }
    }
}

// ── 공통 조각 ───────────────────────────────────────────────────────
@Composable
private fun AppIcon(info: StoreAppInfo, size: Dp) {
    val context = LocalContext.current
    // Reloads when the package or its updatedAt changes. Until the load finishes, or if it fails,
    // the letter icon is drawn.
    val icon by produceState<ImageBitmap?>(null, info.packageName, info.updatedAt) { value = loadAppIcon(context, info) }
    // Copied to a local because a delegated property cannot be smart-cast to non-null.
    val bitmap = icon
    if (bitmap != null) {
        // The corner radius is a quarter of the size, for example 12dp for a 48dp icon.
        Image(bitmap, info.name, Modifier.size(size).clip(RoundedCornerShape(size / 4)))
    } else {
        LetterIcon(info.name, size)
    }
}

@Composable
private fun StateText(state: AppState, size: TextUnit = 14.sp) {
    // This when is an expression over AppState, so a new state will not compile until it gets a
    // label and colour here.
    val (text, color) = when (state) {
        AppState.NOT_INSTALLED -> "설치 안 됨" to theme.inkSoft
        AppState.UPDATE -> "업데이트 있음" to theme.accent
        AppState.CURRENT -> "최신 버전" to theme.success
        AppState.NEWER_THAN_STORE -> "스토어보다 새 버전" to theme.warn
        AppState.SIGNER_MISMATCH -> "서명이 달라요. 삭제한 뒤 설치해 주세요" to theme.danger
    }
    Txt(text, size = size, color = color)
}

/** 설치·업데이트 버튼. 설치 권한이 없으면 권한 화면으로 보낸다. */
@Composable
private fun InstallButton(info: StoreAppInfo, state: AppState, canInstall: Boolean, onAllowInstall: () -> Unit) {
    val context = LocalContext.current
    // No button is shown when the app has no latest release.
    val latest = info.latest ?: return
    // Current, newer-than-store and signer-mismatch apps get no button.
    if (state != AppState.NOT_INSTALLED && state != AppState.UPDATE) return
    // While a download or install for this package is under way, the button shows that phase and
    // is disabled. Failed, done and removed entries leave it active.
    val busy = when (Installer.progress[info.packageName]) {
        is Installer.Progress.Downloading -> "받는 중"
        Installer.Progress.Installing -> "설치 중"
        else -> null
    }
    Btn(busy ?: if (state == AppState.UPDATE) "업데이트" else "설치", enabled = busy == null) {
        // Without permission the tap calls onAllowInstall, and nothing is installed.
        if (canInstall) Installer.install(context, info, latest) else onAllowInstall()
    }
}

@Composable
private fun InstallProgress(packageName: String) {
    // A download draws a bar from its fraction and returns early, and a missing entry draws
    // nothing. Every other phase shows a one-line coloured message.
    val (text, color) = when (val progress = Installer.progress[packageName]) {
        is Installer.Progress.Downloading -> return Bar(progress.fraction, Modifier.padding(top = 10.dp))
        is Installer.Progress.Failed -> progress.message to theme.danger
        Installer.Progress.Installing -> "설치하는 중…" to theme.inkSoft
        Installer.Progress.Done -> "설치했어요" to theme.success
        Installer.Progress.Removed -> "삭제했어요" to theme.inkSoft
        null -> return
    }
    Txt(text, Modifier.padding(top = 8.dp), size = 13.sp, color = color)
}
