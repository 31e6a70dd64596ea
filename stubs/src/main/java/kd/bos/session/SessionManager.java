// Stand-in for the Kingdee Cosmic platform (kd.bos): sessions; the CSRF token of a session is derived from its id.
package kd.bos.session;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class SessionManager {
    private SessionManager() {
    }

    public static String getCSRFTokenValue(String globalSessionId) {
        return UUID.nameUUIDFromBytes(String.valueOf(globalSessionId).getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
    }
}
