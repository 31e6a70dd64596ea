/*
 * Immutable outcome of a background task check: a success flag and a message, both final and set
 * only by the constructor.
 */
package kd.ai.cvp.task;

import java.io.Serializable;

/**
 * 后台任务检测结果
 */
public class TaskStatus implements Serializable {

    private final boolean success;
    private final String message;

    public TaskStatus(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public boolean isSuccess() { return success; }

    public String getMessage() { return message; }
}
