/*
 * Declares accessors for an extraction task's trace id, task id, status, progress and end date,
 * leaving their implementation to subclasses. Protected fields exist for traceId, taskId, status
 * and endDate but not for progress, so a subclass has to store progress itself.
 */
package kd.ai.cvp.entity.ie;

import java.io.Serializable;
import java.util.Date;

/**
 * 提取任务的公共信息
 */
public abstract class TieExtractCommon implements Serializable {

    protected String traceId;
    protected String taskId;
    protected String status;
    protected Date endDate;

    public abstract String getTraceId();

    public abstract void setTraceId(String traceId);

    public abstract String getTaskId();

    public abstract void setTaskId(String taskId);

    public abstract String getStatus();

    public abstract void setStatus(String status);

    public abstract String getProgress();

    public abstract void setProgress(String progress);

    public abstract Date getEndDate();

    public abstract void setEndDate(Date endDate);
}
