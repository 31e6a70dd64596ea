// Stand-in for the Kingdee Cosmic platform (kd.bos): calls of other apps' microservices (needs the host's dispatcher).
package kd.bos.servicehelper;

public final class DispatchServiceHelper {
    private DispatchServiceHelper() {
    }

    public static <T> T invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        throw new UnsupportedOperationException("DispatchServiceHelper.invokeBizService");
    }

    public static <T> T invokeBOSService(String appId, String serviceName, String methodName, Object... params) {
        throw new UnsupportedOperationException("DispatchServiceHelper.invokeBOSService");
    }
}
