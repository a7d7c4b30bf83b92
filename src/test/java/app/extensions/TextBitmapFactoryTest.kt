/*
 * Checks TextBitmapFactory's pixel arithmetic on an xhdpi configuration, where one dp is two
 * pixels. Widths are compared against Paint.measureText with the same typeface and pixel size.
 */
package app.extensions

import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import co.torvitia.nebuloapp.TestHost.context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "xhdpi")
class TextBitmapFactoryTest {
    private val factory = TextBitmapFactory()

    private fun measured(text: String, px: Float) = Paint().apply { typeface = Typeface.DEFAULT; textSize = px }.measureText(text)

    @Test
    fun dpToPxTruncates() {
        // 18 dp becomes 36 px; 1.4 dp becomes 2.8 px and truncates to 2.
        assertEquals(36, factory.dpToPx(context, 18F))
        assertEquals(2, factory.dpToPx(context, 1.4F))
    }

    @Test
    fun bitmapIsTheTextWidthPlusPaddingAndAThirdTaller() {
        val bitmap = factory.createTextBitmap(context, "Air", Typeface.DEFAULT, Color.BLACK, 18F)
        // The text is 36 px, and 36 plus a third of 36 is 48.
        assertEquals(48, bitmap.height)
        assertEquals((measured("Air", 36F) + 8).toInt(), bitmap.width)
        // 8px text gets no padding
        val small = factory.createTextBitmap(context, "Air", Typeface.DEFAULT, Color.BLACK, 4F)
        // 4 dp is 8 px, and 8 plus a third is 10.67, which truncates to 10.
        assertEquals(10, small.height)
        assertEquals(measured("Air", 8F).toInt(), small.width)
    }
}
