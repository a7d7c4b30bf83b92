/*
 * Runs the whole app against a local ApiServer and prints what a user would see. It launches
 * MainActivity with location granted, moves the device to the requested position, prints the
 * status, the weather text and the rows, and saves the screen as a PNG. It then adds the small
 * widget through Robolectric's AppWidgetManager shadow. Each widget line is read by redrawing
 * candidate texts and comparing pixels, and the widget is saved as a PNG too.
 */
package co.torvitia.nebuloapp

import android.appwidget.AppWidgetManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import app.extensions.TextBitmapFactory
import co.torvitia.nebuloapp.TestHost.context
import co.torvitia.nebuloapp.activity.MainActivity
import co.torvitia.nebuloapp.widget.WidgetProviderSmall
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app as a phone would, with Robolectric as its host (README: the start command).
 * Not a test: surefire runs it only when asked with -Dtest=Start -Dlocation=latitude,longitude.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
class Start {

    @Test
    fun start() {
        // The location property is "latitude,longitude"; spaces around either number are trimmed,
        // and fewer than two numbers make the destructuring throw.
        val (latitude, longitude) = System.getProperty("location", "52.23,21.01").split(",").map { it.trim().toDouble() }
        val api = TestHost.startApi()
        TestHost.grantLocation()

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestHost.moveTo(latitude, longitude)
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        // Rows appear only after the location fix, the request and the result have reached the
        // main thread, which waitUntil pumps.
        TestHost.waitUntil { list.adapter != null && list.childCount > 0 }
        println("Location: $latitude, $longitude")
        val status = activity.findViewById<TextView>(R.id.statusText)
        println("Status: " + status.text + if (status.alpha == 0F) " (faded out)" else "")
        println("Weather: " + activity.findViewById<TextView>(R.id.weatherText).text)
        for (i in 0 until list.childCount) {
            val row = list.getChildAt(i)
            println("Row ${i + 1}: " + row.findViewById<TextView>(R.id.cityName).text + "  " + row.findViewById<TextView>(R.id.data).text)
        }
        // NATIVE graphics mode makes draw produce real pixels, which both saved images and read's
        // pixel comparison depend on.
        draw(activity.window.decorView, "screen.png")

        val widgets = shadowOf(AppWidgetManager.getInstance(context))
        val widget = widgets.getViewFor(widgets.createWidget(WidgetProviderSmall::class.java, R.layout.widget_layout_small))
        val nearest = MainActivity.getNearbyData()!!
        val loading = context.getString(R.string.widget_loading)
        // Each line lists the texts it may show, the loaded value first and then the placeholders,
        // with the size the widget draws it at.
        val lines = listOf(
            Triple(R.id.widgetCity, listOf(nearest.cityName, loading, context.getString(R.string.status_no_data)), 20F),
            Triple(R.id.widgetTemp, listOf("${nearest.temperature}°", "--°"), 45F),
            Triple(R.id.widgetData, listOf("${nearest.data}", "--"), 35F))
        // Any image that no longer shows the loading text ends the wait, including one that
        // matches no candidate.
        TestHost.waitUntil { read(widget, R.id.widgetCity, lines[0].second, 20F) != loading }
        for ((id, texts, size) in lines) {
            println("Widget: " + read(widget, id, texts, size))
        }
        // A view from getViewFor has no size until it is measured and laid out, and createBitmap
        // in draw rejects a zero width or height.
        widget.measure(View.MeasureSpec.makeMeasureSpec(240, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(240, View.MeasureSpec.EXACTLY))
        widget.layout(0, 0, 240, 240)
        draw(widget, "widget.png")
        api.stop()
    }

    /**
     * read tries every pairing of these two fonts and five colours, which makes ten renderings per
     * candidate text.
     */
    private val fonts by lazy {
        listOf(R.font.proximanova_light, R.font.proximanova_thin).map { ResourcesCompat.getFont(context, it)!! }
    }
    private val colors by lazy {
        listOf(R.color.result_name, R.color.result_temp, R.color.weather_good, R.color.weather_moderate,
            R.color.weather_hazardous).map { context.getColor(it) }
    }

    /** Which of the texts the widget's image shows, drawn as the widget draws its lines. */
    private fun read(widget: View, id: Int, texts: List<String>, size: Float): String {
        val shown = (widget.findViewById<ImageView>(id).drawable as BitmapDrawable).bitmap
        // The first candidate whose rendering equals the shown bitmap under Bitmap.sameAs wins; if
        // none matches, the result is "(unreadable)".
        return texts.firstOrNull { text ->
            fonts.any { font -> colors.any { TextBitmapFactory().createTextBitmap(context, text, font, it, size).sameAs(shown) } }
        } ?: "(unreadable)"
    }

    private fun draw(view: View, name: String) {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // Written under target, relative to the working directory, which must already exist; PNG
        // compression ignores the quality value.
        val file = File("target", name)
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Drawn: $file")
    }
}
