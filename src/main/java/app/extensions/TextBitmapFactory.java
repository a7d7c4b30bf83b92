package app.extensions;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.TypedValue;

import kotlin.jvm.internal.Intrinsics;

public final class TextBitmapFactory {
    public final int dpToPx(Context context, float dp) {
        Intrinsics.checkNotNullParameter(context, "context");
        // The float result is cast to int, so fractions are truncated: 10.5 px becomes 10.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Renders a single line of text into a new bitmap sized to fit it. The size is converted from
     * dp to pixels, padding is one ninth of the pixel size, and the height is the pixel size
     * divided by 0.75. Example: 18 dp at density 2.0 gives 36 px, 4 px padding and a 48 px tall
     * bitmap, with width equal to the measured text plus 8.
     */
    public final Bitmap createTextBitmap(Context context, String text, Typeface typeface, int color, float textSizeDp) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(text, "text");
        Intrinsics.checkNotNullParameter(typeface, "typeface");
        int textSizePx = dpToPx(context, textSizeDp);
        int padding = textSizePx / 9;
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTypeface(typeface);
        paint.setColor(color);
        paint.setTextSize(textSizePx);
        float textWidth = paint.measureText(text);
        Bitmap bitmap = Bitmap.createBitmap((int) (textWidth + padding * 2), (int) (textSizePx / 0.75d), Bitmap.Config.ARGB_4444);
        // The baseline is placed at y = textSizePx, leaving the extra height below it for
        // descenders; x = padding centres the text between equal side margins.
        new Canvas(bitmap).drawText(text, padding, textSizePx, paint);
        Intrinsics.checkNotNullExpressionValue(bitmap, "bitmap");
        return bitmap;
    }
}
