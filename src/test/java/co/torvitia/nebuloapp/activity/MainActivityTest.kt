package co.torvitia.nebuloapp.activity

import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.torvitia.nebuloapp.R
import co.torvitia.nebuloapp.TestHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val api = TestHost.startApi()

    @After
    fun stop() = api.stop()

    @Test
    fun resumeLocatesLoadsAndShowsTheNearestCities() {
        TestHost.grantLocation()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestHost.moveTo(28.6, 77.2)
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        TestHost.waitUntil { list.adapter != null }
        assertEquals(5, list.adapter!!.itemCount)
        assertEquals("The air is hazardous today.", activity.findViewById<TextView>(R.id.weatherText).text)
        assertEquals(R.drawable.cloud_hazardous, shadowOf(activity.findViewById<ImageView>(R.id.cloudImage).drawable).createdFromResId)
    }
}
