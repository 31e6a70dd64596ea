/*
 * Serializable holder that pairs a page number with the id of the file that page belongs to.
 */
package kd.ai.cvp.entity;

import java.io.Serializable;

public class AlgoPageNumAndFileIdVO implements Serializable {

    private static final long serialVersionUID = -3851120127362579750L;

    private int pageNum;    //页码
    /**
     * Boxed, so it stays null until set, while the primitive pageNum defaults to 0.
     */
    private Long fileId;        //文件id

    public int getPageNum() {
        return pageNum;
    }

    public void setPageNum(int pageNum) {
        this.pageNum = pageNum;
    }

    public Long getFileId() {
        return fileId;
    }

    public void setFileId(Long fileId) {
        this.fileId = fileId;
    }
}
