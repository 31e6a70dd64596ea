/*
 * Lists the table output formats and turns free user input into a comma-joined list of the formats
 * it names, defaulting to json only when the input is null or empty.
 */
package kd.ai.cvp.common.Enum;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 表格输出类型枚举
 */
public enum TableOutputTypeEnum {
    JSON("json"),MARKDOWN("markdown");
    private static Log logger = LogFactory.getLog(TableOutputTypeEnum.class);
    private String type;

    TableOutputTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * 根据用户输入进行筛选
     * @param customType 用户输入
     * @return  有用的数据
     */
    public static String getOutputType(String customType) {
        if (StringUtils.isEmpty(customType)) {
            return "json";
        }
        /*  转英文逗号  */
        if (customType.contains("，")) {
            customType = customType.replace("，", ",");
        }
        // Each token is trimmed and matched case-insensitively; matches are appended in input
        // order with duplicates kept, and unknown tokens are dropped. For example, "Markdown，json,
        // xml" becomes "Markdown,json, xml", builds "markdown,json," and returns "markdown,json".
        String[] split = customType.split(",");
        StringBuilder sb = new StringBuilder();
        for (String cusType : split) {
            if (StringUtils.isNotEmpty(cusType)) {
                try {
                    TableOutputTypeEnum[] tableOutputTypeEnums = values();
                    for (TableOutputTypeEnum tb : tableOutputTypeEnums) {
                        if (tb.getType().equalsIgnoreCase(cusType.trim())) {
                            sb.append(tb.getType()).append(",");
                        }
                    }
                } catch (IllegalArgumentException e) {
                    logger.error("用户输入不存在的类型,{}", cusType);
                }
            }
        }
        /* 去掉最后一个逗号 */
        if (StringUtils.isNotEmpty(sb.toString())) {
            return sb.substring(0, sb.lastIndexOf(","));
        }
        // Input that names no known format returns an empty string, not the json default.
        return "";
    }
}
