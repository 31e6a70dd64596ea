/*
 * Carries the tenant, product-license and call-count details of one licensed service call, and
 * rejects bad input when the object is built. The constructor first checks callNum against a
 * positive-integer pattern. It then passes each of the eight strings through checkStringValue, so
 * the first failing argument throws a KDBizException with the same generic message. The setters
 * write fields directly and skip those checks.
 */
package kd.ai.cvp.entity.license;

import java.util.regex.Pattern;

import kd.bos.exception.KDBizException;

import org.apache.commons.lang3.StringUtils;

public class LicenseApiInfoVO {



    private String tenantId;  //必填非空
    private String tenantCode;//必填非空
    private String tenantName;//必填非空
    private String licenseProductId; //产品id
    private String licenseProductNo; //产品编码
    private String licenseProdInstCode;//试用许可编码
    private String licenseType;//产品许可类型（正式、试用等）(必填非空)
    private String sourceType;//调用服务来源(如合同、单据等)(必填非空)
    /**
     * Number of calls, always at least 1 when set through the constructor.
     */
    private int callNum;

    /**
     * Every string argument must be non-blank, including the product id, product number and trial
     * code. callNum must be at least 1 because the pattern needs a leading digit 1-9: 5 becomes
     * "5" and passes, while 0 becomes "0" and -3 becomes "-3", and both throw.
     */
    public LicenseApiInfoVO(String tenantId,String tenantCode,String tenantName,String licenseProductId,String licenseProductNo,String licenseProdInstCode,String licenseType,String sourceType, int callNum) {
        this.checkPatternValue("^[1-9]{1}[0-9]{0,10}$", String.valueOf(callNum));
        this.tenantId=this.checkStringValue(tenantId);
        this.tenantCode=this.checkStringValue(tenantCode);
        this.tenantName=this.checkStringValue(tenantName);
        this.licenseProductId=this.checkStringValue(licenseProductId);
        this.licenseProductNo=this.checkStringValue(licenseProductNo);
        this.licenseProdInstCode=this.checkStringValue(licenseProdInstCode);
        this.licenseType=this.checkStringValue(licenseType);
        this.sourceType=this.checkStringValue(sourceType);
        this.callNum = callNum;
    }

    /**
     * Returns the value unchanged when it has at least one non-whitespace character; null, "" and
     * spaces-only all throw.
     */
    private String  checkStringValue(String value){
        if(StringUtils.isBlank(value)){
            throw new KDBizException("参数错误");
        }
        return value;
    }

    /**
     * Pattern.matches needs the whole string to match the pattern, not just a part of it.
     */
    private void checkPatternValue(String patern,String value){
        if(!Pattern.matches(patern,value)){
            throw new KDBizException("参数错误");
        }
    }

    public String getTenantCode() {
        return tenantCode;
    }

    public void setTenantCode(String tenantCode) {
        this.tenantCode = tenantCode;
    }

    public String getTenantName() {
        return tenantName;
    }

    public void setTenantName(String tenantName) {
        this.tenantName = tenantName;
    }

    public String getLicenseProductId() {
        return licenseProductId;
    }

    public void setLicenseProductId(String licenseProductId) {
        this.licenseProductId = licenseProductId;
    }

    public String getSourceType() {
        return sourceType;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getLicenseProductNo() {
        return licenseProductNo;
    }

    public void setLicenseProductNo(String licenseProductNo) {
        this.licenseProductNo = licenseProductNo;
    }

    public String getLicenseProdInstCode() {
        return licenseProdInstCode;
    }

    public void setLicenseProdInstCode(String licenseProdInstCode) {
        this.licenseProdInstCode = licenseProdInstCode;
    }

    public String getLicenseType() {
        return licenseType;
    }

    public void setLicenseType(String licenseType) {
        this.licenseType = licenseType;
    }

    public int getCallNum() {
        return callNum;
    }

    public void setCallNum(int callNum) {
        this.callNum = callNum;
    }
}
