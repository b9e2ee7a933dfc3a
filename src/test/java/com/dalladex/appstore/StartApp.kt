package com.dalladex.appstore

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command: the app on the stubs server, as the launcher starts it (StoreApp,
 * then MainActivity). It prints the texts on screen and saves a screenshot to target/screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp : AppTest() {
    @Test fun startTheApp() {
        val activity = launch().get()
        waitUntil { StoreState.lastApps != null && "새로고침" in activity.texts() }
        repeat(25) { Thread.sleep(20); waitUntil { true } } // the icons' downloads
        println("Store: ${StoreApi.BASE}\n" + activity.texts().joinToString("\n"))
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/screen.png")
    }
}
