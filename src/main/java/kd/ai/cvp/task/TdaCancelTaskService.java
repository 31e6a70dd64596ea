/*
 * Cancels a task on the algorithm scheduling service without blocking the caller.
 * asyncCancelTdaTask first runs validCanCancel, then submits cancelTask to the pool from
 * ThreadUtils together with the caller's RequestContext. cancelTask calls CommonUtil.doCancelTask
 * with the context's trace id and current user id and only logs the outcome, so failures never
 * reach the caller.
 */
package kd.ai.cvp.task;

import kd.ai.cvp.common.Enum.VisualTypeEnum;
import kd.ai.cvp.entity.tda.TdaCancelTaskResultVO;
import kd.ai.cvp.utils.CommonUtil;
import kd.ai.cvp.utils.ThreadUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.util.StringUtils;

/**
 * 取消算法结果调度任务
 */
public class TdaCancelTaskService {
    private TdaCancelTaskService() {
    }

    private static final Log logger = LogFactory.getLog(TdaCancelTaskService.class);

    /**
     * 取消测试任务
     */
    public static void asyncCancelTdaTask(RequestContext rc, String taskId, VisualTypeEnum type) {
        // False for an empty task id, or when a matching history record exists for the given type;
        // in those cases nothing is submitted.
        boolean flag = validCanCancel(taskId, type);
        if (flag) {
            ThreadPool threadPool = ThreadUtils.get();
            Runnable run = () -> {
                logger.info("开始异步取消测试任务。");
                cancelTask(taskId, rc);
            };
            threadPool.execute(run, rc);
            // Logged right after submission, before the cancel has actually run.
            logger.info("异步取消任务完成。");
        }
    }

    private static void cancelTask(String taskId, RequestContext rc) {
        try {
            TdaCancelTaskResultVO resultVO = CommonUtil.doCancelTask(taskId, rc.getTraceId(), rc.getCurrUserId());
            // A null result is handled as a failed cancel.
            if (resultVO == null || !resultVO.getCancelResult()) {
                logger.info("异步取消任务失败,请检查任务运行情况。");
            } else {
                logger.info("异步取消任务成功。");
            }
        } catch (KDBizException e) {
            logger.error("异步请求算法调度取消任务失败。", e);
            // Code 40007 gets an extra log line; every KDBizException is otherwise only logged.
            String code = e.getErrorCode().getCode();
            //40007为终止调度服务任务失败
            if ("40007".equals(code)) {
                logger.error("算法调度提示取消失败，请管理员检查算法调度日志。");
            }
        } catch (Exception ex) {
            logger.error("取消失败，未知异常。", ex);
        }
    }


    /**
     * 校验任务是否可以取消
     */
    private static boolean validCanCancel(String taskId, VisualTypeEnum type) {
        if (StringUtils.isEmpty(taskId)) {
            logger.error("任务id还未生成，取消失败。");
            return false;
        } else {
            QFilter qFilter = new QFilter("taskid", "=", taskId);
            QFilter[] qFilters = new QFilter[]{qFilter};
            DynamicObject taskObj = null;
            // DIFF_COMPARISON looks up any cvp_tda_task_history record with this task id;
            // INFO_EXTRACT looks only for cvp_ie_history records with istest false. Other types
            // skip the lookup, leave taskObj null and allow the cancel.
            if (type == VisualTypeEnum.DIFF_COMPARISON) {
                taskObj = BusinessDataServiceHelper.loadSingle("cvp_tda_task_history"
                        , "id,taskid,billstatus,progressinfo,billenddate", qFilters);
            } else if (type == VisualTypeEnum.INFO_EXTRACT) {
                taskObj = BusinessDataServiceHelper.loadSingle("cvp_ie_history"
                        , "id,taskid,extractstatus,progressinfo,billenddate", new QFilter[]{qFilter, new QFilter("istest", "=", false)});
            }
            if (taskObj != null) {
                logger.error("任务非测试任务，异步取消任务失败。");
                return false;
            }
        }
        return true;
    }
}
