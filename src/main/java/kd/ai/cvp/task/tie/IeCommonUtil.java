/*
 * Runs an OcrMserviceHandler query and returns the outcome as a JSON AlgoResultData envelope. The
 * envelope starts as a success that carries the request trace id and the handler's data. A failure
 * inside the handler instead rewrites the envelope's error code and description. Handler failures
 * therefore reach the caller as JSON error data rather than as exceptions.
 */
package kd.ai.cvp.task.tie;

import kd.ai.cvp.common.OcrCommon;
import kd.ai.cvp.entity.AlgoResultData;
import kd.ai.cvp.task.mserviceQuery.OcrMserviceHandler;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class IeCommonUtil {
    private static Log logger = LogFactory.getLog(IeCommonUtil.class);

    /**
     * 查询专用Mservice入口方法
     *
     * @param taskId 任务id
     * @return String
     */
    public static String queryTask(OcrMserviceHandler handler, String taskId) {
        String handlerName = handler.getHandlerName();
        String traceId = RequestContext.get().getTraceId();
        AlgoResultData algoResultData = new AlgoResultData();
        algoResultData.setRequestId(traceId);
        algoResultData.setErrorCode(OcrCommon.ResCode.OK);
        algoResultData.setDescription("请求成功。");
        Object resultObj = null;
        try {
            // 获取查询的业务数据
            resultObj = handler.queryTaskResult(taskId);
            algoResultData.setData(resultObj);
        } catch (KDBizException kde) {
            logger.error("请求{}业务异常", handlerName, kde);
            String code = "";
            String message = "";
            // A business error supplies its own code and message. When the error code is absent or
            // blank, the generic ERROR code and a message naming the handler are used instead. A
            // non-blank code must be numeric, because Integer.parseInt would otherwise throw out
            // of this catch block.
            if (kde.getErrorCode() != null) {
                message = kde.getErrorCode().getMessage();
                code = kde.getErrorCode().getCode();
            }
            algoResultData.setErrorCode(StringUtils.isEmpty(code) ? OcrCommon.ResCode.ERROR : Integer.parseInt(code));
            algoResultData.setDescription(StringUtils.isEmpty(message) ? ResManager.loadKDString(String.format("%s结果查询异常，请联系管理员处理。", handlerName), "OcrServiceImpl_011", "ai-cvp-common", new Object[0]) : message);
        } catch (Exception e) {
            // Any other failure maps to ERROR, reusing the exception message when it has one.
            logger.error("{}查询未知异常", handlerName, e);
            String message = e.getMessage();
            algoResultData.setErrorCode(OcrCommon.ResCode.ERROR);
            algoResultData.setDescription(StringUtils.isEmpty(message) ? "查询失败，请联系管理员处理。" : message);
        }
        return SerializationUtils.toJsonString(algoResultData);
    }
}
