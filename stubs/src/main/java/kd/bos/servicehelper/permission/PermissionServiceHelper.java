// Stand-in for the Kingdee Cosmic platform (kd.bos): permissions. No role is assigned to any user on this host, so every
// permission check is refused.
package kd.bos.servicehelper.permission;

public final class PermissionServiceHelper {
    private PermissionServiceHelper() {
    }

    public static boolean checkPermission(long userId, String appId, String entityNumber, String permItemId) {
        return false;
    }
}
