/*
 * Result of deleting difference-analysis history; it adds nothing to TieCustomOpResult and only
 * forwards its four constructor values.
 */
package kd.ai.cvp.entity.tda;

import kd.ai.cvp.entity.ie.TieCustomOpResult;

/**
 * 删除差异分析历史的结果（同信息提取的操作结果）
 */
public class TdaTaskDelVO extends TieCustomOpResult {

    public TdaTaskDelVO(boolean success, int code, String message, String traceId) {
        super(success, code, message, traceId);
    }
}
