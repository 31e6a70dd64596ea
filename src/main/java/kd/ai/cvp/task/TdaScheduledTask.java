/*
 * Polls document-difference-analysis tasks that are still marked running in the task history, asks
 * the remote service for their current state in one batch call, and hands the results to TdaUtils.
 * execute delegates to run, which repeats a cycle of query, lock, re-query, remote call and
 * dispatch, and sleeps after each pass until its time budget ends or the thread is interrupted. A
 * per-tenant distributed lock keeps concurrent runs from updating the same tenant's tasks at the
 * same time. Task ids that cannot be parsed as numbers are marked as failed directly in the
 * comparison table through updateOldData.
 */
package kd.ai.cvp.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.cvp.entity.tda.TdaBatchTaskInfoResult;
import kd.ai.cvp.entity.tda.param.TdaBatchQueryParam;
import kd.ai.cvp.utils.OcrHttpClientUtils;
import kd.ai.cvp.utils.TdaUtils;
import kd.bos.ai.util.JsonUtil;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

public class TdaScheduledTask extends AbstractTask {

    private static Log LOGGER = LogFactory.getLog(TdaScheduledTask.class);

    /**
     * In milliseconds, this value is both the lock wait timeout and the pause after every pass,
     * and it also lengthens the overall time budget checked at the end of each loop.
     */
    private static final long LOCK_WAIT_TIME = 10000;

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        LOGGER.info("视觉识别服务-文档差异分析-执行调度任务-开始");
        this.isStop();
        run(requestContext);
        LOGGER.info("视觉识别服务-文档差异分析-执行调度任务-结束");
    }


    /**
     * Repeats passes until the time budget is spent, so one scheduled execution polls several
     * times instead of once.
     */
    private void run(RequestContext requestContext) {
        long startTime = System.currentTimeMillis();
        while (true) {
            DynamicObjectCollection preTasks;
            try {
                // A failure in this first query ends the whole run at once, without the sleep that
                // every other outcome gets.
                preTasks = queryRunningTask();
            } catch (Exception e) {
                LOGGER.error(String.format("视觉识别服务-文档差异分析-定时任务获取批处理任务异常，待下次更新: %s", e.getMessage()));
                return;
            }
            try {
                // This check runs before locking so that the lock is not taken when nothing is
                // running; an empty result only logs and goes on to the sleep.
                if (preTasks != null && preTasks.size() > 0) {
                    // 获取批查询任务执行锁
                    String LOCK_KEY = "cvp_".concat("updateTdaTask").concat("_").concat(requestContext.getTenantCode());
                    // The key includes the tenant code, so runs for different tenants never block
                    // each other, while runs for the same tenant take turns.
                    DLock lock = getLock(LOCK_KEY);
                    try {
                        // Waits up to LOCK_WAIT_TIME for the lock; if it is not obtained, the pass
                        // only logs and waits for the next round.
                        boolean locked = lock.tryLock(LOCK_WAIT_TIME);
                        if (locked) {
                            // The tasks are queried again under the lock because another holder
                            // may have updated them while this run was waiting, so only tasks
                            // still running are sent.
                            DynamicObjectCollection currenTasks = queryRunningTask();
                            if (currenTasks != null && currenTasks.size() > 0) {
                                List<Long> taskIds = new ArrayList<>(currenTasks.size());
                                currenTasks.forEach(t -> {
                                    String taskIdStr = "";
                                    // Ids are sent to the service as Long values; any row whose
                                    // taskid does not parse is treated as an old-format task,
                                    // marked as error by updateOldData and left out of the batch.
                                    try {
                                        taskIdStr = t.getString("taskid");
                                        taskIds.add(Long.parseLong(taskIdStr));
                                    } catch (Exception e) {
                                        LOGGER.warn(String.format("任务ID值：%s,转换Long异常，旧版本任务直接失败处理", taskIdStr), e);
                                        updateOldData(taskIdStr);
                                    }
                                });

                                LOGGER.info(String.format("视觉识别服务-文档差异分析-执行定时任务,获取锁: %s，任务数:%s, 任务:%s", LOCK_KEY, taskIds.size(), Arrays.toString(taskIds.toArray())));
                                // The request carries the tenant code, the tenant name and every
                                // parsed id, and is posted as UTF-8 JSON; it is still sent when
                                // every id failed to parse and the list is empty.
                                TdaBatchQueryParam tdaBatchQueryParam = new TdaBatchQueryParam(requestContext.getTenantCode(), requestContext.getTenantInfo().getName(), taskIds);
                                StringEntity paramstr = new StringEntity(JsonUtil.encodeToString(tdaBatchQueryParam), ContentType.APPLICATION_JSON);
                                paramstr.setContentEncoding("UTF-8");
                                String resultQuery = OcrHttpClientUtils.kdCloudHttpClientPost("/vrsp/doc/queryBatchTaskInfos", paramstr);
                                // Long responses are cut to their first 199 characters so that the
                                // log line stays bounded.
                                LOGGER.info(String.format("视觉识别服务-文档差异分析,定时任务批量查询分析结果：%s", resultQuery.length() > 200 ? resultQuery.substring(0, 199) : resultQuery));
                                TdaBatchTaskInfoResult btInfo = JsonUtil.decodeFromString(resultQuery, TdaBatchTaskInfoResult.class);
                                // Only an error code of 0 leads to any update; any other code
                                // changes nothing in this pass.
                                if (0 == btInfo.getErrorCode()) {
                                    // Statuses are compared with running case-insensitively, so
                                    // each returned task lands in exactly one of the two lists
                                    // below.
                                    List<TdaBatchTaskInfoResult.BatchTaskInfoVO> tdaData = btInfo.getData();
                                    //  operations 状态不为 running 的任务
                                    List<TdaBatchTaskInfoResult.BatchTaskInfoVO> operations = tdaData.stream().filter(t -> !"running".equalsIgnoreCase(t.getStatus())).collect(Collectors.toList());
                                    //  noOperations 状态为 running 的任务
                                    List<TdaBatchTaskInfoResult.BatchTaskInfoVO> noOperations
                                            = tdaData.stream().filter(t -> "running".equalsIgnoreCase(t.getStatus())).collect(Collectors.toList());

                                    //场景1
                                    if (!operations.isEmpty()) {
                                        List<String> operationTaskIds = operations.stream().map(TdaBatchTaskInfoResult.BatchTaskInfoVO::getTaskId).collect(Collectors.toList());
                                        LOGGER.info(String.format("视觉识别服务-文档差异分析-定时更新任务，本次预更新任务数：%s, taskIds:%s", operationTaskIds.size(), Arrays.toString(operationTaskIds.toArray())));
                                        // Each finished task is handled on its own, so one failure
                                        // is logged and the rest still go through; the failed task
                                        // is picked up again on a later pass if it is still marked
                                        // running.
                                        for (TdaBatchTaskInfoResult.BatchTaskInfoVO task : operations) {
                                            try {
                                                LOGGER.info(String.format("视觉识别服务-文档差异分析-定时更新任务 开始 TaskId:%s", task.getTaskId()));
                                                TdaUtils.execNotRunningTask(task);
                                                LOGGER.info(String.format("视觉识别服务-文档差异分析-定时更新任务 结束 TaskId:%s", task.getTaskId()));
                                            } catch (Exception e) {
                                                LOGGER.error(String.format("视觉识别服务-文档差异分析,定时处理单个任务taskId：%s,本次处理失败，待下次处理，异常信息: %s", task.getTaskId(), e.getMessage()), e);
                                            }
                                        }
                                    }
                                    //场景2
                                    if (!noOperations.isEmpty()) {
                                        int total = noOperations.size();
                                        // Tasks still running on the service get their cache entry
                                        // refreshed one by one, and then all of them are passed to
                                        // a single batch update.
                                        noOperations.forEach(task -> {
                                            //刷新缓存
                                            TdaUtils.refreshCache(task.getTaskId());
                                            LOGGER.info(String.format("视觉识别服务-文档差异分析,定时任务批处理,未完成任务总数：%s ,任务: %s,执行进度：%s", total, task.getTaskId(), task.getProgress()));
                                        });
                                        //批量更新
                                        TdaUtils.batchUpdateTdaTasks(noOperations);
                                    }
                                }
                            }
                        } else {
                            LOGGER.info(String.format("视觉识别服务-文档差异分析-定时更新任务比对结果，任务执行中，获取锁:%s 失败，等待时间：%s", LOCK_KEY, LOCK_WAIT_TIME));
                        }
                    } catch (Exception e) {
                        LOGGER.error(String.format("视觉识别服务-文档差异分析,定时批处理任务 异常，待下次更新: %s", e.getMessage()), e);
                    } finally {
                        LOGGER.info(String.format("视觉识别服务-文档差异分析-定时更新任务比对结果完成 释放锁：%s", LOCK_KEY));
                        // Unlock sits in the finally block, so the lock is released even when the
                        // remote call or an update throws.
                        lock.unlock();
                    }
                } else {
                    LOGGER.info("视觉识别服务-文档差异分析-定时批量更新，本次无执行任务");
                }
            } catch (Exception e) {
                LOGGER.error(String.format("视觉识别服务-文档差异分析-定时任务获取批处理任务异常，待下次更新: %s", e.getMessage()), e);
            } finally {
                try {
                    // The sleep runs after every pass, whether it succeeded or not, which paces
                    // the calls to the service.
                    Thread.sleep(LOCK_WAIT_TIME);
                } catch (InterruptedException e) {
                    LOGGER.error(String.format("视觉识别服务-文档差异分析-定时任务获取批处理任务异常，待下次更新: %s", e.getMessage()), e);
                    // Restoring the interrupt flag lets the check below end the loop.
                    Thread.currentThread().interrupt();
                }
            }
            // The budget is 40,000 plus LOCK_WAIT_TIME, which is 50,000 ms. If each pass finishes
            // instantly, the elapsed time after each sleep is about 10, 20, 30, 40 and then 50
            // seconds, so about five passes run before the break.
            if ((System.currentTimeMillis() - startTime) >= (40 * 1000 + LOCK_WAIT_TIME) || Thread.currentThread().isInterrupted()) {
                break;
            }
        }
    }

    /**
     * 旧版本任务无法更新回调失败更新
     *
     * @param taskIdStr
     */
    private void updateOldData(String taskIdStr) {
        // Writes the current time as the end date and error as the status on rows whose ftaskid
        // equals the unparsed string, through the aidb route.
        String sql = "update t_cvp_tda_comparison_task set fbillenddate=?,fbillstatus=? where ftaskid=? ";
        Object[] parmas = new Object[]{new Date(), "error", taskIdStr};
        DB.update(new DBRoute("aidb"), sql, parmas);
    }

    /**
     * 获取租户-差异分析任务更新锁
     */
    private static DLock getLock(String lockKey) {
        // Creates a new lock handle for the given key on each call; run takes one handle per pass
        // and releases it in its finally block.
        DLock lock = DLock.create(lockKey, String.format("锁:%s,差异分析任务更新锁", lockKey));
        lock.fastMode();
        return lock;
    }

    /**
     * 从历史记录表中查询执行中的任务
     *
     * @return 执行中任务的 taskid
     */
    private static DynamicObjectCollection queryRunningTask() {
        // Selects only the taskid column of history rows whose billstatus is running; run calls
        // this once before taking the lock and once after.
        QFilter statusFilter = new QFilter("billstatus", "=", "running");
        return QueryServiceHelper.query("cvp_tda_task_history", "taskid", new QFilter[]{statusFilter});
    }
}
