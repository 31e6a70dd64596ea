// Stand-in for the Kingdee Cosmic platform (kd.bos): multi-language resources; returns the given (Chinese) text.
package kd.bos.dataentity.resource;

public final class ResManager {
    private ResManager() {
    }

    public static String loadKDString(String text, String resId, String project, Object... args) {
        return text;
    }
}
