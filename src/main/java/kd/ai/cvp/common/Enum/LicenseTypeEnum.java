/*
 * Names the trial and formal license types. getType gives the string code, "temp" or "formal".
 */
package kd.ai.cvp.common.Enum;

/**
 * 产品许可类型（试用、正式），传给算法调度的用量服务
 * 编码在调用方不可见，取 temp/formal
 */
public enum LicenseTypeEnum {
    TEMP_LICENSE("temp"),
    FORMAL_LICENSE("formal");

    private final String type;

    LicenseTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
