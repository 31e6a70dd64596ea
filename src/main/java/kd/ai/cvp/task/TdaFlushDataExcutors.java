/*
 * Runs a background worker that keeps finding comparison task history rows still in "running"
 * status and, under a tenant-scoped distributed lock, passes their numeric task ids to
 * TdaUtils.doUpdateTdaHistory. The shared AtomicBoolean acts as a start gate. excuteTask flips it
 * from true to false before submitting a worker, and the worker flips it back when its loop ends,
 * so only one worker runs at a time. The worker sleeps for a configured interval between rounds
 * and stops once a query returns no running tasks or its thread is interrupted.
 */
package kd.ai.cvp.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.ai.cvp.utils.CommonUtil;
import kd.ai.cvp.utils.TdaUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

public class TdaFlushDataExcutors {

    private static Log LOGGER = LogFactory.getLog(TdaFlushDataExcutors.class);

    /**
     * True means no worker is active; compareAndSet lets only one of several concurrent callers
     * win the switch to false.
     */
    private static volatile AtomicBoolean off = new AtomicBoolean(true);

    private static ThreadPool threadPool = ThreadPools.newFixedThreadPool("ai-cvp-pool-update", 1);

    /**
     * 启动刷新任务，已有任务在运行时不重复启动
     */
    public static void excuteTask(RequestContext rc) {
        try {

            // Callers that lose the compareAndSet submit nothing, so repeated triggers while a
            // worker is looping do not queue extra workers.
            if (off.compareAndSet(true, false)) {
                LOGGER.info("cvp-视觉识别服务-更新差异分析-启动刷新任务 ai-cvp-pool-update");
                threadPool.execute(new TdaTask(), rc);
            }
            LOGGER.info("cvp-视觉识别服务-更新差异分析-正在更新任务中 ai-cvp-pool-update");
        } catch (Exception e) {
            LOGGER.error("cvp-视觉识别服务-更新差异分析-任务启动失败 ai-cvp-pool-update 执行器，异常信息：{}", e.getMessage());
        }

    }

    public static class TdaTask implements Runnable {
        private static Log LOGGER = LogFactory.getLog(TdaTask.class);
        private static final long LOCK_WAIT_TIME = 10000;
        private static final long FLUSH_DATA_TIME = 10000;
        /**
         * Captured when the task is constructed, which is on the thread calling excuteTask, so the
         * tenant code used for the lock key comes from that caller.
         */
        private RequestContext rc = RequestContext.get();

        @Override
        public void run() {
            try {
                DynamicObjectCollection preTasks;
                try {
                    // If this first query fails, the method returns before looping, and the outer
                    // finally still reopens the gate.
                    preTasks = queryRunningTask();
                } catch (Exception e) {
                    LOGGER.error(String.format("视觉识别服务-文档差异分析-任务获取批处理任务异常，待下次更新: %s", e.getMessage()));
                    return;
                }
                do {
                    try {
                        if (null != preTasks && preTasks.size() > 0) {
                            // One key per tenant, for example tenant code "t1" gives
                            // "cvp_updateTdaTask_t1". Other holders of the same lock for that
                            // tenant therefore update in turn, while different tenants do not
                            // block each other.
                            String LOCK_KEY = "cvp_".concat("updateTdaTask")
                                    .concat("_").concat(rc.getTenantCode());
                            DLock lock = getLock(LOCK_KEY);
                            try {
                                if (lock.tryLock(LOCK_WAIT_TIME)) {
                                    // Queried again after the lock is held, because another holder
                                    // may have finished some of the earlier running tasks while
                                    // this thread waited.
                                    DynamicObjectCollection currenTasks = queryRunningTask();
                                    if (currenTasks != null && currenTasks.size() > 0) {
                                        List<Long> taskIds = new ArrayList<>(currenTasks.size());
                                        currenTasks.forEach(t -> {
                                            String taskIdStr = "";
                                            try {
                                                taskIdStr = t.getString("taskid");
                                                // A taskid that is empty or not a number fails here.
                                                // It is then marked as an error through
                                                // updateOldData and left out of the list passed to
                                                // doUpdateTdaHistory.
                                                taskIds.add(Long.parseLong(taskIdStr));
                                            } catch (Exception e) {
                                                LOGGER.warn(String.format("任务ID值：%s,转换Long异常，旧版本任务直接失败处理", taskIdStr), e);
                                                updateOldData(taskIdStr);
                                            }
                                        });
                                        LOGGER.info(String.format("视觉识别服务-文档差异分析-执行定时任务,获取锁: %s，任务数:%s, 任务:%s",
                                                LOCK_KEY, taskIds.size(), Arrays.toString(taskIds.toArray())));
                                        TdaUtils.doUpdateTdaHistory(taskIds, rc);
                                    }
                                } else {
                                    LOGGER.info(String.format("视觉识别服务-文档差异分析-更新任务比对结果，任务执行中，获取锁:%s 失败，等待时间：%s",
                                            LOCK_KEY, LOCK_WAIT_TIME));

                                }
                            } catch (Exception e) {
                                LOGGER.error(String.format("视觉识别服务-文档差异分析,批处理任务 异常，待下次更新: %s", e.getMessage()), e);
                            } finally {
                                LOGGER.info(String.format("视觉识别服务-文档差异分析-更新任务比对结果 完成, 释放锁：%s", LOCK_KEY));
                                lock.unlock();
                            }

                        } else {
                            LOGGER.info("视觉识别服务-文档差异分析-批量更新，本次无执行任务");
                        }
                    } catch (Exception e) {
                        LOGGER.error(String.format("视觉识别服务-文档差异分析-获取批处理任务异常，待下次更新: %s", e.getMessage()), e);
                    } finally {
                        try {
                            // The sleep and the re-query both sit in finally, so they run after a
                            // failed round too, and the fresh result decides whether the loop
                            // continues.
                            Thread.sleep(CommonUtil.getCvpTdaWaitQueryTimeMillons());
                            preTasks = queryRunningTask();
                        } catch (InterruptedException e) {
                            LOGGER.error(String.format("视觉识别服务-文档差异分析-获取批处理任务异常，待下次更新: %s", e.getMessage()), e);
                            // Restores the interrupt flag, and the null result ends the loop so
                            // the thread can stop.
                            Thread.currentThread().interrupt();
                            preTasks = null;
                        }
                    }
                } while (preTasks != null && preTasks.size() > 0);
            } finally {
                // Reopens the gate however the loop ended, so a later excuteTask call can start a
                // new worker.
                off.compareAndSet(false, true);
            }

        }

        /**
         * 将异常数据状态直接改为失败
         *
         * @param taskIdStr
         */
        private void updateOldData(String taskIdStr) {
            // Sets the end date to now and the status to "error" for rows whose ftaskid equals the
            // unparsed string, on the "aidb" route.
            String sql = "update t_cvp_tda_comparison_task set fbillenddate=?,fbillstatus=? where ftaskid=? ";
            Object[] parmas = {new Date(), "error", taskIdStr};
            DB.update(new DBRoute("aidb"), sql, parmas);
        }

        private static DLock getLock(String lockKey) {
            DLock lock = DLock.create(lockKey, String.format("锁:%s,差异分析任务更新锁", lockKey));
            lock.fastMode();
            return lock;
        }

        private static DynamicObjectCollection queryRunningTask() {
            QFilter statusFilter = new QFilter("billstatus", "=", "running");
            // Returns only the taskid field of rows whose billstatus is "running".
            return QueryServiceHelper.query("cvp_tda_task_history", "taskid", new QFilter[]{statusFilter});
        }
    }


}
