/*
 * Carries a task id and the user's edited extraction result for saving. updateData is an untyped
 * Object, so its structure is whatever the sender and the receiver agree on. The fields are
 * protected, so subclasses can read them directly.
 */
package kd.ai.cvp.entity.ie;

import java.io.Serializable;

/**
 * 保存用户修改后的提取结果
 */
public class TieSaveExtractResultVO implements Serializable {

    protected String taskId;
    protected Object updateData;

    public TieSaveExtractResultVO() {
    }

    public TieSaveExtractResultVO(String taskId, Object updateData) {
        this.taskId = taskId;
        this.updateData = updateData;
    }

    public String getTaskId() { return taskId; }

    public void setTaskId(String taskId) { this.taskId = taskId; }

    public Object getUpdateData() { return updateData; }

    public void setUpdateData(Object updateData) { this.updateData = updateData; }
}
