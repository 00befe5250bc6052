/*
 * Launches the main activity under Robolectric with native graphics, idles the main looper so
 * posted work has run, then prints the visible texts and the city-selection view model's region
 * and cities, and saves a PNG of the decor view. Reading before the idle would miss updates that
 * are still queued.
 */
package ru.cyvezo.transport

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.location.CitySelectionFragment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import ru.cyvezo.transport.activity.NewMainActivity
import java.io.File

/** Starts the app on Robolectric (mvn test -Dtest=Launcher): prints the screen's texts and saves target/screenshot.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {

    /**
     * Walks the tree depth-first in child order; the visibility check comes first, so an invisible
     * group hides all of its descendants' texts.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun start() {
        val activity = Robolectric.buildActivity(NewMainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val root = activity.window.decorView
        texts(root).filter { it.isNotBlank() }.forEach { println("screen: $it") }
        // The !! and the cast assume the main container holds a fragment whose profile_content
        // child is a CitySelectionFragment; otherwise the test fails here.
        val profile = activity.supportFragmentManager.findFragmentById(R.id.main_container)!!
        val location = profile.childFragmentManager.findFragmentById(R.id.profile_content) as CitySelectionFragment
        val model = location.locationViewModel
        println("region: ${model.selectedRegionName.value} of ${model.regions.value?.map { it.name }}")
        println("cities: ${model.cities.value?.map { it.name }}")
        // Sized from the laid-out decor view; a zero width or height would make createBitmap
        // throw.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path is relative to the working directory, so the target folder must already exist.
        File("target/screenshot.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: target/screenshot.png")
    }
}
