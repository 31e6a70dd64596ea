// Stand-in for the Kingdee Cosmic platform (kd.bos): the scheduler's job/schedule administration.
package kd.bos.schedule.api;

public interface ScheduleManager {
    void enableJob(String jobId);

    void enableSchedule(String scheduleId);
}
