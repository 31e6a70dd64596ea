// Stand-in for the Kingdee Cosmic platform (kd.bos): organisations (need the host).
package kd.bos.servicehelper.org;

public final class OrgUnitServiceHelper {
    private OrgUnitServiceHelper() {
    }

    public static long getRootOrgId() {
        throw new UnsupportedOperationException("OrgUnitServiceHelper.getRootOrgId");
    }
}
