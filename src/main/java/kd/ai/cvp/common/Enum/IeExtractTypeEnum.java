/*
 * Maps the numeric extraction-mode codes 0 to 3 onto enum constants and offers a reverse lookup
 * that turns a stored integer back into its constant.
 */
package kd.ai.cvp.common.Enum;

public enum IeExtractTypeEnum {
    COMMON_EXTRACT(0),
    LLM_EXTRACT(1),
    COMMON_AND_LLM_EXTRACT(2),
    COMMON_TABLE_EXTRACT(3);

    private int extractType;

    IeExtractTypeEnum(int extractType) {
        this.extractType = extractType;
    }

    public int getExtractType() {
        return extractType;
    }

    /**
     * Scans every constant in declaration order; an unknown code such as 7 returns null, so
     * callers must check the result before using it.
     */
    public static IeExtractTypeEnum getTypeEnum(int type) {
        for (IeExtractTypeEnum value : IeExtractTypeEnum.values()) {
            if (value.getExtractType() == type) {
                return value;
            }
        }
        return null;
    }
}
