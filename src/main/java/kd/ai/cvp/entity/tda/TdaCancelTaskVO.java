/*
 * Carries a cancel-task request made of a task id and a fid, both as strings, with a fixed
 * serialVersionUID for its serialized form.
 */
package kd.ai.cvp.entity.tda;

import java.io.Serializable;

public class TdaCancelTaskVO implements Serializable {

    private static final long serialVersionUID = 6401636693995874500L;

    private String taskId;

    private String fid;

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getFid() {
        return fid;
    }

    public void setFid(String fid) {
        this.fid = fid;
    }
}
