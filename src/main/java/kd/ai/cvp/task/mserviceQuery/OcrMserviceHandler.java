/*
 * Contract for fetching an asynchronous task's result by its ID and naming the handler.
 */
package kd.ai.cvp.task.mserviceQuery;

/**
 * @Description: 异步任务结果查询接口
 */
public interface OcrMserviceHandler {
    Object queryTaskResult(String taskId);

    String getHandlerName();
}
