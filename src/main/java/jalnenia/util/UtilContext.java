package jalnenia.util;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;

import jalnenia.util.listener.PermissionListenerWrapper;
import jalnenia.util.permission.PermisionRequestHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Context Utility
 *  ex) permission Utility
 *
 * @class public final class UtilContext
 */
public final class UtilContext {
    /**
     * Only static helpers live here, so the constructor is private.
     */
    private UtilContext() {
    }

    /**
     * Permission List
     */
    private static List<PermisionRequestHolder> permissionQueue = new ArrayList<>();

    /**
     * in permission request process
     */
    private static boolean isProcessing = false;

    /**
     * get Base Context
     *
     * @param context Context Object
     * @return Context
     * @see Context
     * @method public static Context getBaseContext
     * @static
     */
    public static Context getBaseContext(Context context) {
        /* context wrapper: unwrap one level */
        if (context != null && context instanceof ContextWrapper) {
            // Unwraps only one level; getContextActivity repeats it. The wrapped base may itself
            // be null.
            return ((ContextWrapper) context).getBaseContext();
        }

        /* return */
        return context;
    }

    /**
     * get Base Activity
     *
     * @param ctx Context Object
     * @return Activity
     * @method public static Activity getContextActivity
     * @static
     */
    public static Activity getContextActivity(Context ctx) {
        // The loop ends when getBaseContext returns the same object (a non-wrapper) or null. A
        // null ctx returns null without looping.
        Context previous = null;

        // unwrap until an activity is found or the base context stops changing
        while (ctx != previous) {
            if (ctx instanceof Activity) {
                return (Activity) ctx;
            }
            previous = ctx;
            ctx = getBaseContext(ctx);
        }

        return null;
    }

    /**
     * Start Activity For Result
     *
     * @param ctx     Current Context
     * @param intent  Intent
     * @param reqCode reqeust Code
     * @param options ActivityOptions
     * @method public static void startActivityForResult
     * @static
     */
    public static void startActivityForResult(
            Context ctx,
            Intent intent,
            int reqCode,
            Bundle options) {
        // By default this falls back to a plain startActivity when no Activity is reachable.
        startActivityForResult(ctx, intent, reqCode, options, true);
    }

    /**
     * Start Activity For Result
     *
     * @param ctx     Current Context
     * @param intent  Intent
     * @param reqCode reqeust Code
     * @param options ActivityOptions
     * @param repair  flag repair
     * @method public static void startActivityForResult
     * @static
     */
    public static void startActivityForResult(
            Context ctx,
            Intent intent,
            int reqCode,
            Bundle options,
            boolean repair) {
        /* vaildate - activity */
        Activity activity = getContextActivity(ctx);

        /* activity found */
        if (activity != null) {
            /* start activity */
            activity.startActivityForResult(intent, reqCode, options);

            return;
        }

        /* flag repair */
        /* error ( not ctx ) */
        if (repair == true && ctx != null) {
            // The fallback has no Activity, so no result comes back and reqCode is dropped. Any
            // failure, such as a non-Activity context without FLAG_ACTIVITY_NEW_TASK, is only
            // logged.
            try {
                /* start activity */
                ctx.startActivity(intent, options);
            } catch (Exception e) {
                Log.w(UtilContext.class.getSimpleName(),
                        "Failed to start the activity ("
                                + intent + ") from "
                                + ctx + ": " + e);
            }
        }
    }


    /**
     * Permission Check Procedure
     */
    private static void checkPermissions() {
        // terminate current process when the queue is empty
        if (permissionQueue.size() <= 0 || isProcessing) return;

        // Set before the request starts, so a requestPermissions call made from inside a listener
        // callback only queues and returns. The queue therefore runs one holder at a time.
        isProcessing = true;

        // pause for 0.3 seconds and proceed with the next permission request
        final Runnable delayNextRun = new Runnable() {
            @Override
            public void run() {
                // Cleared only after the delay, so requests added in the meantime wait instead of
                // starting at once.
                isProcessing = false;
                checkPermissions();
            }
        };

        // USING get(0) - promise iterative order
        final PermisionRequestHolder holder = permissionQueue.get(0);
        // The callback can run synchronously inside this call (empty list, null context, already
        // granted, below M). So the head stays in the queue until its callback removes it.
        requestPermissionsAndReturn(
                holder.context,
                holder.deniedSettingsMessage,
                new PermissionListener() {
                    @Override
                    public void onPermissionGranted() {
                        // The caller's listener runs before the head is removed, so any request it
                        // queues lands behind the ones still waiting.
                        permissionQueue.get(0).listener.onPermissionGranted();
                        permissionQueue.remove(0);
                        // new Handler() binds to the calling thread's Looper, so this callback
                        // must run on a Looper thread. The 300 ms gap separates one request from
                        // the next.
                        new Handler().postDelayed(delayNextRun, 300);
                    }

                    @Override
                    public void onPermissionDenied(ArrayList<String> deniedPermissions) {
                        permissionQueue.get(0).listener.onPermissionDenied(deniedPermissions);
                        permissionQueue.remove(0);
                        new Handler().postDelayed(delayNextRun, 300);
                    }
                },
                holder.permissions);
    }

