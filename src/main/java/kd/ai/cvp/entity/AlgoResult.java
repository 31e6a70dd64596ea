/*
 * Generic envelope for algorithm responses. requestId, errorCode and description describe the
 * call, and data holds the payload. Subclasses fix T to a concrete payload class.
 */
package kd.ai.cvp.entity;

/**
 * 算法调度返回结构（同 AlgoResultData，data 带类型）
 */
public class AlgoResult<T> {

    private String requestId;       //请求id
    /**
     * A primitive int, so a response that sets no error code reads as 0.
     */
    private int errorCode;          //错误码
    private String description;     //说明
    private T data;                 //返回数据

    public String getRequestId() { return requestId; }

    public void setRequestId(String requestId) { this.requestId = requestId; }

    public int getErrorCode() { return errorCode; }

    public void setErrorCode(int errorCode) { this.errorCode = errorCode; }

    public String getDescription() { return description; }

    public void setDescription(String description) { this.description = description; }

    public T getData() { return data; }

    public void setData(T data) { this.data = data; }
}
