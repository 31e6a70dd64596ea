/*
 * Read-only view of one information-extraction task's result: the constructor sets the task id,
 * status, progress and extracted data, and only getters expose them.
 */
package kd.ai.cvp.entity.ie;

import java.io.Serializable;

/**
 * 信息提取任务查看结果
 */
public class TieViewResult implements Serializable {

    private String taskId;
    private String status;
    private String progress;
    private TieExtractData data;

    /**
     * None of the four arguments is checked, so any of them may be null.
     */
    public TieViewResult(String taskId, String status, String progress, TieExtractData data) {
        this.taskId = taskId;
        this.status = status;
        this.progress = progress;
        this.data = data;
    }

    public String getTaskId() { return taskId; }

    public String getStatus() { return status; }

    public String getProgress() { return progress; }

    public TieExtractData getData() { return data; }
}
