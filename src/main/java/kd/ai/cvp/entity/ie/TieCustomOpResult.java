/*
 * An immutable result of a custom-control operation. The flag, code, message and trace id are set
 * once in the constructor and only exposed through getters, so each outcome needs a new instance.
 */
package kd.ai.cvp.entity.ie;

import java.io.Serializable;

/**
 * 自定义控件操作结果
 */
public class TieCustomOpResult implements Serializable {

    private boolean success;
    private int code;
    private String message;
    private String traceId;

    public TieCustomOpResult(boolean success, int code, String message, String traceId) {
        this.success = success;
        this.code = code;
        this.message = message;
        this.traceId = traceId;
    }

    public boolean isSuccess() { return success; }

    public int getCode() { return code; }

    public String getMessage() { return message; }

    public String getTraceId() { return traceId; }
}
