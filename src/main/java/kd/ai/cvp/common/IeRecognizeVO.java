/*
 * Carries one region-recognition exchange: requestData and pageNum describe the area sent for
 * recognition, and data receives the text that comes back. shapeId is the only thing tying a
 * result to its region, so it is how several regions on the same page are told apart.
 */
package kd.ai.cvp.common;

import java.io.Serializable;

/**
 * 信息提取框选识别：请求为框选区域的base64图片，返回识别文字
 */
public class IeRecognizeVO implements Serializable {

    private String shapeId;     //框选区域标识
    /**
     * A primitive int, so an unset page reads as 0 rather than null.
     */
    private int pageNum;
    private String requestData; //base64图片
    private String data;        //识别结果

    public IeRecognizeVO() {
    }

    public IeRecognizeVO(String shapeId, int pageNum, String requestData, String data) {
        this.shapeId = shapeId;
        this.pageNum = pageNum;
        this.requestData = requestData;
        this.data = data;
    }

    public String getShapeId() { return shapeId; }

    public void setShapeId(String shapeId) { this.shapeId = shapeId; }

    public int getPageNum() { return pageNum; }

    public void setPageNum(int pageNum) { this.pageNum = pageNum; }

    public String getRequestData() { return requestData; }

    public void setRequestData(String requestData) { this.requestData = requestData; }

    public String getData() { return data; }

    public void setData(String data) { this.data = data; }
}
