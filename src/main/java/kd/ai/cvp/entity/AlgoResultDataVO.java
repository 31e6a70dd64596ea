/*
 * Returns the outcome of a recognition or import as a numeric code, a message and an untyped
 * payload. The two-argument constructor delegates to the three-argument one with null data.
 * resultError builds the same kind of dataless result using OcrCommon.ResCode.ERROR.
 */
package kd.ai.cvp.entity;

import java.io.Serializable;

import kd.ai.cvp.common.OcrCommon;

/**
 * 识别/导入结果
 */
public class AlgoResultDataVO implements Serializable {

    private int repCode;
    private String repMessage;
    private Object data;

    public AlgoResultDataVO() {
    }

    public AlgoResultDataVO(int repCode, String repMessage) {
        this(repCode, repMessage, null);
    }

    public AlgoResultDataVO(int repCode, String repMessage, Object data) {
        this.repCode = repCode;
        this.repMessage = repMessage;
        this.data = data;
    }

    /**
     * data is left null here, so repCode should be checked before reading data.
     */
    public static AlgoResultDataVO resultError(String message) {
        return new AlgoResultDataVO(OcrCommon.ResCode.ERROR, message);
    }

    public int getRepCode() { return repCode; }

    public void setRepCode(int repCode) { this.repCode = repCode; }

    public String getRepMessage() { return repMessage; }

    public void setRepMessage(String repMessage) { this.repMessage = repMessage; }

    public Object getData() { return data; }

    public void setData(Object data) { this.data = data; }
}
