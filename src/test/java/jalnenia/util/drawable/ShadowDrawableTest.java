/*
 * Draws a ShadowDrawable into a real 100 × 50 bitmap. It checks that the centre takes the full
 * colour while the corner, within the blur margin, stays almost transparent, and that setAlpha
 * changes only the alpha of the colour.
 */
package jalnenia.util.drawable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;

import com.lormelin.AppTestBase;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode makes Canvas drawing produce real pixels to read back.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShadowDrawableTest extends AppTestBase {

    @Test
    public void fillsTheCanvasInsetByTheBlur() {
        Bitmap bitmap = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
        ShadowDrawable shadow = new ShadowDrawable(Color.BLUE, 0, 8);
        shadow.draw(new Canvas(bitmap));

        assertEquals(Color.BLUE, bitmap.getPixel(50, 25));
        // The corner lies inside the 8-pixel blur margin, so its alpha stays below 16.
        assertTrue(Color.alpha(bitmap.getPixel(0, 0)) < 16);

        shadow.setAlpha(128);
        assertEquals(128, Color.alpha(shadow.getColor()));
        assertEquals(Color.blue(Color.BLUE), Color.blue(shadow.getColor()));
        // After a partial alpha the drawable reports itself translucent.
        assertEquals(PixelFormat.TRANSLUCENT, shadow.getOpacity());
    }
}
