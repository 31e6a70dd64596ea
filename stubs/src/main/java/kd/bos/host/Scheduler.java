// Stand-in for the Kingdee Cosmic platform: the host's scheduler. It administers jobs and schedules (rows of sch_job and
// sch_schedule: enabling sets status "1") and runs a task: an AbstractTask subclass's execute(RequestContext.get(), {}).
package kd.bos.host;

import java.util.HashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class Scheduler implements ScheduleManager {
    public static final Scheduler INSTANCE = new Scheduler();
    private static final Log LOG = LogFactory.getLog(Scheduler.class);

    private Scheduler() {
    }

    @Override
    public void enableJob(String jobId) {
        enable("sch_job", jobId);
    }

    @Override
    public void enableSchedule(String scheduleId) {
        enable("sch_schedule", scheduleId);
    }

    private static void enable(String entity, String id) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle(id, entity);
        if (row == null) {
            throw new KDBizException("调度数据不存在：" + entity + " " + id);
        }
        row.set("status", "1");
        SaveServiceHelper.update(row);
        LOG.info("调度已启用：{} {}", entity, id);
    }

    /** Runs the task class once in this thread with the current request context. */
    public static void runTask(String className) throws ReflectiveOperationException {
        AbstractTask task = (AbstractTask) Class.forName(className).getDeclaredConstructor().newInstance();
        LOG.info("执行调度任务：{}", className);
        task.execute(RequestContext.get(), new HashMap<>());
    }
}
