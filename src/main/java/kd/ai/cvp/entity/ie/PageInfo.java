/*
 * Serializable holder pairing one page's document string with its page number, filled through the
 * constructor or the setters.
 */
package kd.ai.cvp.entity.ie;

import java.io.Serializable;

public class PageInfo implements Serializable {

    //页面文档
    private String pageDocument;
    //页码
    private int pageNum;

    /**
     * Leaves the document null and the page number zero until the setters are called.
     */
    public PageInfo() {
    }

    public PageInfo(String pageDocument, int pageNum) {
        this.pageDocument = pageDocument;
        this.pageNum = pageNum;
    }

    public String getPageDocument() {
        return pageDocument;
    }

    public void setPageDocument(String pageDocument) {
        this.pageDocument = pageDocument;
    }

    public int getPageNum() {
        return pageNum;
    }

    public void setPageNum(int pageNum) {
        this.pageNum = pageNum;
    }
}
