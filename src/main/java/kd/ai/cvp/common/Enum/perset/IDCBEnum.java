/*
 * Maps the field keys of one identity card side to Chinese display names. getValue(String)
 * searches every constant by key, while getValue() returns this constant's own name.
 */
package kd.ai.cvp.common.Enum.perset;

/**
 * 身份证背面（OPM-IdCardBack，人像面）识别字段，算法 cardSide=FRONT（见 PresetTemplateUtils）；
 * 算法字段key在代码中不可见，取常用英文名
 */
public enum IDCBEnum implements PersetEnum {
    NAME("name", "姓名"),
    SEX("sex", "性别"),
    NATION("nation", "民族"),
    BIRTH("birth", "出生"),
    ADDRESS("address", "住址"),
    IDNUMBER("idNumber", "公民身份号码");

    private String key;
    private String value;

    IDCBEnum(String key, String value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public String getKey() {
        return this.key;
    }

    /**
     * The search ignores the receiver, so NAME.getValue("sex") returns the SEX name. An unknown
     * key returns null, and so does a null key, because every stored key is a non-null literal.
     */
    @Override
    public String getValue(String key) {
        for (IDCBEnum e : IDCBEnum.values()) {
            if (e.getKey().equals(key)) {
                return e.value;
            }
        }
        return null;
    }

    @Override
    public String getValue() {
        return value;
    }
}
