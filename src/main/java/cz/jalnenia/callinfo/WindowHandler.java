package cz.jalnenia.callinfo;

import android.content.Context;
import android.os.Bundle;

import com.gun0912.tedpermission.PermissionListener;

/**
 * Builds and tears down the views that a {@link WindowService} shows over other apps.
 */
public interface WindowHandler
{
    void onCreateView( WindowService service, Bundle data );

    void onDestroyView( WindowService service );

    /**
     * Asks for the permissions a call event needs; the listener gets the result.
     */
    void requestAppPermision( Context context, PermissionListener listener, String... permissions );
}
