/*
 * Follows the chain of activity starts that begins at the launcher. Each started activity is built
 * through launch in turn, until none starts within 5 s or the next intent names no component. The
 * last screen's texts are then printed, gathered by texts, along with any showing dialog and the
 * latest toast. Finally the screen is drawn, with the dialog on top, into a PNG.
 */
package com.telnevel.aos

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * Starts the app in Robolectric, its host, as Android would: the manifest's launcher activity,
 * then each activity that it starts, until the screen settles. Prints that screen's activity and
 * visible texts and saves it as target/screen.png. The stub server runs meanwhile on the shipped
 * data, stubs/data. Not a test: the README's start command runs it.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
class Start : AppTest() {
    @Test
    fun start() {
        // use closes the server process when run returns or throws.
        StubServerProcess(File("stubs/data")).use { run() }
    }

    private fun run() {
        val app = RuntimeEnvironment.getApplication()
        var activity = launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        while (true) {
            var next: Intent? = null
            try {
                // waitUntil throws IllegalStateException when 5 s pass with no new start, which
                // marks the screen as settled.
                waitUntil(5000) { next = shadowOf(activity).nextStartedActivity; next != null }
            } catch (e: IllegalStateException) {
                break
            }
            // An intent with no component, such as an implicit one, cannot be built by class name,
            // so the chain stops there.
            if (next!!.component == null) break
            activity = launch(next!!)
        }

        // Only a dialog that is still showing is printed and drawn.
        val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        println("Screen: ${activity.javaClass.name}")
        texts(activity.window.decorView).forEach { println("  $it") }
        dialog?.let { texts(it.window!!.decorView).forEach { text -> println("  [dialog] $text") } }
        ShadowToast.getTextOfLatestToast()?.let { println("  [toast] $it") }

        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        root.draw(canvas)
        dialog?.window?.decorView?.let {
            // A translucent black layer dims the screen, and the dialog is then drawn centred over
            // it.
            canvas.drawColor(Color.argb(96, 0, 0, 0))
            canvas.translate((root.width - it.width) / 2f, (root.height - it.height) / 2f)
            it.draw(canvas)
        }
        val png = File("target/screen.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved ${png.absolutePath}")
    }

    @Suppress("UNCHECKED_CAST")
    private fun launch(intent: Intent): Activity =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent)
            .setup().get()

    /**
     * Hidden views give nothing, and groups give their children's texts in order. An empty
     * EditText gives its hint in parentheses. Any other TextView, including a filled EditText,
     * gives its text when that text is not empty.
     */
    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is EditText && view.text.isEmpty() -> listOfNotNull(view.hint?.let { "($it)" })
        view is TextView && view.text.isNotEmpty() -> listOf(view.text.toString())
        else -> emptyList()
    }
}
