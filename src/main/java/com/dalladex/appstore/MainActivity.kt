package com.dalladex.appstore

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.dalladex.appstore.ui.AppDetail
import com.dalladex.appstore.ui.AppList
import com.dalladex.appstore.ui.StoreTheme
import com.dalladex.appstore.ui.theme as palette
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 스토어 진입점.
 *
 * - EXTRA_REFRESH 가 실려오면 목록을 다시 불러온다.
 * - gcstore://app/<package> 딥링크로 특정 앱 상세를 바로 연다.
 */
class MainActivity : ComponentActivity() {

    companion object {
        const val EXTRA_REFRESH = "refresh"
        // 이 패키지를 목록에서 찾아 최신 버전으로 설치하게 한다.
        const val EXTRA_INSTALL = "install"
    }

    // 알림·딥링크로 열려야 할 앱의 패키지. null 이면 목록.
    private var openPackage by mutableStateOf<String?>(null)
    private var refreshTick by mutableIntStateOf(0)
    // 설치할 패키지. 목록이 채워진 뒤 한 번 처리한다.
    private var installRequest by mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handle(intent)
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        }
        setContent { StoreTheme { Root() } }
    }

    // 이미 열린 인스턴스에 새 Intent가 오면 여기서 반영한다.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handle(intent)
    }

    private fun handle(intent: Intent?) {
        // gcstore://app/<package> — 특정 앱 상세를 연다.
        val path = intent?.data?.takeIf { it.scheme == "gcstore" && it.host == "app" }
        path?.pathSegments?.firstOrNull()?.let { openPackage = it }
        if (intent?.getBooleanExtra(EXTRA_REFRESH, false) == true) refreshTick++
        // 설치 요청 패키지 — 한 번만 처리하도록 extra를 지운다.
        intent?.getStringExtra(EXTRA_INSTALL)?.let {
            installRequest = it
            // Removing the extra means a later handle() of the same Intent object, for example
            // from onCreate after recreation, does not queue the install again.
            intent.removeExtra(EXTRA_INSTALL)
        }
    }

    @Composable
    private fun Root() {
        val scope = rememberCoroutineScope()
        // Starts from the list cached by the last successful load, so something shows before the
        // network answers.
        var apps by remember { mutableStateOf(StoreState.lastApps ?: emptyList()) }
        var loading by remember { mutableStateOf(false) }
        var error by remember { mutableStateOf<String?>(null) }

        // 로그인 여부(그리고 누구인지).
        var user by remember { mutableStateOf(Auth.displayName(this)) }

        // 설치 권한 허용 여부. 설정에서 권한을 켜고 돌아오면 다시 확인해 즉시 반영한다.
        var canInstall by remember { mutableStateOf(packageManager.canRequestPackageInstalls()) }
        var installedTick by remember { mutableIntStateOf(0) }

        val lifecycle = LocalLifecycleOwner.current.lifecycle
        LaunchedEffect(lifecycle) {
            // Runs on every resume, including the first one. It re-reads install permission and
            // installed state and reloads the list.
            lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                canInstall = packageManager.canRequestPackageInstalls()
                installedTick++   // 설정·백그라운드에서 돌아오면 설치 여부를 다시 읽는다.
                refresh(scope, { loading }, { loading = it }, this@MainActivity,
                    { apps = it }, { error = it }, { user = it })
            }
        }
        // Every increment of refreshTick restarts this effect. Its value is only used as a key.
        LaunchedEffect(refreshTick) {
            // Skips the first composition, where the tick is still 0. The first load already comes
            // from the RESUMED block above.
            if (refreshTick > 0) refresh(scope, { loading }, { loading = it }, this@MainActivity,
                { apps = it }, { error = it }, { user = it })
        }
        // 설치 요청 → 목록이 준비된 뒤 그 앱을 설치한다.
        val pending = installRequest
        LaunchedEffect(pending, apps) {
            // If the package is not in the list yet, the request is kept. The effect runs again
            // when apps changes.
            val app = apps.firstOrNull { it.packageName == pending } ?: return@LaunchedEffect
            // Consumed before the version and permission checks. An app with no latest version, or
            // a missing install permission, drops the request instead of retrying.
            installRequest = null   // 먼저 소비해 한 번만 처리한다
            val version = app.latest ?: return@LaunchedEffect
            if (canInstall) Installer.install(this@MainActivity, app, version)
        }
        // 설치/회수가 끝난 횟수를 키로 삼는다 — 끝날 때마다 설치 여부를 다시 읽게 된다.
        val doneCount = Installer.progress.values.count {
            it is Installer.Progress.Done || it is Installer.Progress.Removed
        }
        LaunchedEffect(doneCount) { installedTick++ }

        Box(
            Modifier
                .fillMaxSize()
                .background(palette.bgApp)
                .statusBarsPadding()
                .navigationBarsPadding(),   // 하단 내비게이션 바 영역 침범 방지
        ) {
            val pkg = openPackage
            if (pkg != null) {
                // Only active on the detail screen. On the list, back keeps its default behaviour.
                BackHandler { openPackage = null }
                Column {
                    AppDetail(
                        pkg,
                        apps.firstOrNull { it.packageName == pkg },
                        installedTick,
                        canInstall = canInstall,
                        loggedIn = user != null,
                        onBack = { openPackage = null },
                        onAllowInstall = { allowInstall() },
                        onLogin = { Auth.login(this@MainActivity) },
                    )
                }
            } else {
                AppList(
                    apps = apps,
                    installedTick = installedTick,
                    loading = loading,
                    error = error,
                    user = user,
                    canInstall = canInstall,
                    onOpen = { openPackage = it },
                    // refresh() 안의 loading 가드가 이미 불러오는 중인 요청을 무시한다.
                    onRefresh = { refresh(scope, { loading }, { loading = it }, this@MainActivity,
                        { apps = it }, { error = it }, { user = it }) },
                    onLogin = { Auth.login(this@MainActivity) },
                    onLogout = {
                        Auth.logout(this@MainActivity)
                        user = null
                        refresh(scope, { loading }, { loading = it }, this@MainActivity,
                            { apps = it }, { error = it }, { user = it })
                    },
                    onAllowInstall = { allowInstall() },
                    onInstallAll = { updates -> Installer.installAll(this@MainActivity, updates) },
                )
            }
        }
    }

    private fun refresh(
        scope: CoroutineScope,
        isLoading: () -> Boolean,
        setLoading: (Boolean) -> Unit,
        activity: MainActivity,
        setApps: (List<StoreApi.StoreAppInfo>) -> Unit,
        setError: (String?) -> Unit,
        setUser: (String?) -> Unit,
    ) {
        // Reads the current loading state through the lambda, so overlapping calls become no-ops
        // until this load finishes.
        if (isLoading()) return
        setLoading(true)
        scope.launch {
            // runCatching keeps a failure from escaping the launch, so loading is always reset
            // below.
            withContext(Dispatchers.IO) { runCatching { StoreApi.apps(activity) } }
                .onSuccess {
                    setApps(it)
                    StoreState.lastApps = it   // 다음 실행 때 즉시 표시할 캐시
                    setError(null)
                    // 업데이트 알림은 IO 스레드에서 보낸다.
                    withContext(Dispatchers.IO) { Updates.notify(activity, it) }
                }
                .onFailure { setError(it.message ?: "목록을 받지 못했어요") }
            // Re-read after success and failure alike, since the request may have changed the
            // login state.
            setUser(Auth.displayName(activity))
            setLoading(false)
        }
    }

    // 설치 권한 화면으로 보낸다. 권한을 켜고 돌아오면(onResume) canInstall 이 다시 확인된다.
    private fun allowInstall() {
        startActivity(
            Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:$packageName"),
            )
        )
    }
}
