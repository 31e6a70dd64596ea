/*
 * Adds no fields to TdaBatchQueryParam; it only passes the tenant code, tenant name and task ids
 * to the parent constructor.
 */
package kd.ai.cvp.entity.ie;

import java.util.List;

import kd.ai.cvp.entity.tda.param.TdaBatchQueryParam;

/**
 * 批量查询信息提取任务的请求参数
 */
public class TieBatchQueryParam extends TdaBatchQueryParam {

    public TieBatchQueryParam(String tenantCode, String tenantName, List<Long> taskIds) {
        super(tenantCode, tenantName, taskIds);
    }
}
