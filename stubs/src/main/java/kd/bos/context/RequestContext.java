// Stand-in for the Kingdee Cosmic platform (kd.bos): the request context of the current thread (tenant, account, user, trace).
// A thread without one gets a new context of this host (tenant, account, user, root org from kd.bos.host.HostSettings).
package kd.bos.context;

import java.util.UUID;

import kd.bos.host.HostSettings;
import kd.bos.tenant.TenantInfo;

public class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private String tenantId;
    private String tenantCode;
    private String accountId;
    private long currUserId;
    private long orgId;
    private String traceId = UUID.randomUUID().toString().replace("-", "");
    private String requestId = UUID.randomUUID().toString();
    private String globalSessionId;
    private TenantInfo tenantInfo;

    public static RequestContext get() {
        RequestContext rc = CURRENT.get();
        return rc != null ? rc : create();
    }

    /** Makes rc the current context of this thread (null clears it). */
    public static void set(RequestContext rc) {
        if (rc == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(rc);
        }
    }

    public static RequestContext create() {
        RequestContext rc = new RequestContext();
        rc.tenantId = HostSettings.tenantId();
        rc.tenantCode = rc.tenantId;
        rc.accountId = HostSettings.accountId();
        rc.currUserId = HostSettings.userId();
        rc.orgId = HostSettings.rootOrgId();
        rc.globalSessionId = UUID.randomUUID().toString().replace("-", "");
        rc.tenantInfo = new TenantInfo(HostSettings.get("cvp.host.tenantname", rc.tenantId));
        set(rc);
        return rc;
    }

    public static RequestContext getOrCreate() {
        return get();
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getTenantCode() {
        return tenantCode;
    }

    public void setTenantCode(String tenantCode) {
        this.tenantCode = tenantCode;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getGlobalSessionId() {
        return globalSessionId;
    }

    public void setGlobalSessionId(String globalSessionId) {
        this.globalSessionId = globalSessionId;
    }

    public TenantInfo getTenantInfo() {
        return tenantInfo;
    }

    public void setTenantInfo(TenantInfo tenantInfo) {
        this.tenantInfo = tenantInfo;
    }
}
