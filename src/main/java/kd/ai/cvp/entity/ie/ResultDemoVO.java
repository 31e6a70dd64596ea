/*
 * Pairs a business task id with a list of PageInfo entries for the pdf pages.
 */
package kd.ai.cvp.entity.ie;

import java.io.Serializable;
import java.util.List;

public class ResultDemoVO  implements Serializable {

    private String bizTaskId;
    private List<PageInfo> pdfContents;

    public String getBizTaskId() {
        return bizTaskId;
    }

    public void setBizTaskId(String bizTaskId) {
        this.bizTaskId = bizTaskId;
    }

    public List<PageInfo> getPdfContents() {
        return pdfContents;
    }

    public void setPdfContents(List<PageInfo> pdfContents) {
        this.pdfContents = pdfContents;
    }
}
