/*
 * Gives short string codes for where a file is stored: the temporary cache, the attachment service
 * or the image service.
 */
package kd.ai.cvp.common.Enum;

/**
 * 文件存储位置：临时文件缓存、附件服务、图片服务
 */
public enum StorageTypeEnum {
    TMP("tmp"),
    ATTACHMENT("att"),
    // 图片服务的编码在调用方不可见，按 tmp/att 的缩写方式取 img
    IMAGE("img");

    private final String type;

    StorageTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * Matching ignores case, so "ATT" and "att" both give ATTACHMENT. A null or unknown code
     * returns null.
     */
    public static StorageTypeEnum getStorageTypeEnum(String type) {
        for (StorageTypeEnum e : values()) {
            if (e.type.equalsIgnoreCase(type)) {
                return e;
            }
        }
        return null;
    }
}
