/*
 * Checks the app's start on a phone-sized screen. On a new install the launcher leads to the
 * disclaimer, and after signIn home shows the child's card. Each screen is laid out by show, which
 * gathers the texts of visible views. When given a name, show also prints those texts and saves
 * the screen as a PNG.
 */
package it.alriro

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import it.alriro.auth.DisclaimerActivity
import it.alriro.home.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The start: the launcher (HomeActivity) through the splash and the preload to the first screen. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xxhdpi")
class AppStartTest : AppTest() {

    @Test
    fun newInstallReachesTheDisclaimer() {
        launch(HomeActivity::class.java)
        // HomeActivity only asks for the next activity, so next waits for that request and
        // launches it.
        val screen = next("the first screen")
        assertTrue(screen is DisclaimerActivity)
        val texts = show(screen, "start")
        assertTrue(texts.isNotEmpty())
    }

    @Test
    fun storedUserReachesHomeWithChildren() {
        signIn()
        val home = launch(HomeActivity::class.java)
        waitFor("the child's card") { "Luca" in show(home).joinToString(" ") }
        show(home, "home")
    }

    /** Lays out [activity] on a phone-sized screen, prints the texts of its visible views and saves it as [png]. */
    private fun show(activity: Activity, png: String? = null): List<String> {
        val root = activity.window.decorView
        // 1080 by 2160 pixels is the 360dp by 720dp screen of the Config qualifiers at xxhdpi
        // (3x), so the layout matches the emulated phone.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(2160, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 2160)
        val texts = mutableListOf<String>()
        fun walk(v: View) {
            // A view that isn't VISIBLE cuts off its whole subtree, so texts inside a gone or
            // invisible group are never reported.
            if (v.visibility != View.VISIBLE) return
            if (v is TextView && v.text.isNotBlank()) texts += v.text.toString()
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        if (png != null) {
            println("${activity.javaClass.simpleName}: " + texts.joinToString(" | "))
            val bmp = Bitmap.createBitmap(1080, 2160, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bmp))
            File("target/screenshots/$png.png").apply { parentFile!!.mkdirs() }.outputStream()
                .use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        return texts
    }
}
