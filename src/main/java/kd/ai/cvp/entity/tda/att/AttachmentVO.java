/*
 * One attachment panel: an identifying key, a display name and the attachments it holds as AttData
 * items.
 */
package kd.ai.cvp.entity.tda.att;

import java.io.Serializable;
import java.util.List;

/**
 * 一个附件面板：标识、名称、附件列表
 */
public class AttachmentVO implements Serializable {

    private String key;
    private String name;
    /**
     * Stored by reference by both the constructor and the setter, so later changes to the passed
     * list show through getData.
     */
    private List<AttData> data;

    public AttachmentVO() {
    }

    public AttachmentVO(String key, String name, List<AttData> data) {
        this.key = key;
        this.name = name;
        this.data = data;
    }

    public String getKey() { return key; }

    public void setKey(String key) { this.key = key; }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public List<AttData> getData() { return data; }

    public void setData(List<AttData> data) { this.data = data; }
}
