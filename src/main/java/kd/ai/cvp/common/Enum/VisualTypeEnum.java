/*
 * Tells the two visual service kinds apart by constant name alone, with no stored code.
 */
package kd.ai.cvp.common.Enum;

/**
 * 视觉服务类型：差异分析、信息提取
 */
public enum VisualTypeEnum {
    DIFF_COMPARISON,
    INFO_EXTRACT
}
