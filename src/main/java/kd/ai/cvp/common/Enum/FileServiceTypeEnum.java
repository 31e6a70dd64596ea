/*
 * Names the two file services a file can live in. The constants carry no code, only their names.
 */
package kd.ai.cvp.common.Enum;

/**
 * 文件服务类型：图片服务、附件服务
 */
public enum FileServiceTypeEnum {
    IMAGE_FILE_SERVICE,
    ATTACHMENT_FILE_SERVICE
}
