// Stand-in for the Kingdee Cosmic platform (kd.bos): platform services by interface (need the host).
package kd.bos.service;

public final class ServiceFactory {
    private ServiceFactory() {
    }

    public static <T> T getService(Class<T> type) {
        throw new UnsupportedOperationException("ServiceFactory.getService");
    }
}
