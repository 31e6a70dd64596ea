// Stand-in for a business app (cloud demo, app biz) that has CVP call it back when a task ends: its microservice
// factory, which DispatchServiceHelper.invokeBizService("demo", "biz", service, ...) asks for the service by name.
// Only BizCallBackService is offered.
package kd.demo.biz.servicehelper;

import kd.bos.exception.KDBizException;

public final class ServiceFactory {
    private ServiceFactory() {
    }

    public static Object getService(String serviceName) {
        if ("BizCallBackService".equals(serviceName)) {
            return new BizCallBackService();
        }
        throw new KDBizException("服务" + serviceName + "不存在。");
    }
}
