/*
 * A file the front end sends for checking. type holds a FileValidTypeEnum code, "b" or "c", which
 * FileValidTypeEnum.exist can validate before use.
 */
package kd.ai.cvp.entity;

import java.io.Serializable;

/**
 * 前端待校验的文件
 */
public class ValidFileVO implements Serializable {

    private String url;         //单据文件url
    private String fileName;    //文件名称
    private String type;        //文件类型 FileValidTypeEnum

    public String getUrl() { return url; }

    public void setUrl(String url) { this.url = url; }

    public String getFileName() { return fileName; }

    public void setFileName(String fileName) { this.fileName = fileName; }

    public String getType() { return type; }

    public void setType(String type) { this.type = type; }
}
