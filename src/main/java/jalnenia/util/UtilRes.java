package jalnenia.util;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Resource Utility
 * ex) write, decode, read
 *
 * @class public final class UtilRes
 */
@SuppressWarnings({"deprecation","WeakerAccess","ResultOfMethodCallIgnored","unused"})
public final class UtilRes {
    // Only static helpers live here, so the constructor is private.
    private UtilRes() {
    }

    /**
     * Convert Dp To Px
     *
     * @param dp      dp(density pixel, 픽셀밀도 기반)
     * @param metrics DisplayMetrics (null -> getSystem().getDisplayMetrics()
     * @return float
     * @method public static float dpToPx
     * @static
     */
    public static float dpToPx(float dp, DisplayMetrics metrics) {
        if (metrics != null) {
            // Example: density 2.0 turns 16 dp into 32 px.
            return dp * metrics.density;
        } else {
            // Null metrics fall back to the system-wide display metrics, not the app's own
            // resources.
            return dp * Resources.getSystem().getDisplayMetrics().density;
        }
    }

    /**
     * Convert Dp To Px (int)
     *
     * @param dp      dp(density pixel, 픽셀밀도 기반)
     * @param metrics DisplayMetrics (null -> getSystem().getDisplayMetrics()
     * @return int
     * @method public static int dpToPxInt
     * @static
     */
    public static int dpToPxInt(float dp, DisplayMetrics metrics) {
        // Rounds to the nearest pixel: 1.5 dp at density 1.5 is 2.25 px, giving 2.
        return Math.round(dpToPx(dp, metrics));
    }

    /**
     * Convert Px To Dp
     *
     * @param px      px(real pixel, 실 픽셀)
     * @param metrics DisplayMetrics (null -> getSystem().getDisplayMetrics()
     * @return float
     * @method public static float pxToDp
     * @static
     */
    public static float pxToDp(float px, DisplayMetrics metrics) {
        if (metrics != null) {
            // The inverse of dpToPx: 32 px at density 2.0 is 16 dp.
            return px / metrics.density;
        } else {
            return px / Resources.getSystem().getDisplayMetrics().density;
        }
    }

    /**
     * Convert Sp To Px
     *
     * @param sp      sp(scale pixel, 스케일픽셀 기반)
     * @param metrics DisplayMetrics (null -> getSystem().getDisplayMetrics()
     * @return float
     * @method public static float spToPx
     * @static
     */
    public static float spToPx(float sp, DisplayMetrics metrics) {
        if (metrics != null) {
            // scaledDensity includes the user's font scale. Example: density 2.0 with font scale
            // 1.15 turns 14 sp into 32.2 px.
            return sp * metrics.scaledDensity;
        } else {
            return sp * Resources.getSystem().getDisplayMetrics().scaledDensity;
        }
    }

    /**
     * Convert Sp To Px (int)
     *
     * @param sp      sp(scale pixel, 스케일픽셀 기반)
     * @param metrics DisplayMetrics (null -> getSystem().getDisplayMetrics()
     * @return int
     * @method public static int spToPxInt
     * @static
     */
    public static int spToPxInt(float sp, DisplayMetrics metrics) {
        // Rounds to the nearest pixel, so 32.2 px becomes 32.
        return Math.round(spToPx(sp, metrics));
    }

    /**
     * Convert Px To Sp
     *
     * @param px      px(real pixel, 실 픽셀)
     * @param metrics DisplayMetrics (null -> getSystem().getDisplayMetrics()
     * @return float
     * @method public static float pxToSp
     * @static
     */
    public static float pxToSp(float px, DisplayMetrics metrics) {
        if (metrics != null) {
            // The inverse of spToPx, so the user's font scale is divided out as well.
            return px / metrics.scaledDensity;
        } else {
            return px / Resources.getSystem().getDisplayMetrics().scaledDensity;
        }
    }

