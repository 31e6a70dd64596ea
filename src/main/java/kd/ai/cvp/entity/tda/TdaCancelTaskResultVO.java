/*
 * Carries the result of cancelling a task: whether the cancel succeeded, the task id, a used
 * count, a total count and a code.
 */
package kd.ai.cvp.entity.tda;

import java.io.Serializable;

public class TdaCancelTaskResultVO implements Serializable {

    /**
     * A fixed serialVersionUID keeps serialized instances readable after compatible field changes.
     */
    private static final long serialVersionUID = -8081650971311646946L;

    private boolean cancelResult;

    /**
     * A long here, while TdaCancelTaskVO carries the task id as a String.
     */
    private long taskId;

    private int usedNum;

    private int totalNum;

    private int code;

    public boolean getCancelResult() {
        return cancelResult;
    }

    public void setCancelResult(boolean cancelResult) {
        this.cancelResult = cancelResult;
    }

    public long getTaskId() {
        return taskId;
    }

    public void setTaskId(long taskId) {
        this.taskId = taskId;
    }

    public int getUsedNum() {
        return usedNum;
    }

    public void setUsedNum(int usedNum) {
        this.usedNum = usedNum;
    }

    public int getTotalNum() {
        return totalNum;
    }

    public void setTotalNum(int totalNum) {
        this.totalNum = totalNum;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }
}
