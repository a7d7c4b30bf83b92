/*
 * Robolectric tests for the small widget. A widget is created through the shadow AppWidgetManager,
 * whose createWidget runs the provider's update, and its views are read back after the location
 * and api answers arrive. The widget's text is drawn into ImageView bitmaps, so shows() renders
 * the expected bitmap with the same factory and compares the pixels. lastKnownAt grants the
 * permission and sets the GPS fix, and it has to run before a widget is placed or tapped for that
 * update to use it.
 */
package co.torvitia.nebuloapp.widget

import android.appwidget.AppWidgetManager
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.location.LocationManager
import android.view.View
import android.widget.ImageView
import androidx.core.content.res.ResourcesCompat
import app.extensions.AppPreferencesKt.saveRegistrationId
import app.extensions.TextBitmapFactory
import co.torvitia.nebuloapp.R
import co.torvitia.nebuloapp.TestHost
import co.torvitia.nebuloapp.TestHost.context
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics are needed so that text is actually drawn into the bitmaps that shows()
 * compares.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WidgetProviderSmallTest {
    private val api = TestHost.startApi()
    private val widgets = shadowOf(AppWidgetManager.getInstance(context))

    @After
    fun stop() = api.stop()

    private fun lastKnownAt(latitude: Double, longitude: Double) {
        TestHost.grantLocation()
        shadowOf(context.getSystemService(LocationManager::class.java))
            .setLastKnownLocation(LocationManager.GPS_PROVIDER, TestHost.location(latitude, longitude))
    }

    private fun place() = widgets.getViewFor(widgets.createWidget(WidgetProviderSmall::class.java, R.layout.widget_layout_small))

    /**
     * sameAs compares size, config and every pixel, so any difference in font, colour, size or
     * text fails; the thin font is what tells the placeholder temperature from a loaded one.
     */
    private fun View.shows(id: Int, text: String, font: Int, color: Int, size: Float): Boolean {
        val expected = TextBitmapFactory().createTextBitmap(context, text, ResourcesCompat.getFont(context, font)!!,
            context.getColor(color), size)
        return (findViewById<ImageView>(id).drawable as BitmapDrawable).bitmap.sameAs(expected)
    }

    private fun View.showsCity(text: String) = shows(R.id.widgetCity, text, R.font.proximanova_light, R.color.result_name, 20F)

    /**
     * The cast assumes a plain colour background and throws ClassCastException otherwise.
     */
    private fun View.background() = (findViewById<View>(R.id.widgetContainer).background as ColorDrawable).color

    @Test
    fun placedWidgetShowsLoadingThenTheNearestCity() {
        lastKnownAt(28.6, 77.2)
        val widget = place()
        assertTrue(widget.showsCity(context.getString(R.string.widget_loading)))
        assertTrue(widget.shows(R.id.widgetTemp, "--°", R.font.proximanova_thin, R.color.result_temp, 45F))
        assertTrue(widget.shows(R.id.widgetData, "--", R.font.proximanova_light, R.color.weather_good, 35F))
        assertEquals(context.getColor(R.color.weather_good_bg), widget.background())

        // The nearby data arrives asynchronously, so the test polls until the city name is drawn.
        TestHost.waitUntil { widget.showsCity("Delhi") }
        assertTrue(widget.shows(R.id.widgetTemp, "24°", R.font.proximanova_light, R.color.result_temp, 45F))
        assertTrue(widget.shows(R.id.widgetData, "310", R.font.proximanova_light, R.color.weather_hazardous, 35F))
        assertEquals(context.getColor(R.color.weather_hazardous_bg), widget.background())
    }

    @Test
    fun locationOrNetworkFailureShowsNoData() {
        // No permission has been granted yet, so the no-data text must be showing at once, with no
        // waiting.
        val withoutPermission = place()
        assertTrue(withoutPermission.showsCity(context.getString(R.string.status_no_data)))

        lastKnownAt(52.2, 21.0)
        // The api is stopped after the location is set, so only the network request can fail.
        api.stop()
        val offline = place()
        TestHost.waitUntil { offline.showsCity(context.getString(R.string.status_no_data)) }
    }

    @Test
    fun tapRefreshesEveryWidget() {
        // As a launcher does, each update is drawn afresh from the views it brings
        widgets.setAlwaysRecreateViewsDuringUpdate(true)
        lastKnownAt(52.2, 21.0)
        val first = widgets.createWidget(WidgetProviderSmall::class.java, R.layout.widget_layout_small)
        val second = widgets.createWidget(WidgetProviderSmall::class.java, R.layout.widget_layout_small)
        TestHost.waitUntil { widgets.getViewFor(first).showsCity("Warsaw") && widgets.getViewFor(second).showsCity("Warsaw") }
        lastKnownAt(51.5, -0.1)
        // Tapping one widget's container must refresh the second widget as well.
        widgets.getViewFor(first).findViewById<View>(R.id.widgetContainer).performClick()
        TestHost.waitUntil { widgets.getViewFor(first).showsCity("London") && widgets.getViewFor(second).showsCity("London") }
        assertEquals(context.getColor(R.color.weather_good_bg), widgets.getViewFor(second).background())
    }

    @Test
    fun savedRegistrationIdReRegistersPush() {
        // Saved before the widget is placed, so that its update finds a token to register.
        saveRegistrationId(context, "widget-token")
        lastKnownAt(48.2, 16.4)
        place()
        TestHost.waitUntil { api.registrations["widget-token"] == -1 }
    }
}
