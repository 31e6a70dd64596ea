/*
 * Extends the FieldVO map holder with the form id, app id and data update type of a business
 * object, all kept as plain strings exactly as set.
 */
package kd.ai.cvp.entity.agentflow;

import java.io.Serializable;

/**
 * 触发器，业务对象节点
 */
public class BizObjFieldVO extends BaseFieldVO implements Serializable {

    /**
     * 	业务对象表单标识
     */
    private String bizFormId;

    /**
     * 业务对象应用标识
     */
    private String bizAppId;

    /**
     * 数据更新类型
     */
    private String dataUpdateType;

    public String getBizFormId() {
        return bizFormId;
    }

    public void setBizFormId(String bizFormId) {
        this.bizFormId = bizFormId;
    }

    public String getBizAppId() {
        return bizAppId;
    }

    public void setBizAppId(String bizAppId) {
        this.bizAppId = bizAppId;
    }

    public String getDataUpdateType() {
        return dataUpdateType;
    }

    /**
     * The setter stores any string, null included, and nothing here checks it against the type
     * strings of DataUpdateTypeEnum.
     */
    public void setDataUpdateType(String dataUpdateType) {
        this.dataUpdateType = dataUpdateType;
    }
}
