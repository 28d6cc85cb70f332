/*
 * Forwards permission results to a replaceable PermissionListener and, by default, drops it after
 * its first callback so one result reaches it once. Results arriving while no listener is set are
 * ignored.
 */
package jalnenia.util.listener;

import com.gun0912.tedpermission.PermissionListener;

import java.util.ArrayList;

public class PermissionListenerWrapper implements PermissionListener {
    private PermissionListener mListener = null;
    private boolean mClearAfterUse = true;

    public PermissionListenerWrapper(PermissionListener listener) {
        set(listener);
    }
    public PermissionListenerWrapper(PermissionListener listener, boolean clearAfterUse) {
        set(listener, clearAfterUse);
    }

    /**
     * The one-argument forms always clear the listener after use.
     */
    public void set(PermissionListener listener) {
        set(listener, true);
    }
    public void set(PermissionListener listener, boolean clearAfterUse) {
        mListener = listener;
        mClearAfterUse = clearAfterUse;
    }
    public void clear() {
        mListener = null;
    }

    @Override
    public void onPermissionGranted() {
        if(mListener == null) {
            return;
        }

        mListener.onPermissionGranted();
        // With clearAfterUse false the same listener keeps getting results until clear() or set()
        // replaces it.
        if(mClearAfterUse) {
            mListener = null;
        }
    }

    @Override
    public void onPermissionDenied(ArrayList<String> deniedPermissions) {
        if(mListener == null) {
            return;
        }

        mListener.onPermissionDenied(deniedPermissions);
        if(mClearAfterUse) {
            mListener = null;
        }
    }
}
