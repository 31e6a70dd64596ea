// Stand-in for the Kingdee Cosmic platform (kd.bos): sessions (need the host).
package kd.bos.session;

public final class SessionManager {
    private SessionManager() {
    }

    public static String getCSRFTokenValue(String globalSessionId) {
        throw new UnsupportedOperationException("SessionManager.getCSRFTokenValue");
    }
}
