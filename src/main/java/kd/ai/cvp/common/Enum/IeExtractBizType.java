/*
 * Lists the extraction business types with their one-letter codes and normalises a caller-supplied
 * code into one of them.
 */
package kd.ai.cvp.common.Enum;

import org.apache.commons.lang3.StringUtils;

public enum IeExtractBizType {


    /**
     *  大模型精取
     */
    BIZ_TYPE_CONTRACT("A"),

    /**
     * 通用表格
     */
    BIZ_TYPE_COMMON_TABLE("B");

    private String extractBizType;

    IeExtractBizType(String extractBizType) {
        this.extractBizType = extractBizType;
    }

    public String getExtractBizType() {
        return extractBizType;
    }

    public void setExtractBizType(String extractBizType) {
        this.extractBizType = extractBizType;
    }

    /**
     * 空值默认返回合同类型，否则返回匹配的类型，无匹配返回null
     */
    public static String getBizType(String type) {
        if (StringUtils.isEmpty(type)||StringUtils.isEmpty(type.trim())) {
            return BIZ_TYPE_CONTRACT.getExtractBizType();
        }
        IeExtractBizType[] values = IeExtractBizType.values();
        for (IeExtractBizType value : values) {
            // The input is trimmed and compared case-insensitively, but the stored code is what
            // gets returned, so " b " yields "B".
            if (value.getExtractBizType().equalsIgnoreCase(type.trim())) {
                return value.getExtractBizType();
            }
        }
        return null;
    }
}