    /**
     * Request Permission [Queue Wrapper]
     *
     * @param context               Current Context
     * @param deniedSettingsMessage denied Settings Message
     * @param listener              Permission Listener
     * @param permissions           Permissions
     */
    public static void requestPermissions(
            Context context,
            String deniedSettingsMessage,
            PermissionListener listener,
            String... permissions) {
        // Appending and then draining keeps requests in call order, with at most one in progress.
        permissionQueue.add(new PermisionRequestHolder(context, deniedSettingsMessage, listener, permissions));
        checkPermissions();
    }

    /**
     * Request Permission [Return Builder]
     *
     * @param context               Current Context
     * @param deniedSettingsMessage denied Settings Message
     * @param listener              Permission Listener
     * @param permissions           Permissions
     * @return TedPermission.Builer
     * @method private static TedPermission.Builder requestPermissionsAndReturn
     * @static
     */
    private static TedPermission.Builder requestPermissionsAndReturn(
            Context context,
            String deniedSettingsMessage,
            PermissionListener listener,
            String... permissions
    ) {
        // flag - permission check result
        boolean has = true;
        /* no permissions requested */
        if (permissions == null || permissions.length == 0) {
            // if all permissions allowed callback
            if (listener != null) {
                // A null or empty list counts as granted, reported synchronously with no dialog.
                listener.onPermissionGranted();
            }
            // return
            return null;
        } else if (context == null) {
            // condition progress when the context is null
            // callback with all permissions denied
            if (listener != null) {
                // Without a context nothing can be checked, so every requested permission is
                // reported denied.
                listener.onPermissionDenied(new ArrayList<>(Arrays.asList(permissions)));
            }

            return null;
        }

        /* under M_VERSION(23) */
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

            /* check granted permissions */
            PackageManager packageManager = context.getPackageManager();
            // Below M, permissions are fixed at install, so only the package state is checked and
            // no dialog is shown.
            ArrayList<String> deniedPermissions = new ArrayList<>();

            for (String permission : permissions) {
                /* check permission */
                if (packageManager.checkPermission(permission, context.getPackageName()) != PackageManager.PERMISSION_GRANTED) {
                    /* append permission list */
                    deniedPermissions.add(permission);
                }
            }

            /* if permission listener */
            if (listener != null) {
                /* check denied permission count */
                if (deniedPermissions.isEmpty()) {
                    /* callback always allowed */
                    listener.onPermissionGranted();
                } else {
                    /* callback always denied */
                    listener.onPermissionDenied(deniedPermissions);
                }
            }

            // return
            return null;
        }

        // find permissions
        for (String perm : permissions) {
            // Stops at the first missing permission. The list is non-empty here, so has is always
            // assigned.
            has = (context.checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED);

            // break loop
            if (has == false) break;
        }

        // if all permissions allowed callback
        if (has == true) {
            if (listener != null) {
                // Everything is already granted: the callback runs synchronously and no builder or
                // dialog is created.
                listener.onPermissionGranted();
            }

            // return
            return null;
        }

        // permission ted builder
        TedPermission.Builder pb = TedPermission.with(context)
            .setPermissionListener(new PermissionListenerWrapper(listener))
            .setPermissions(permissions);

        // handle denied permissions
        // if have denied message
        if (deniedSettingsMessage != null) {
            // append denied message
            pb.setDeniedMessage(deniedSettingsMessage).setGotoSettingButton(true);
        }

        // check permission
        pb.check();

        /* return permission request builder */
        return pb;
    }

}
