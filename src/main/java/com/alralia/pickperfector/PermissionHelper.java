/*
 * Static pass-throughs to the activity's own runtime-permission check and request; the check
 * returns PERMISSION_GRANTED or PERMISSION_DENIED.
 */
package com.alralia.pickperfector;

public final class PermissionHelper {
    public static int checkPermission(MainActivity context, String permission){
        return context.checkSelfPermission(permission);
    }

    public static void requestPermission(MainActivity context, String[] permissions, int request){
        context.requestPermissions(permissions, request);
    }

}
