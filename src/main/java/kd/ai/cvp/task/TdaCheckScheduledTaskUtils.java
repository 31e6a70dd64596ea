/*
 * Checks that a preset background update task for difference analysis can run, switches its
 * scheduling on, and returns a TaskStatus with a success flag and a message. It requires a
 * license, then confirms that a task definition record exists, then makes sure a job record and a
 * schedule record each have status "1". Each step ends the check early on failure, so the schedule
 * is touched only after the job step succeeds.
 */
package kd.ai.cvp.task;

import kd.ai.cvp.utils.LicenseUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class TdaCheckScheduledTaskUtils {
    private static Log LOGGER = LogFactory.getLog(TdaCheckScheduledTaskUtils.class);

    /**
     * 实体名称
     */
    private static final String SCH_TASK_DEFINE = "sch_taskdefine";
    private static final String SCH_TASK_DEFINE_ID = "2LEAXWCCA/7Z";

    private static final String SCH_JOB = "sch_job";
    private static final String SCH_JOB_ID = "2LI/0HP0E032";

    private static final String SCH_SCHEDULE = "sch_schedule";
    private static final String SCH_SCHEDULE_ID = "2LI3EN3FTJGW";

    private static final String ENABLE = "1";
    private static final String STATUS = "status";

    private TdaCheckScheduledTaskUtils(){

    }
    public static TaskStatus check(){
        LOGGER.info("视觉识别-预置-差异分析后台自动更新任务,检测 开始");
        boolean hasLicense = LicenseUtils.checkPureLicense();
        if(!hasLicense){
            String msg = "视觉识别-预置-差异分析后台自动更新任务,检测 无许可 任务不开启";
            LOGGER.info(msg);
            // Without a license the result is still reported as successful; the check just stops
            // without enabling anything.
            return new TaskStatus(true,msg);
        }

        try {
            // A null result and any load error both reach the same catch, so either case yields a
            // failure status with one message.
            DynamicObject schTaskDefine = BusinessDataServiceHelper.loadSingle(SCH_TASK_DEFINE_ID,SCH_TASK_DEFINE);
            if (schTaskDefine == null){
                throw new KDBizException("视觉识别-预置-差异分析后台自动更新任务结果类，不存在，请联系管理员");
            }
        }catch (Exception e){
            String msg="视觉识别-预置-差异分析后台自动更新任务结果类，不存在，请联系管理员";
            LOGGER.error(msg,e);
            return new TaskStatus(false,msg);
        }
        try {
            // A missing job record makes getString throw, and the catch reports this as a
            // nonexistent job.
            DynamicObject schJob = BusinessDataServiceHelper.loadSingle(SCH_JOB_ID,SCH_JOB);
            String jobStatus = schJob.getString(STATUS);
            // A write happens only when the status is not "1", so repeated calls leave an enabled
            // job alone. The stored status is saved first, and then the schedule manager enables
            // the job under the same ID.
            if (!ENABLE.equalsIgnoreCase(jobStatus)){
                schJob.set(STATUS,ENABLE);
                SaveServiceHelper.update(schJob);
                ScheduleManager scheduleManager = ServiceFactory.getService(ScheduleManager.class);
                scheduleManager.enableJob(SCH_JOB_ID);
            }
        }catch (Exception e){
            String msg="视觉识别-预置-差异分析后台自动更新任务结果作业，不存在，请联系管理员";
            LOGGER.error(msg,e);
            return new TaskStatus(false,msg);
        }
        try {
            // Mirrors the job step for the schedule record, calling enableSchedule instead.
            DynamicObject schSchedule = BusinessDataServiceHelper.loadSingle(SCH_SCHEDULE_ID,SCH_SCHEDULE);
            String schStatus = schSchedule.getString(STATUS);
            if (!ENABLE.equalsIgnoreCase(schStatus)){
                schSchedule.set(STATUS,ENABLE);
                SaveServiceHelper.update(schSchedule);
                ScheduleManager scheduleManager = ServiceFactory.getService(ScheduleManager.class);
                scheduleManager.enableSchedule(SCH_SCHEDULE_ID);
            }
        }catch (Exception e){
            String msg="视觉识别-预置-差异分析后台自动更新任务结果计划，不存在，请联系管理员";
            LOGGER.error(msg,e);
            return new TaskStatus(false,msg);
        }
        // Reached only when all three steps passed.
        LOGGER.info("视觉识别-预置-差异分析后台自动更新任务,检测 完成");
        return new TaskStatus(true,"视觉识别-预置-差异分析后台自动更新任务,正常");
    }
}
