// Stand-in for the Kingdee Cosmic platform (kd.bos): calls of apps' microservices. invokeBizService(cloud, app, ...) takes
// the service from kd.<cloud>.<app>.servicehelper.ServiceFactory.getService(name), invokeBOSService(app, ...) from
// kd.bos.<app>.servicehelper.ServiceFactory, and calls the public method of that name and argument count (arguments
// that are not of the parameter's type are converted as JSON values, e.g. Integer -> long, JSONObject -> Map/bean).
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;

import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.exception.KDBizException;

public final class DispatchServiceHelper {
    private DispatchServiceHelper() {
    }

    public static <T> T invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        return invoke("kd." + cloudId + "." + appId + ".servicehelper.ServiceFactory", serviceName, methodName, params);
    }

    public static <T> T invokeBOSService(String appId, String serviceName, String methodName, Object... params) {
        return invoke("kd.bos." + appId + ".servicehelper.ServiceFactory", serviceName, methodName, params);
    }

    @SuppressWarnings("unchecked")
    private static <T> T invoke(String factory, String serviceName, String methodName, Object[] params) {
        Object[] args = params == null ? new Object[0] : params;
        Object service;
        try {
            service = Class.forName(factory).getMethod("getService", String.class).invoke(null, serviceName);
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException e) {
            throw new KDBizException("微服务工厂不存在：" + factory);
        } catch (InvocationTargetException e) {
            throw rethrow(e);
        }
        for (Method m : service.getClass().getMethods()) {
            if (m.getName().equals(methodName) && m.getParameterCount() == args.length) {
                Type[] types = m.getGenericParameterTypes();
                Class<?>[] classes = m.getParameterTypes();
                Object[] actual = new Object[args.length];
                for (int i = 0; i < args.length; i++) {
                    actual[i] = args[i] == null || (!classes[i].isPrimitive() && classes[i].isInstance(args[i])) ? args[i]
                            : TypeUtils.cast(args[i], types[i], ParserConfig.getGlobalInstance());
                }
                try {
                    return (T) m.invoke(service, actual);
                } catch (IllegalAccessException e) {
                    throw new KDBizException("微服务方法不可调用：" + serviceName + "#" + methodName);
                } catch (InvocationTargetException e) {
                    throw rethrow(e);
                }
            }
        }
        throw new KDBizException("微服务方法不存在：" + serviceName + "#" + methodName + "(" + args.length + "个参数)");
    }

    private static RuntimeException rethrow(InvocationTargetException e) {
        Throwable t = e.getTargetException();
        return t instanceof RuntimeException ? (RuntimeException) t : new KDBizException(String.valueOf(t));
    }
}
