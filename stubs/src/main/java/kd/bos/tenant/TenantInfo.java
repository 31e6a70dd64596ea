// Stand-in for the Kingdee Cosmic platform (kd.bos): tenant information.
package kd.bos.tenant;

public class TenantInfo {
    private String name;

    public TenantInfo() {
    }

    public TenantInfo(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
