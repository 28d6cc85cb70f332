package cz.jalnenia.callinfo;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Service that shows views over other apps through the WindowManager (needs the overlay right)
 * and keeps their positions in preferences by key. The views are removed when it stops.
 */
public abstract class WindowService extends Service {

    private static final String PREFERENCES = WindowService.class.getName() + ".PREFERENCES";

    private final List<View> mViewArray = new ArrayList<>();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        for (View view : mViewArray) {
            try {
                windowManager.removeView(view);
            } catch (Exception e) {
                Log.w(getClass().getSimpleName(), "Failed to remove window view: " + e);
            }
        }
        mViewArray.clear();

        super.onDestroy();
    }

    /**
     * The views shown by this service, in the order they were added.
     */
    public List<View> getViewArray() {
        return mViewArray;
    }

    public void addView(View view, WindowManager.LayoutParams params) {
        ((WindowManager) getSystemService(WINDOW_SERVICE)).addView(view, params);
        mViewArray.add(view);
    }

    /**
     * Returns the given parameters when they are window parameters already, else new overlay
     * parameters that wrap their content (or take the given width and height) and take no focus.
     */
    public static WindowManager.LayoutParams getWindowParams(ViewGroup.LayoutParams params) {
        if (params instanceof WindowManager.LayoutParams) {
            return (WindowManager.LayoutParams) params;
        }

        WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                PixelFormat.TRANSLUCENT);
        if (params != null) {
            windowParams.width = params.width;
            windowParams.height = params.height;
        }
        return windowParams;
    }

    /**
     * Puts the position saved under the key into the given parameters; without one they keep
     * theirs.
     */
    public WindowManager.LayoutParams loadParams(String key, WindowManager.LayoutParams params) {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        params.x = preferences.getInt(key + ".x", params.x);
        params.y = preferences.getInt(key + ".y", params.y);
        return params;
    }

    public void saveParams(String key, WindowManager.LayoutParams params) {
        getSharedPreferences(PREFERENCES, MODE_PRIVATE).edit()
                .putInt(key + ".x", params.x)
                .putInt(key + ".y", params.y)
                .apply();
    }
}
