// Stand-in for the Kingdee Cosmic platform (kd.bos): permissions (need the host).
package kd.bos.servicehelper.permission;

public final class PermissionServiceHelper {
    private PermissionServiceHelper() {
    }

    public static boolean checkPermission(long userId, String appId, String entityNumber, String permItemId) {
        throw new UnsupportedOperationException("PermissionServiceHelper.checkPermission");
    }
}
