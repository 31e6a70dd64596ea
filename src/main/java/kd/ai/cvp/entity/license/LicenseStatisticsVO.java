/*
 * Parameters for a license usage query: the tenant id and code, the product and instance codes,
 * the license type, and a time window.
 */
package kd.ai.cvp.entity.license;

import java.io.Serializable;

/**
 * 许可用量查询参数
 */
public class LicenseStatisticsVO implements Serializable {

    private String tenantId;
    private String tenantCode;
    private String licenseProductNo;     //产品编码
    private String licenseProdInstCode;  //许可实例编码
    /**
     * Takes LicenseTypeEnum.getType(), which is "temp" or "formal".
     */
    private String licenseType;          //许可类型 LicenseTypeEnum
    /**
     * beginTime and endTime are boxed Longs, so either can be left null. Both are epoch
     * milliseconds, so a one-day window has endTime - beginTime = 86,400,000.
     */
    private Long beginTime;              //统计开始时间（毫秒）
    private Long endTime;                //统计结束时间（毫秒）

    public String getTenantId() { return tenantId; }

    public void setTenantId(String tenantId) { this.tenantId = tenantId; }

    public String getTenantCode() { return tenantCode; }

    public void setTenantCode(String tenantCode) { this.tenantCode = tenantCode; }

    public String getLicenseProductNo() { return licenseProductNo; }

    public void setLicenseProductNo(String licenseProductNo) { this.licenseProductNo = licenseProductNo; }

    public String getLicenseProdInstCode() { return licenseProdInstCode; }

    public void setLicenseProdInstCode(String licenseProdInstCode) { this.licenseProdInstCode = licenseProdInstCode; }

    public String getLicenseType() { return licenseType; }

    public void setLicenseType(String licenseType) { this.licenseType = licenseType; }

    public Long getBeginTime() { return beginTime; }

    public void setBeginTime(Long beginTime) { this.beginTime = beginTime; }

    public Long getEndTime() { return endTime; }

    public void setEndTime(Long endTime) { this.endTime = endTime; }
}
