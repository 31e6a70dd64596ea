/*
 * Resolves a micro-service name to an implementation class name from a fixed table and creates a
 * new instance by reflection on every call.
 */
package kd.ai.cvp.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 视觉识别微服务工厂：服务名 -> 实现类
 */
public final class ServiceFactory {

    /**
     * Filled once in the static block and only read afterwards.
     */
    private static final Map<String, String> SERVICE_MAP = new HashMap<>(16);

    static {
        SERVICE_MAP.put("OcrService", "kd.ai.cvp.mservice.OcrServiceImpl");
        SERVICE_MAP.put("OcrClassifierService", "kd.ai.cvp.mservice.OcrClassifierServiceImpl");
        SERVICE_MAP.put("AgentFlowService", "kd.ai.cvp.mservice.AgentFlowServiceImpl");
        SERVICE_MAP.put("OcrQuickDocDiffService", "kd.ai.cvp.mservice.OcrQuickDocDiffServiceImpl");
        SERVICE_MAP.put("OcrTemplateFiledsService", "kd.ai.cvp.mservice.OcrTemplateFiledsServiceImpl");
    }

    private ServiceFactory() {
    }

    /**
     * Unknown names and classes that cannot be loaded or instantiated both become KDBizException
     * naming the service; the reflective exception is not passed on. Callers receive Object and
     * must cast it to the expected implementation.
     */
    public static Object getService(String serviceName) {
        String className = SERVICE_MAP.get(serviceName);
        if (className == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("服务%s不存在。", "ServiceFactory_0", "ai-cvp-common"), serviceName));
        }
        try {
            return Class.forName(className).newInstance();
        } catch (ReflectiveOperationException e) {
            throw new KDBizException(String.format(ResManager.loadKDString("服务%s创建失败。", "ServiceFactory_1", "ai-cvp-common"), serviceName));
        }
    }
}
