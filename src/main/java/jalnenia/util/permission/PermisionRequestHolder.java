/*
 * Bundles the context, the message shown when permissions are denied, the result listener and the
 * requested permissions of one permission request in public mutable fields.
 */
package jalnenia.util.permission;

import android.content.Context;

import com.gun0912.tedpermission.PermissionListener;

public class PermisionRequestHolder {
    public Context context;
    public String deniedSettingsMessage;
    public PermissionListener listener;
    public String[] permissions;

    public PermisionRequestHolder(Context context, String deniedSettingsMessage, PermissionListener listener, String... permissions) {
        this.context = context;
        this.deniedSettingsMessage = deniedSettingsMessage;
        this.listener = listener;
        // The varargs array is stored as passed, so an array supplied by the caller is shared with
        // this holder.
        this.permissions = permissions;
    }
}
