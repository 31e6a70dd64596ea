/*
 * One file handed to comparison or extraction, identified by URL and file name, with an optional
 * temporary file id.
 */
package kd.ai.cvp.entity.tda;

import java.io.Serializable;

/**
 * 比对/提取的一个文件
 */
public class StartComparisonFile implements Serializable {

    private String url;         //附件路径
    private String fileName;    //文件名称
    private String tempFileId;  //临时文件id

    public StartComparisonFile() {
    }

    /**
     * Leaves tempFileId null. Set it separately when the file comes from the temporary cache.
     */
    public StartComparisonFile(String url, String fileName) {
        this.url = url;
        this.fileName = fileName;
    }

    public String getUrl() { return url; }

    public void setUrl(String url) { this.url = url; }

    public String getFileName() { return fileName; }

    public void setFileName(String fileName) { this.fileName = fileName; }

    public String getTempFileId() { return tempFileId; }

    public void setTempFileId(String tempFileId) { this.tempFileId = tempFileId; }
}
