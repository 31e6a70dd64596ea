/*
 * Enumerates the source kinds, each carrying a numeric string code from "1" to "6", and can return
 * every code in one list.
 */
package kd.ai.cvp.common.Enum;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public enum SourceTypeEnum {


    /**
     * 自行设计模板
     */
    SELFDESIGNTEMPLATE("1"),
    /**
     * 预置模板
     */
    PRESETTEMPLATE("2"),
    /**
     *文件比对
     */
    FILEDIFFERENCE("3"),
    /**
     * 信息提取
     */
    INFOEXTRACT("4"),
    /**
     * 提取要素网址
     */
    EXTRACT_VARIABLES_SITE("5"),
    /**
     * 复杂文档精取
     */
    COMPLEX_DOC_EXTRACT("6");

    private String sourceType;

    SourceTypeEnum(String sourceType) {
        this.sourceType = sourceType;
    }

    public String getSourceType() {
        return sourceType;
    }

    /**
     * Builds a new list in declaration order, "1" through "6", so adding a constant extends the
     * result without any other change here.
     */
    public static List<String> getAllValues() {
        return Arrays.stream(SourceTypeEnum.values()).map(SourceTypeEnum::getSourceType).collect(Collectors.toList());
    }
}
