/*
 * Response envelope carrying a request id, an error code, a description and a payload. The error
 * factory stamps the current request id from RequestContext and leaves data null. The success
 * factory sets the OK code from OcrCommon.ResCode and a fixed message but no request id.
 */
package kd.ai.cvp.entity;

import kd.ai.cvp.common.OcrCommon;
import kd.bos.context.RequestContext;

public class AlgoResultData {

    private String requestId;       //请求id
    private int errorCode;          //错误码
    private String description;     //说明
    /**
     * The payload is typed as Object, so it holds whatever the caller passes in, and it is null
     * for results built by error.
     */
    private Object data;            //返回数据

    public AlgoResultData() {
    }

    public AlgoResultData(String requestId, int errorCode, String description) {
        this.requestId = requestId;
        this.errorCode = errorCode;
        this.description = description;
    }

    public AlgoResultData(String requestId, int errorCode, String description, Object data) {
        this.requestId = requestId;
        this.errorCode = errorCode;
        this.description = description;
        this.data = data;
    }

    public static AlgoResultData error(int errorCode,String description){
        AlgoResultData algoResultData = new AlgoResultData();
        algoResultData.setErrorCode(errorCode);
        algoResultData.setDescription(description);
        algoResultData.setRequestId(RequestContext.get().getRequestId());
        algoResultData.setData(null);
        return algoResultData;
    }

    public static AlgoResultData success(Object data){
        AlgoResultData algoResultData = new AlgoResultData();
        // The request id is left null here unless the caller sets it afterwards, unlike in error,
        // which fills it from the current request.
        algoResultData.setErrorCode(OcrCommon.ResCode.OK);
        algoResultData.setDescription("请求成功。");
        algoResultData.setData(data);
        return algoResultData;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
