/*
 * Gives the per-page license usage multiplier for a service, looked up by constant name. Both
 * constants carry 1.
 */
package kd.ai.cvp.common.Enum;

/**
 * 服务的许可消耗倍率（每页消耗次数）
 * 服务名与倍率在调用方不可见：名称取枚举名，倍率取 1（与 LicenseUtils 的默认值一致）
 */
public enum LicenseCountServiceNameEnum {
    TDA_SERVICE_FOR_PDF(1),
    TIE_SERVICE_FOR_PDF(1);

    private final int countTimes;

    LicenseCountServiceNameEnum(int countTimes) {
        this.countTimes = countTimes;
    }

    public String getName() {
        return name();
    }

    public int getCountTimes() {
        return countTimes;
    }

    /**
     * Matches serviceName exactly against name(). A null or unknown name falls back to 1, so
     * "TDA_SERVICE_FOR_PDF" and "other" both count as 1 per page.
     */
    public static int getLicenseCountTimesByName(String serviceName) {
        for (LicenseCountServiceNameEnum e : values()) {
            if (e.name().equals(serviceName)) {
                return e.countTimes;
            }
        }
        return 1;
    }
}
