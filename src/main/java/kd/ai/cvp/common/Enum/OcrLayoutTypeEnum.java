/*
 * Names the layout block types. TABLE and FIGURE carry fixed lower-case codes, while HEADER,
 * FOOTER and CONTENT take their codes from OcrConstant keys, so changing those keys changes the
 * codes here too.
 */
package kd.ai.cvp.common.Enum;

import kd.ai.cvp.common.OcrConstant;

/**
 * 文档版面类型（算法返回的 layoutType）
 * 页眉/页脚/目录沿用 OcrConstant 与 TdaPlanIgnore 的取值，表格、图片取小写英文名
 */
public enum OcrLayoutTypeEnum {
    TABLE("table"),
    FIGURE("figure"),
    HEADER(OcrConstant.KEY_HEADER),
    FOOTER(OcrConstant.KEY_FOOTER),
    CONTENT(OcrConstant.KEY_CONTENTS);

    private final String type;

    OcrLayoutTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
