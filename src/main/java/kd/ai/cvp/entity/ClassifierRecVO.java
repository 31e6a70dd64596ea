/*
 * Request body for a classifier recognition call, carrying a file path, a business object and the
 * code of the combined recognizer. The ApiModel and ApiParam annotations describe these fields to
 * the open API layer.
 */
package kd.ai.cvp.entity;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * No serialVersionUID is declared, so the serialization id is computed from the class shape and
 * changes whenever fields change.
 */
@ApiModel
public class ClassifierRecVO implements Serializable {
    @ApiParam(value = "苍穹文件路径")
    private String fileUrl;
    @ApiParam(value = "业务对象")
    private String businessObject;
    @ApiParam(value = "组合识别器编码")
    private String classifierNumber;

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public String getBusinessObject() {
        return businessObject;
    }

    public void setBusinessObject(String businessObject) {
        this.businessObject = businessObject;
    }

    public String getClassifierNumber() {
        return classifierNumber;
    }

    public void setClassifierNumber(String classifierNumber) {
        this.classifierNumber = classifierNumber;
    }
}
