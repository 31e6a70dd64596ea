// Stand-in for the Kingdee Cosmic platform: the host's settings (Cosmic's MC configuration), read from JVM system
// properties with defaults that work on this machine.
package kd.bos.host;

import java.io.File;

public final class HostSettings {

    private HostSettings() {
    }

    public static String get(String key, String def) {
        String v = System.getProperty(key);
        return v == null || v.trim().isEmpty() ? def : v.trim();
    }

    public static String tenantId() {
        return get("cvp.host.tenant", "cvptenant");
    }

    public static String accountId() {
        return get("cvp.host.account", "1000000000000000");
    }

    public static long userId() {
        return Long.parseLong(get("cvp.host.user", "1"));
    }

    /** The root organisation (Cosmic's is 100000). */
    public static long rootOrgId() {
        return Long.parseLong(get("cvp.host.rootorg", "100000"));
    }

    /** Folder for files, attachments and the launcher's database. */
    public static File dataDir() {
        File dir = new File(get("cvp.host.datadir", "data"));
        dir.mkdirs();
        return dir;
    }

    /** In memory unless set (the launcher sets a file database under the data folder). */
    public static String dbUrl() {
        return get("cvp.host.dburl", "jdbc:h2:mem:cvp;DB_CLOSE_DELAY=-1");
    }

    /** Port of the algorithm service stand-in; 0 takes any free port. */
    public static int algoPort() {
        return Integer.parseInt(get("cvp.host.algoport", "0"));
    }

    /** Signing key pair shared by cvp_service_auth_config (id 1) and the algorithm service stand-in. */
    public static String clientId() {
        return get("cvp.host.clientid", "cvp-client");
    }

    public static String clientSecret() {
        return get("cvp.host.clientsecret", "cvp-secret-for-this-host");
    }
}
