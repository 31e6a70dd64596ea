/*
 * Maps the one-letter file type codes used in difference analysis to constants. getTypeEnum
 * matches case-sensitively, so "B" or null returns null, and exist turns that lookup into a
 * boolean.
 */
package kd.ai.cvp.common.Enum;

/**
 * 差异分析文件类型：b 原文档，c 比对文档
 */
public enum FileValidTypeEnum {
    BASE("b"),
    COMPARISON("c");

    private final String type;

    FileValidTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public static boolean exist(String type) {
        return getTypeEnum(type) != null;
    }

    public static FileValidTypeEnum getTypeEnum(String type) {
        for (FileValidTypeEnum e : values()) {
            if (e.type.equals(type)) {
                return e;
            }
        }
        return null;
    }
}
