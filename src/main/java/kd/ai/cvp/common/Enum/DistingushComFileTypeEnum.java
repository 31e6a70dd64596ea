/*
 * Lists the file suffixes accepted for recognition. IMAGE packs several suffixes into one
 * comma-separated string, so it must be split before comparing.
 */
package kd.ai.cvp.common.Enum;

/**
 * OCR识别支持的文件后缀（IMAGE 同 CommonUtil.SUPPORT_IMAGE_TYPE）
 */
public enum DistingushComFileTypeEnum {
    PDF("pdf"),
    IMAGE("jpg,jpeg,png,bmp");

    private final String vlaue;

    DistingushComFileTypeEnum(String vlaue) {
        this.vlaue = vlaue;
    }

    public String getVlaue() {
        return vlaue;
    }
}
