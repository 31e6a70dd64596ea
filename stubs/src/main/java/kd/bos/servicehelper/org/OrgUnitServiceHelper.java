// Stand-in for the Kingdee Cosmic platform (kd.bos): organisations; the root organisation is set by cvp.host.rootorg.
package kd.bos.servicehelper.org;

import kd.bos.host.HostSettings;

public final class OrgUnitServiceHelper {
    private OrgUnitServiceHelper() {
    }

    public static long getRootOrgId() {
        return HostSettings.rootOrgId();
    }
}
