package com.lormelin;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.lormelin.image.FileChachedImage;

import jalnenia.util.activity.BaseActivity;

import java.io.File;

public class BaseBarActivity extends BaseActivity {
    protected static final String BAR_IMAGE_DIR_PATH = "bar_background" + File.separatorChar;

    Bitmap mBarBackground = null;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // The subclass has set its content in onCreate, so the bar exists now.
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            setupActionBar(actionBar);
        }
    }

    @Override
    protected void onDestroy() {
        updateBarBackground(null);  // recycle
        super.onDestroy();
    }

    protected void setupActionBar(@NonNull final ActionBar actionBar) {
        actionBar.setElevation(0);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        createMenu(menu);

        Log.d(getClass().getSimpleName(), "Bar height: "+((getSupportActionBar() != null) ? getSupportActionBar().getHeight() : 0));

        updateBarBackground(getBackgroundForActionBar(getSupportActionBar()));

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        updateBarBackground(getBackgroundForActionBar(getSupportActionBar()));
    }

    protected Bitmap getBackgroundForActionBar(final ActionBar actionBar) {
        // One cached file per orientation, because the bar's height differs between them. In
        // portrait (orientation 1) this is "bar_background/bgr_1.img".
        final String cacheDir = BAR_IMAGE_DIR_PATH + "bgr_"+getResources().getConfiguration().orientation + ".img";
        final FileChachedImage image = new FileChachedImage(cacheDir, new ActionBarBackgroundFactory());
        return image.getImage(BaseBarActivity.this);
    }

    /**
     * Takes ownership of the given bitmap and recycles the one held before, but only after the bar
     * has switched to the new drawable. Passing null clears the background and releases the held
     * bitmap.
     */
    protected void updateBarBackground(final Bitmap barBackground) {
        final ActionBar actionBar = getSupportActionBar();
        // Without an action bar only the held bitmap is released; the given one is not stored.
        if (actionBar == null) {
            if (mBarBackground != null) {
                mBarBackground.recycle();
            }
            mBarBackground = null;
            return;
        }

        actionBar.setBackgroundDrawable(
                (barBackground == null) ? null : new BitmapDrawable(getResources(), barBackground)
        );

        if (mBarBackground != null) {
            mBarBackground.recycle();
        }
        mBarBackground = barBackground;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                return onHomeButtonClick();

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    protected boolean onHomeButtonClick() {
        onBackPressed();
        return true;
    }

    protected void createMenu(final Menu menu) {}

    protected class ActionBarBackgroundFactory extends FileChachedImage.ResourceImageFactory {
        private ActionBar mActionBar = BaseBarActivity.this.getSupportActionBar();

        public ActionBarBackgroundFactory() {
            super(R.mipmap.image_bar_background);
        }

        public ActionBarBackgroundFactory(final ActionBar actionBar, final int bgrResId) {
            super(bgrResId);
            mActionBar = actionBar;
        }

        @Override
        public Bitmap getBitmap(final Context context) {
            // Before layout the bar height is 0, so no background can be sized yet and the bar
            // keeps none.
            if (mActionBar == null || mActionBar.getHeight() == 0) {
                return null;
            }

            final Bitmap actionBarBgr = Bitmap.createBitmap(BaseBarActivity.this.getResources().getDisplayMetrics().widthPixels, mActionBar.getHeight(), Bitmap.Config.ARGB_4444);
            final Canvas c = new Canvas(actionBarBgr);
            c.drawColor(Color.BLACK);

            final Bitmap bgrImage = super.getBitmap(context);
            final Rect src = new Rect(0, 0, bgrImage.getWidth(), bgrImage.getHeight());

            final Rect trg = new Rect(0, 0, actionBarBgr.getWidth(), actionBarBgr.getHeight());
            // Crops the source vertically around its middle. For a 200 px image and a 56 px bar,
            // 72 rows are cut from top and bottom; a shorter image gives a negative inset that
            // enlarges the source rectangle.
            src.inset(0, (src.height() - trg.height()) / 2);

            // center the image horizontally, cropping it when wider than the bar
            final int diff = trg.width() - src.width();
            // For a 1080 px bar and a 720 px image the target shrinks by 180 px per side; for a
            // 1440 px image the source is cut by 180 px per side.
            if (diff >= 0) {
                trg.inset(diff / 2, 0);
            } else {
                src.inset(-diff / 2, 0);
            }

            c.drawBitmap(bgrImage, src, trg, new Paint(Paint.ANTI_ALIAS_FLAG));
            // The source image is recycled here; only the composed bitmap leaves this method.
            bgrImage.recycle();

            return actionBarBgr;
        }
    }
}
