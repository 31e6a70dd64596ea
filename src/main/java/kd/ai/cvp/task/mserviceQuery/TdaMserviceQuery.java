/*
 * Answers task-result queries by delegating to TdaUtils.tdaQueryDataByDb and names itself as
 * document difference analysis.
 */
package kd.ai.cvp.task.mserviceQuery;

import kd.ai.cvp.utils.TdaUtils;

public class TdaMserviceQuery implements OcrMserviceHandler {

    @Override
    public Object queryTaskResult(String taskId) {
        return TdaUtils.tdaQueryDataByDb(taskId, 0L);
    }

    @Override
    public String getHandlerName() {
        return "文档差异分析";
    }
}
