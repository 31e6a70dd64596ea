/*
 * Exposes the address that LicenseUtils.getMcConfigIp returns; the private constructor blocks
 * instantiation.
 */
package kd.ai.cvp.utils;

/**
 * MC配置读取工具类
 */
public final class OcrMCUtils {

    private OcrMCUtils() {
    }

    /**
     * 获取mc配置的算法调度服务地址
     */
    public static String getOcrServiceIp() {
        return LicenseUtils.getMcConfigIp();
    }
}
