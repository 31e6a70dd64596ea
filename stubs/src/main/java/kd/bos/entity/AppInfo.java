// Stand-in for the Kingdee Cosmic platform (kd.bos): information on an installed app.
package kd.bos.entity;

public class AppInfo {
    private String appId;

    public AppInfo() {
    }

    public AppInfo(String appId) {
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
