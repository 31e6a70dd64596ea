/*
 * Maps the two field keys of the other identity card side to display names, working the same way
 * as IDCBEnum.
 */
package kd.ai.cvp.common.Enum.perset;

/**
 * 身份证正面（OPM-IDCardFront，国徽面）识别字段，算法 cardSide=BACK（见 PresetTemplateUtils）；
 * 算法字段key在代码中不可见，取常用英文名
 */
public enum IDCFEnum implements PersetEnum {
    AUTHORITY("authority", "签发机关"),
    VALIDDATE("validDate", "有效期限");

    private String key;
    private String value;

    IDCFEnum(String key, String value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public String getKey() {
        return this.key;
    }

    /**
     * The receiver is ignored, so AUTHORITY.getValue("validDate") returns the VALIDDATE name. A
     * null or unknown key returns null.
     */
    @Override
    public String getValue(String key) {
        for (IDCFEnum e : IDCFEnum.values()) {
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
