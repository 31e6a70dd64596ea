/*
 * Holds the state of one difference analysis task: trace and task ids, a status string, a progress
 * string and the algorithm's comparison data. Callers tell a finished task from a running one by
 * status, not by whether compareData is set.
 */
package kd.ai.cvp.entity.tda;

import java.io.Serializable;

import kd.ai.cvp.entity.tda.algoCompare.AlgoCompareData;

/**
 * 差异分析任务结果（status：running/success/error/cancel）
 */
public class CompareData implements Serializable {

    private String traceId;
    private String taskId;
    private String status;
    private String progress;
    private AlgoCompareData compareData;

    public CompareData() {
    }

    /**
     * Sets only the ids and status, so progress and compareData stay null until their setters run.
     */
    public CompareData(String traceId, String taskId, String status) {
        this.traceId = traceId;
        this.taskId = taskId;
        this.status = status;
    }

    public String getTraceId() { return traceId; }

    public void setTraceId(String traceId) { this.traceId = traceId; }

    public String getTaskId() { return taskId; }

    public void setTaskId(String taskId) { this.taskId = taskId; }

    public String getStatus() { return status; }

    public void setStatus(String status) { this.status = status; }

    public String getProgress() { return progress; }

    public void setProgress(String progress) { this.progress = progress; }

    public AlgoCompareData getCompareData() { return compareData; }

    public void setCompareData(AlgoCompareData compareData) { this.compareData = compareData; }
}
