/*
 * Request parameters for querying several algorithm scheduling tasks at once: a tenant code and
 * name, plus the ids of the tasks to fetch.
 */
package kd.ai.cvp.entity.tda.param;

import java.io.Serializable;
import java.util.List;

/**
 * 按任务id批量查询算法调度任务的请求参数
 */
public class TdaBatchQueryParam implements Serializable {

    private String tenantCode;
    private String tenantName;
    /**
     * Boxed Long ids, so the list may hold nulls; the list is stored as passed and is null after
     * the no-arg constructor.
     */
    private List<Long> taskIds;

    public TdaBatchQueryParam() {
    }

    public TdaBatchQueryParam(String tenantCode, String tenantName, List<Long> taskIds) {
        this.tenantCode = tenantCode;
        this.tenantName = tenantName;
        this.taskIds = taskIds;
    }

    public String getTenantCode() { return tenantCode; }

    public void setTenantCode(String tenantCode) { this.tenantCode = tenantCode; }

    public String getTenantName() { return tenantName; }

    public void setTenantName(String tenantName) { this.tenantName = tenantName; }

    public List<Long> getTaskIds() { return taskIds; }

    public void setTaskIds(List<Long> taskIds) { this.taskIds = taskIds; }
}
