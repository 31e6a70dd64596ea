// Stand-in for the Kingdee Cosmic platform (kd.bos): storage paths of attachment and image files:
// /<tenant>/<account>/<yyyyMM>/<app>/<entity>/<pk>/attachments/<file> and /<tenant>/<account>/<yyyyMM>/<entity>/images/<file>.
package kd.bos.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class FileNameUtils {
    private FileNameUtils() {
    }

    public static String getAttachmentFileName(String tenantId, String accountId, String appId, String entityNumber,
            Object pkId, String fileName) {
        return String.join("/", "", tenantId, accountId, month(), appId, entityNumber, String.valueOf(pkId), "attachments", fileName);
    }

    public static String getBillImageFileName(String tenantId, String accountId, String entityNumber, String fileName) {
        return String.join("/", "", tenantId, accountId, month(), entityNumber, "images", fileName);
    }

    private static String month() {
        return new SimpleDateFormat("yyyyMM").format(new Date());
    }
}
