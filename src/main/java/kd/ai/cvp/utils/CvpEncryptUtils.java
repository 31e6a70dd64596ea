/*
 * Wraps CommonUtil.decodeString so that any exception is logged and turned into a null return;
 * callers must check for null instead of catching.
 */
package kd.ai.cvp.utils;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 加解密工具类
 */
public final class CvpEncryptUtils {

    private static final Log logger = LogFactory.getLog(CvpEncryptUtils.class);

    private CvpEncryptUtils() {
    }

    /**
     * 默认方式解密，失败返回null
     */
    public static String decodeDefault(String encrypted) {
        try {
            return CommonUtil.decodeString(encrypted);
        } catch (Exception e) {
            logger.error("解密失败", e);
            return null;
        }
    }
}
