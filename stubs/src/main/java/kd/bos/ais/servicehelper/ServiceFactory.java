// Stand-in for the Kingdee Cosmic AIS app (bos/ais): its microservice factory, which DispatchServiceHelper.invokeBOSService
// ("ais", service, ...) asks for the service by name. Only AisEntityService is offered.
package kd.bos.ais.servicehelper;

import kd.bos.exception.KDBizException;

public final class ServiceFactory {
    private ServiceFactory() {
    }

    public static Object getService(String serviceName) {
        if ("AisEntityService".equals(serviceName)) {
            return new AisEntityService();
        }
        throw new KDBizException("服务" + serviceName + "不存在。");
    }
}
