/*
 * Serves task-result queries for document information extraction. It fetches extraction data by
 * task id through IeUtils and wraps its task id, status and progress, together with the data
 * itself, in a view result.
 */
package kd.ai.cvp.task.mserviceQuery;

import kd.ai.cvp.entity.ie.TieExtractData;
import kd.ai.cvp.entity.ie.TieViewResult;
import kd.ai.cvp.utils.IeUtils;

public class TieMserviceQuery implements OcrMserviceHandler {

    @Override
    public Object queryTaskResult(String taskId) {
        TieExtractData extractData = IeUtils.queryTieBillResult(taskId);
        return new TieViewResult(extractData.getTaskId(), extractData.getStatus(), extractData.getProgress(), extractData);
    }

    @Override
    public String getHandlerName() {
        return "文档信息提取";
    }
}
