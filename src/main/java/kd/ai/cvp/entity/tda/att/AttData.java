/*
 * One attachment record with its number, creator, creation time, URL, file name, extension, size
 * and description. The class offers both a no-arg constructor with setters and an all-fields
 * constructor.
 */
package kd.ai.cvp.entity.tda.att;

import java.io.Serializable;

/**
 * 一个附件（bos_attachment）
 */
public class AttData implements Serializable {

    /**
     * Declared as Object, so getNumber returns whatever was stored and callers must cast or
     * convert it.
     */
    private Object number;
    private String creator;
    /**
     * Primitive long, so it is 0 after the no-arg constructor until set.
     */
    private long createTime;
    private String url;
    private String fileName;
    private String fileType;    //扩展名
    /**
     * A Long wrapper, unlike createTime: it is null after the no-arg constructor, but the
     * all-fields constructor autoboxes a primitive, so it is never null on that path.
     */
    private Long fileSize;
    private String description;

    public AttData() {
    }

    /**
     * Values are stored as given; nothing is validated or trimmed.
     */
    public AttData(Object number, String creator, long createTime, String url, String fileName, String fileType,
                   long fileSize, String description) {
        this.number = number;
        this.creator = creator;
        this.createTime = createTime;
        this.url = url;
        this.fileName = fileName;
        this.fileType = fileType;
        this.fileSize = fileSize;
        this.description = description;
    }

    public Object getNumber() { return number; }

    public void setNumber(Object number) { this.number = number; }

    public String getCreator() { return creator; }

    public void setCreator(String creator) { this.creator = creator; }

    public long getCreateTime() { return createTime; }

    public void setCreateTime(long createTime) { this.createTime = createTime; }

    public String getUrl() { return url; }

    public void setUrl(String url) { this.url = url; }

    public String getFileName() { return fileName; }

    public void setFileName(String fileName) { this.fileName = fileName; }

    public String getFileType() { return fileType; }

    public void setFileType(String fileType) { this.fileType = fileType; }

    public Long getFileSize() { return fileSize; }

    public void setFileSize(Long fileSize) { this.fileSize = fileSize; }

    public String getDescription() { return description; }

    public void setDescription(String description) { this.description = description; }
}
