/*
 * Looks up a message for a numeric algorithm error code by scanning the constants. No constants
 * are declared, so values() is empty and getMessage returns null for every code, leaving the
 * caller to supply its own text.
 */
package kd.ai.cvp.common.Enum.code;

/**
 * 算法错误码 -> 提示信息
 * 代码中看不到任何错误码，故不预置；查不到时调用方改用算法返回的 description
 */
public enum AlgoInfoConvertRecognizeEnum {
    ;

    private final int code;
    private final String message;

    AlgoInfoConvertRecognizeEnum(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public static String getMessage(int errorCode) {
        for (AlgoInfoConvertRecognizeEnum e : values()) {
            if (e.code == errorCode) {
                return e.message;
            }
        }
        return null;
    }
}
