/*
 * Implements PersetEnum with no constants. All three methods return null, so any key or name
 * lookup made through this type yields null.
 */
package kd.ai.cvp.common.Enum.perset;

/**
 * 通用表格智能识别（OPM-GeneralTablePreset）：结果为表格列表，不按字段转换；
 * PresetTemplateUtils 按类名选择通用表格的结果处理
 */
public enum GeneralTablePresetEnum implements PersetEnum {
    ;

    @Override
    public String getKey() {
        return null;
    }

    @Override
    public String getValue(String key) {
        return null;
    }

    @Override
    public String getValue() {
        return null;
    }
}
