/*
 * Holds four strings that name a cloud, an app, a service and a method, which together identify a
 * callback target. No field is validated or given a default, so each stays null until it is set.
 */
package kd.ai.cvp.entity;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so the stream id is derived from the class structure and shifts
 * when fields are added or renamed.
 */
public class ComplexDocCallBackVO implements Serializable {
    /**
     * The trailing note labels the whole group of four fields as callback information, not just
     * this one.
     */
    private String bizCloudId;                //回调信息
    private String bizAppId;
    private String bizCallBackService;
    private String bizCallBackMethod;

    public String getBizCloudId() {
        return bizCloudId;
    }

    public void setBizCloudId(String bizCloudId) {
        this.bizCloudId = bizCloudId;
    }

    public String getBizAppId() {
        return bizAppId;
    }

    public void setBizAppId(String bizAppId) {
        this.bizAppId = bizAppId;
    }

    public String getBizCallBackService() {
        return bizCallBackService;
    }

    public void setBizCallBackService(String bizCallBackService) {
        this.bizCallBackService = bizCallBackService;
    }

    public String getBizCallBackMethod() {
        return bizCallBackMethod;
    }

    public void setBizCallBackMethod(String bizCallBackMethod) {
        this.bizCallBackMethod = bizCallBackMethod;
    }
}
