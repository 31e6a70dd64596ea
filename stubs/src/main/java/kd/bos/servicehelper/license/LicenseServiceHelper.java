// Stand-in for the Kingdee Cosmic platform (kd.bos): the licence server. Nothing is licensed here, so every answer is a refusal:
// no group is licensed, no product (empty info, unknown version), no subscription period, no quantity, no formal licence.
package kd.bos.servicehelper.license;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.license.api.LicenseCheckResult;

public final class LicenseServiceHelper {
    private LicenseServiceHelper() {
    }

    public static LicenseCheckResult checkPerformGroup(String groupNumber) {
        return new LicenseCheckResult(Boolean.FALSE, "未获得许可：" + groupNumber);
    }

    public static String getProductVersion() {
        return "";
    }

    public static Map<String, String> getProductInfo() {
        return new HashMap<>();
    }

    public static String getPubTenantType() {
        return "";
    }

    public static Map<String, Date> getGroupTimeRange(long groupId) {
        return new HashMap<>();
    }

    public static int getTotalNumber(long groupId) {
        return 0;
    }

    public static boolean isTemporaryLicense() {
        return true;
    }
}