    /**
     * 태블릿/폰 구분
     *
     * @param resources Resources (null -> getSystem())
     * @return boolean (태블릿 : true, 폰 : false)
     * @method public static boolean isTablet
     * @static
     */
    public static boolean isTablet(Resources resources) {
        if (resources == null) {
            resources = Resources.getSystem();
        }

        // A tablet is a smallest screen width of at least 600 dp. With null resources, the system
        // configuration decides.
        if (resources.getConfiguration().smallestScreenWidthDp >= 600) {
            return true;
        }

        return false;
    }

    /**
     * Get Drawable (Compatible)
     *
     * @param resources Resources
     * @param id        id
     * @param theme     Resources.Theme
     * @return Drawable
     * @method public static Drawable getDrawable
     * @static
     */
    public static Drawable getDrawable(Resources resources, int id, Resources.Theme theme) {
        try {
            // The theme overload exists from API 21; below that the theme is ignored. Null
            // resources or an unknown id end in the catch and return null.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                return resources.getDrawable(id, theme);
            } else {
                return resources.getDrawable(id);
            }
        } catch (Exception e) {
            Log.w(UtilRes.class.getSimpleName(), "Did not find drawable with id " + id + ", returning null");
        }
        return null;
    }

    /**
     * Get Drawable (Compatible)
     *
     * @param context Context
     * @param id      id
     * @return Drawable
     * @method public static Drawable getDrawable
     * @static
     */
    public static Drawable getDrawable(Context context, int id) {
        // A null context passes null resources on, and the overload turns that into a logged null
        // result.
        Resources resources = null;
        Resources.Theme theme = null;

        // check null
        if (context != null) {
            resources = context.getResources();
            theme = context.getTheme();
        }

        return getDrawable(resources, id, theme);
    }

    /**
     * Get Color (Compatible)
     *
     * @param resources Resources
     * @param id        id
     * @param theme     Resources.Theme
     * @return int
     * @method public static int getColor
     * @static
     */
    public static int getColor(Resources resources, int id, Resources.Theme theme) {
        try {
            // The theme-aware getColor exists from API 23; below that the theme is ignored.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                return resources.getColor(id, theme);
            } else {
                return resources.getColor(id);
            }
        } catch (Exception e) {
            Log.w(UtilRes.class.getSimpleName(), "Did not find color with id " + id + ", returning transparent");
        }
        // A failed lookup cannot be told apart from a real transparent color.
        return Color.TRANSPARENT;
    }

    /**
     * Get Color (Compatible)
     *
     * @param context Context
     * @param id      id
     * @return int
     * @method public static int getColor
     * @static
     */
    public static int getColor(Context context, int id) {
        Resources resources = null;
        Resources.Theme theme = null;

        if (context != null) {
            resources = context.getResources();
            theme = context.getTheme();
        }

        return getColor(resources, id, theme);
    }

    /**
     * Decode Drawable Size
     *
     * @param filePath filePath
     * @return Point
     * @method public static Point decodeDrawableSize(String filePath)
     * @static
     */
    public static Point decodeDrawableSize(String filePath) {
        // null
        if (filePath == null || filePath.isEmpty() == true) {
            return null;
        }

        /* make - options */
        final BitmapFactory.Options options = new BitmapFactory.Options();

        /* setting - just decode bounds */
        options.inJustDecodeBounds = true;

        /* decode bitmap */
        try {
            // With inJustDecodeBounds only the header is read. No pixels are allocated, the
            // returned bitmap is null, and the size comes from options. A file that cannot be
            // decoded leaves -1 sizes rather than throwing.
            BitmapFactory.decodeFile(filePath, options);
        } catch (Exception e) {
            Log.w(UtilRes.class.getSimpleName(), "Failed to decode resource size: " + e);
            return null;
        }

        /* return */
        return new Point(options.outWidth, options.outHeight);
    }

    /**
     * Decode Drawable Size
     *
     * @param resources  Resources
     * @param resourceId resource id
     * @return Point
     * @method public static Point decodeDrawableSize(Resources resources, int resourceId)
     * @static
     */
    public static Point decodeDrawableSize(Resources resources, int resourceId) {
        /* null */
        if (resources == null)
            return null;

        /* make - options */
        final BitmapFactory.Options options = new BitmapFactory.Options();

        /* setting - just decode bounds */
        options.inJustDecodeBounds = true;

        /* decode bitmap */
        try {
            // Same bounds-only decode as the file version; an undecodable resource yields -1
            // sizes.
            BitmapFactory.decodeResource(resources, resourceId, options);
        } catch (Exception e) {
            Log.w(UtilRes.class.getSimpleName(), "Failed to decode resource size: " + e);
            return null;
        }

        /* return */
        return new Point(options.outWidth, options.outHeight);
    }

    /**
     * get resource id for name ( 'Aa-Bb' => 'aa_bb' )
     *
     * @param context Context Object
     * @param name    Name String
     * @return int
     * @method public static int getResourceId
     * @static
     */
    public static int getResourceId(Context context, String name) {
        /* check context */
        if (context == null || name == null)
            return 0;

        /* purifiy name */
        name = name.toLowerCase();
        // Example: "Icon-Home2" becomes "icon_home". Digits and every character other than a-z and
        // underscore are dropped.
        name = name.replace("-", "_");
        name = name.replaceAll("[^a-z_]", "");

        // The name is looked up among the app's images (mipmap). getIdentifier returns 0 when
        // nothing matches, the same value as the null and error paths.
        try {
            /* return - resource identifier */
            return context.getResources().getIdentifier(
                name,
                "mipmap",
                context.getPackageName());
        } catch (Throwable e) {
            Log.w(UtilRes.class.getSimpleName(), "Failed to get \"" + name + "\" resource identifier: " + e);
        }
        /* return default */
        return 0;
    }

    /**
     * Load View to Bitmap
     *
     * @param view   View
     * @param width  width(value)
     * @param height height(value)
     * @return Bitmap
     * @method public static Bitmap loadBitmapFromView
     * @static
     */
    public static Bitmap loadBitmapFromView(View view, int width, int height) {
        /* null */
        if (view == null)
            return null;

        /* make - bitmap width , height */
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        /* make - canvas, view.draw(canvas) bitmap apply */
        Canvas canvas = new Canvas(bitmap);
        // The view draws with its current layout and is not measured here. Width and height must
        // be positive, or createBitmap throws.
        view.draw(canvas);

        /* return */
        return bitmap;
    }

    /**
     * Make a square divider drawable
     *
     * @param dividerWidth divider width and height
     * @param dividerColor divider color
     * @return Drawable
     */
    public static Drawable getDividerDrawable(int dividerWidth, int dividerColor) {
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.getPaint().setColor(dividerColor);
        // Equal intrinsic width and height make the divider square; with no shape set, it fills
        // its bounds with the paint color.
        drawable.setIntrinsicWidth(dividerWidth);
        drawable.setIntrinsicHeight(dividerWidth);

        return drawable;
    }

    /**
     * read resource data from the filesystem
     *
     * @param file file source
     * @return Bitmap
     * @method public static Bitmap readResource
     * @static
     */
    public static Bitmap readResource(File file) {
        /* null */
        if (file == null)
            return null;


        /* return */
        return BitmapFactory.decodeFile(file.getAbsolutePath());
    }

    /**
     * write resource data to the filesystem - non exception
     *
     * @param data Bitmap (Resource Data)
     * @param file file destination
     * @return stream success (exception case return false)
     * @method public static boolean writeResourceClean
     * @static
     */
    public static boolean writeResourceClean(Bitmap data, File file) {
        try {
            // Any exception, including the one for a null file, becomes false with a warning.
            writeResource(data, file);
            return true;
        } catch (Exception e) {
            Log.w(UtilRes.class.getSimpleName(), "Failed to write resource (" + data + "): " + e);
            return false;
        }
    }

    /**
     * write resource data to the filesystem
     *
     * @param data Bitmap
     * @param file file destination
     * @method public static void writeResource
     * @static
     */
    public static void writeResource(Bitmap data, File file) throws Exception {
        /* null */
        if (file == null)
            throw new IOException("File provided is null");


        /* set - fos (as null) */
        FileOutputStream fos = null;

        try {
            // A missing parent directory is created, or else an existing file is deleted so
            // createNewFile can succeed. The branches are exclusive because a file cannot exist in
            // a missing directory.
            File parentDir = file.getParentFile();

            /* file parent dir not exist: create new dir (parent) */
            if (parentDir != null && parentDir.exists() == false) {
                /* debug log */
                Log.d(UtilRes.class.getSimpleName(), "Creating directory (" + parentDir.getAbsolutePath() + ")");

                /* make - directories */
                if (parentDir.mkdirs() == false) {
                    throw new IOException("Failed to create parent directory");
                }
            }

            /* file exist :: delete - pre_file */
            else if (file.exists()) {
                /* debug log */
                Log.d(UtilRes.class.getSimpleName(), "Deleting existing file (" + file.getAbsolutePath() + ")");

                /* file delete failed */
                if (file.delete() == false) {
                    throw new IOException("Failed to delete previous file");
                }
            }

            /* debug log */
            Log.d(UtilRes.class.getSimpleName(), "Creating file (" + file.getAbsolutePath() + ")");

            /* file not create :: throw new (exception) IOException */
            if (file.createNewFile() == false)
                throw new IOException("Failed to create new file for resource");

            /* make - fos */
            fos = new FileOutputStream(file);

            /* debug log */
            Log.d(UtilRes.class.getSimpleName(), "Writing resource (" + file.getAbsolutePath() + ") ...");

            /* write resources :: throw new (exception) IOException */
            if (writeResource(data, fos) == false) {
                /* delete - failed file */
                if (file.delete() == false) {
                    /* debug log */
                    Log.w(UtilRes.class.getSimpleName(), "Failed to delete file after unsuccessful write (" + file.getAbsolutePath() + ")");
                }
                // The stream is non-null here, so a null bitmap or a failed compress reaches this
                // branch. The file just created is removed before the throw.
                throw new IOException("Failed to write resource (" + file.getAbsolutePath() + ")");
            }
        } finally {
            /* fos not null: close */
            if (fos != null) {
                // Closes the stream on every path, including after the throws above.
                fos.close();
            }
        }
    }

    /**
     * write resource data to the output stream
     *
     * @param data Bitmap (Resource Data)
     * @param ist  stream (IO Stream - Output Stream)
     * @return stream success
     * @method public static boolean writeResource
     * @static
     */
    public static boolean writeResource(Bitmap data, OutputStream ist) {
        /* break - data null */
        if (data == null)
            return false;

        /* break - ist null */
        if (ist == null)
            return false;

        /* alpha channel: PNG, otherwise JPEG */
        if (data.hasAlpha() == true) {
            // PNG keeps transparency and ignores the quality value; JPEG has no alpha channel. The
            // stream is neither flushed nor closed here; the caller owns it.
            return data.compress(Bitmap.CompressFormat.PNG, 100, ist);
        } else {
            return data.compress(Bitmap.CompressFormat.JPEG, 100, ist);
        }
    }


    /**
     * get ActionBar Height (px)
     *
     * @param theme Resources.Theme
     * @return int(px)
     * @see Resources.Theme
     * @method public static int getActionBarHeight
     * @static
     */
    public static int getActionBarHeight(Resources.Theme theme) {
        // validate theme
        if (theme == null) {
            return 0;
        }

        /* calc actionbar height */
        int actionBarHeight = 0;
        // Resolves actionBarSize from the theme, and a missing attribute gives the 0 default. The
        // cast truncates, so 56 dp at density 2.625 is 147.0 px and stays 147. The array is
        // recycled afterwards and must not be read again.
        TypedArray array = theme.obtainStyledAttributes(
            new int[]{
                android.R.attr.actionBarSize
            }
        );
        // get styled
        actionBarHeight = (int) array.getDimension(0, 0f);

        // clear array
        array.recycle();

        // return
        return actionBarHeight;
    }
}
