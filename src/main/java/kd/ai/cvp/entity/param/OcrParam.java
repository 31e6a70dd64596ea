/*
 * Pairs a request parameter name with a value of any type. The no-argument constructor leaves both
 * null, so the name must be set before the pair can be used in a request.
 */
package kd.ai.cvp.entity.param;

import java.io.Serializable;

/**
 * 算法调度GET请求的一个参数
 */
public class OcrParam implements Serializable {

    private String kParam;
    private Object value;

    public OcrParam() {
    }

    public OcrParam(String kParam, Object value) {
        this.kParam = kParam;
        this.value = value;
    }

    public String getkParam() { return kParam; }

    public void setkParam(String kParam) { this.kParam = kParam; }

    public Object getValue() { return value; }

    public void setValue(Object value) { this.value = value; }

    /**
     * 循环复用时清空参数值，参数名保留
     */
    public void clearObject() {
        this.value = null;
    }
}
