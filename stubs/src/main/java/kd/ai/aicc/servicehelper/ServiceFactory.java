// Stand-in for the AI platform's LLM gateway app (ai/aicc): its microservice factory, which
// DispatchServiceHelper.invokeBizService("ai", "aicc", service, ...) asks for the service by name. Only AiccService is offered.
package kd.ai.aicc.servicehelper;

import kd.bos.exception.KDBizException;

public final class ServiceFactory {
    private ServiceFactory() {
    }

    public static Object getService(String serviceName) {
        if ("AiccService".equals(serviceName)) {
            return new AiccService();
        }
        throw new KDBizException("服务" + serviceName + "不存在。");
    }
}
