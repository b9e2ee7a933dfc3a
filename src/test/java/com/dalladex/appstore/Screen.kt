package com.dalladex.appstore

import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.net.ServerSocket
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.util.ReflectionHelpers
import stubs.StubServer

// Test helpers: the stubs server as the store and sign-in hosts, the screen read and tapped through
// Compose's semantics tree, and waiting on background work while the main looper runs.

/** Base of the tests: each starts on the stubs server. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @Before fun start() {
        useStubs()
        // Robolectric drops what the last test left on the main looper, and Compose's one
        // dispatcher per JVM would wait for it forever: its flags are cleared and what it holds runs.
        val ui = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        ReflectionHelpers.setField(ui, "scheduledTrampolineDispatch", false)
        ReflectionHelpers.setField(ui, "scheduledFrameDispatch", false)
        ui.dispatch(EmptyCoroutineContext) {}
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }
}

/** Points the app at the stubs server (the store part at [store]) and drops what earlier tests left. */
fun useStubs(store: String = StubServer.url) {
    System.setProperty("gcstore.store", store)
    System.setProperty("gcstore.auth", StubServer.url)
    StoreState.lastApps = null
    Installer.progress.clear()
}

/** A URL where nothing answers. */
fun deadUrl() = "http://127.0.0.1:" + ServerSocket(0).use { it.localPort }

fun launch(intent: Intent? = null): ActivityController<MainActivity> =
    Robolectric.buildActivity(MainActivity::class.java, intent).setup()

fun waitUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (condition()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

@OptIn(ExperimentalComposeUiApi::class)
private fun nodes(activity: Activity): List<SemanticsNode> {
    fun find(view: View): ViewRootForTest? = view as? ViewRootForTest
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
    fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::all)
    // The device would lay out on its next frame; the run does it here, before reading.
    val root = find(activity.window.decorView)?.apply { measureAndLayoutForTest() }
    return root?.let { all(it.semanticsOwner.rootSemanticsNode) }.orEmpty()
}

private fun SemanticsNode.texts() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

fun Activity.texts(): List<String> = nodes(this).flatMap { it.texts() }

/** Taps the control that shows [text], once it shows. */
fun Activity.click(text: String) {
    var control: SemanticsNode? = null
    waitUntil {
        control = nodes(this).firstOrNull { text in it.texts() && SemanticsActions.OnClick in it.config }
        control != null
    }
    control!!.config[SemanticsActions.OnClick].action!!.invoke()
    shadowOf(Looper.getMainLooper()).idle()
}

/** The device's part: [packageName] installed at [versionCode]. */
fun installOnDevice(packageName: String, versionCode: Long, versionName: String) {
    shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(PackageInfo().also {
        it.packageName = packageName
        it.longVersionCode = versionCode
        it.versionName = versionName
        it.applicationInfo = ApplicationInfo().apply { this.packageName = packageName }
    })
}
