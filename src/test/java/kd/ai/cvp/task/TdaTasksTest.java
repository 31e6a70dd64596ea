/*
 * Covers difference-analysis task updates. The background flush executor updates a running row
 * only after it gets the tenant lock that the scheduled job also takes. Error and cancel results
 * are stored through TdaUtils.execNotRunningTask and read back from the database. The
 * scheduled-job check refuses to start the job without a licence. Task rows come from
 * TdaSamples.history, so each case starts from a running cvp_tda_task_history row.
 */
package kd.ai.cvp.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.ai.cvp.entity.tda.TdaBatchTaskInfoResult.BatchTaskInfoVO;
import kd.ai.cvp.plugin.tda.TdaSamples;
import kd.ai.cvp.utils.CommonUtil;
import kd.ai.cvp.utils.TdaUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.dlock.DLock;
import kd.bos.host.Host;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/** 运行中任务的结果更新（后台刷新执行器，与定时任务共用一把锁）与成功/失败/取消的状态处理；定时任务检测止于许可 */
class TdaTasksTest {

    @BeforeAll
    static void boot() {
        Host.start();
    }

    private static DynamicObject row(Object id) {
        return BusinessDataServiceHelper.loadSingle(id, "cvp_tda_task_history");
    }

    @Test
    void flushExecutorStoresTheResultOfARunningTask() throws Exception {
        System.setProperty("cvp.param.tdafrequency", "1");
        // Against V1, line two changes and line three is replaced, which the test later counts as
        // two differences.
        String taskId = TdaSamples.algoTask("Supply Contract SC-1", "Article 1: 800 units.", "Article 3: Delivery in 45 days.");
        Object id = TdaSamples.history(DB.genLongId("test"), taskId, "/b.pdf", "/c.pdf").getPkValue();
        // Holding the lock named cvp_updateTdaTask_<tenant> with tryLock(0) stands in for a
        // running scheduled job. While it is held, the row must still be running after 2.5 s,
        // which shows the executor waits on this same lock.
        DLock scheduled = DLock.create("cvp_updateTdaTask_" + RequestContext.get().getTenantCode(), "定时任务的更新锁");
        assertTrue(scheduled.tryLock(0));
        try {
            TdaFlushDataExcutors.excuteTask(RequestContext.get());
            Thread.sleep(2500);
            assertEquals("running", row(id).getString("billstatus"));
        } finally {
            scheduled.unlock();
        }
        // Once the lock is released, the row is polled up to 100 times at 100 ms until it leaves
        // running.
        for (int i = 0; i < 100 && "running".equals(row(id).getString("billstatus")); i++) {
            Thread.sleep(100);
        }
        DynamicObject done = row(id);
        assertEquals("success", done.getString("billstatus"));
        assertEquals("比对完成", done.getString("progressinfo"));
        assertEquals(2, done.getInt("billdifnumber"));
        assertTrue(done.getBigDecimal("variationrate").doubleValue() > 0);
        assertTrue(CommonUtil.decodeString(done.getString("billtdaresult")).contains("Article 3: Delivery in 45 days."));
        // Image rows are keyed by the algorithm task id, and this comparison must store two of
        // them.
        assertEquals(2, QueryServiceHelper.query("cvp_tda_task_image", "id", new QFilter[]{new QFilter("taskid", "=", taskId)}).size());
    }

    @Test
    void errorAndCancelAreStoredAndReadBack() {
        for (String status : new String[]{"error", "cancel"}) {
            // A new number that the algorithm service never issued, so only the database handling
            // of a finished status is exercised.
            String taskId = String.valueOf(DB.genLongId("test"));
            Object id = TdaSamples.history(DB.genLongId("test"), taskId, "/b.pdf", "/c.pdf").getPkValue();
            BatchTaskInfoVO info = new BatchTaskInfoVO();
            info.setTaskId(taskId);
            info.setStatus(status);
            info.setProgress("已比对1页");
            TdaUtils.execNotRunningTask(info);
            assertEquals(status, row(id).getString("billstatus"));
            // An error status clears the progress info to an empty string, while cancel keeps the
            // reported progress.
            assertEquals("error".equals(status) ? "" : "已比对1页", row(id).getString("progressinfo"));
            // tdaQueryDataByDb reads the status back from the stored row rather than from the
            // algorithm service.
            assertEquals(status, TdaUtils.tdaQueryDataByDb(taskId, 0L).getStatus());
        }
    }

    @Test
    void scheduleCheckIsRefusedWithoutLicence() {
        TaskStatus status = TdaCheckScheduledTaskUtils.check();
        assertEquals("视觉识别-预置-差异分析后台自动更新任务,检测 无许可 任务不开启", status.getMessage());
        // The preset job row is also left with status "0" when the check refuses.
        assertEquals("0", BusinessDataServiceHelper.loadSingle("2LI/0HP0E032", "sch_job").getString("status"));
    }
}
