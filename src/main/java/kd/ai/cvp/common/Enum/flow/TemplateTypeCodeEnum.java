/*
 * Ties a template type code to two form identifiers, a main form and a related form, and resolves
 * a constant from a code string.
 */
package kd.ai.cvp.common.Enum.flow;

/**
 * 模版类型编码
 */
public enum TemplateTypeCodeEnum {
    /**
     * The code is a comma-joined list, so both "preset" and "custom" resolve to this constant
     * through the substring match in getEnumByCode.
     */
    OCR_TEMPLATE("preset,custom","cvp_template","cvp_plan"),
    IE_PLAN("ie","cvp_ie_mouldplan","cvp_ie_relateconfig");
    private String code;
    private String formid;
    private String relateFormid;

    public String getRelateFormid() {
        return relateFormid;
    }

    TemplateTypeCodeEnum(String code, String formid, String relateFormid) {
        this.code = code;
        this.formid = formid;
        this.relateFormid = relateFormid;
    }

    public String getCode() {
        return code;
    }

    public String getFormid() {
        return formid;
    }

    /**
     * Matches with contains, not equals, and returns the first hit: "ie" finds IE_PLAN, while a
     * fragment such as "pre" or "," finds OCR_TEMPLATE because it is checked first; a null code
     * makes contains throw NullPointerException, and no match returns null.
     */
    public static TemplateTypeCodeEnum getEnumByCode(String code) {
        for (TemplateTypeCodeEnum templateTypeCodeEnum : TemplateTypeCodeEnum.values()) {
            if (templateTypeCodeEnum.getCode().contains(code)) {
                return templateTypeCodeEnum;
            }
        }
        return null;
    }
}
