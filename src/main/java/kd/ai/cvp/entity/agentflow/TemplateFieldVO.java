/*
 * Extends the FieldVO map holder with a message template's number and id, both kept as strings
 * exactly as set.
 */
package kd.ai.cvp.entity.agentflow;

import java.io.Serializable;

/**
 * 触发器，模板节点
 */
public class TemplateFieldVO  extends BaseFieldVO  implements Serializable{


    /**
     * 消息模板编码
     */
    private String templateNumber;


    /**
     * 消息模板id
     */
    private String templateId;

    public String getTemplateNumber() {
        return templateNumber;
    }

    public void setTemplateNumber(String templateNumber) {
        this.templateNumber = templateNumber;
    }

    /**
     * The id is stored separately from the number, and nothing here links the two or checks either
     * for null.
     */
    public String getTemplateId() {
        return templateId;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }
}
