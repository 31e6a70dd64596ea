/*
 * Serializable bundle of parameters for one recognition request: where the input lives, which bill
 * it belongs to, how to trace the request, a size limit and the naming for markdown output.
 */
package kd.ai.cvp.entity;

import java.io.Serializable;

public class OCRRecVO implements Serializable {
    private static final long serialVersionUID = -7148072492172049336L;

    private  String viewType;
    private  String url;
    /**
     * Primitive long, so an unset bill id reads as 0 rather than null.
     */
    private  long billid;
    private  String traceId;    //请求id
    /**
     * Primitive int that defaults to 0 when never set; no unit is fixed in this class.
     */
    private  int fileSizeMax;   //图片最大大小
    private  String markdownName;
    /*智能识别类型*/
    private String type;

    public String getViewType() {
        return viewType;
    }

    public void setViewType(String viewType) {
        this.viewType = viewType;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public long getBillid() {
        return billid;
    }

    public void setBillid(long billid) {
        this.billid = billid;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public int getFileSizeMax() {
        return fileSizeMax;
    }

    public void setFileSizeMax(int fileSizeMax) {
        this.fileSizeMax = fileSizeMax;
    }

    public String getMarkdownName() {
        return markdownName;
    }

    public void setMarkdownName(String markdownName) {
        this.markdownName = markdownName;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
