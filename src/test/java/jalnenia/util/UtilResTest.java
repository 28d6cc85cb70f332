/*
 * Checks UtilRes: unit conversions against explicit DisplayMetrics, resource lookups by id and by
 * name, a solid divider drawable, and writing a bitmap to a file, reading its size back and
 * removing the file when writing fails.
 */
package jalnenia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import com.lormelin.AppTestBase;
import com.lormelin.LoginActivity;
import com.lormelin.R;

import java.io.File;

import org.junit.Test;

public class UtilResTest extends AppTestBase {

    @Test
    public void unitsConvertWithTheGivenMetrics() {
        DisplayMetrics metrics = new DisplayMetrics();
        metrics.density = 2f;
        // Density and scaledDensity differ so that dp and sp conversions can be told apart.
        metrics.scaledDensity = 2.3f;

        // 16 dp × 2 = 32 px, and 32 px ÷ 2 = 16 dp.
        assertEquals(32f, UtilRes.dpToPx(16, metrics), 0.001);
        assertEquals(16f, UtilRes.pxToDp(32, metrics), 0.001);
        // 14 sp × 2.3 = 32.2 px, which the int variant turns into 32; the float inverse gives 32.2
        // ÷ 2.3 = 14.
        assertEquals(32, UtilRes.spToPxInt(14, metrics));
        assertEquals(14f, UtilRes.pxToSp(32.2f, metrics), 0.001);
        // 1.5 dp × 2 = 3 px exactly.
        assertEquals(3, UtilRes.dpToPxInt(1.5f, metrics));
    }

    @Test
    public void resourcesAreReadAndBitmapsWrittenBack() {
        assertNotNull(UtilRes.getDrawable(app, R.mipmap.icon_rating_normal));
        // Resource id 0 yields a null drawable and color 0 instead of an exception.
        assertNull(UtilRes.getDrawable(app, 0));
        assertEquals(0, UtilRes.getColor(app, 0));
        // The mixed-case name with dashes is expected to resolve to the same id as
        // icon_rating_usefull.
        assertEquals(R.mipmap.icon_rating_usefull, UtilRes.getResourceId(app, "Icon-Rating-Usefull"));
        assertEquals(R.mipmap.ic_launcher, UtilRes.getResourceId(app, "ic_launcher"));
        assertEquals(new Point(32, 32), UtilRes.decodeDrawableSize(app.getResources(), R.mipmap.icon_rating_normal));
        assertFalse(UtilRes.isTablet(app.getResources()));
        assertTrue(UtilRes.getActionBarHeight(launch(LoginActivity.class).getTheme()) > 0);

        Drawable divider = UtilRes.getDividerDrawable(3, Color.RED);
        // The divider's intrinsic width and height both equal the size given.
        assertEquals(3, divider.getIntrinsicWidth());
        assertEquals(3, divider.getIntrinsicHeight());

        Bitmap bitmap = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        File file = new File(app.getCacheDir(), "images/picture.png");
        // The images folder does not exist in the cache dir at first. A second write to the same
        // path also succeeds, so an existing file is replaced.
        assertTrue(UtilRes.writeResourceClean(bitmap, file));
        assertTrue(UtilRes.writeResourceClean(bitmap, file));
        assertEquals(new Point(4, 3), UtilRes.decodeDrawableSize(file.getPath()));
        assertNotNull(UtilRes.readResource(file));
        assertFalse(UtilRes.writeResourceClean(null, file));
        // A failed write with a null bitmap leaves no file behind, not even the earlier one.
        assertFalse(file.exists());
    }
}
