// Stand-in for the Kingdee Cosmic platform (kd.bos): platform services by interface: the scheduler's administration
// (kd.bos.host.Scheduler) and the code rule service (running numbers of CodeRuleServiceHelper).
package kd.bos.service;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.host.Scheduler;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

public final class ServiceFactory {
    private ServiceFactory() {
    }

    public static <T> T getService(Class<T> type) {
        if (type == ScheduleManager.class) {
            return type.cast(Scheduler.INSTANCE);
        }
        if (type == ICodeRuleService.class) {
            ICodeRuleService codeRules = (entity, dataEntity, orgId) -> CodeRuleServiceHelper.getNumber(
                    CodeRuleServiceHelper.getCodeRule(entity, dataEntity, orgId), dataEntity);
            return type.cast(codeRules);
        }
        // Other interfaces throw here; the platform serves many more.
        throw new UnsupportedOperationException("ServiceFactory.getService " + type.getName());
    }
}
