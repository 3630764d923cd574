package kd.bos.context;

/**
 * Stand-in for the Cosmic platform's request context: one current user and org, set by the runner or a test.
 */
public class RequestContext {

    /**
     * Every caller on every thread gets this one instance in this stub, whereas the platform keeps
     * a separate context for each request thread.
     */
    private static final RequestContext CURRENT = new RequestContext();

    private long currUserId = 1L;
    private long orgId = 1L;
    private String userName = "admin";
    private String accountId = "cas";
    private String client = "web";
    private String loginIP = "localhost";
    private String traceId = "trace";

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public String getUserId() {
        return String.valueOf(currUserId);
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

    public String getUserName() {
        return userName;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getClient() {
        return client;
    }

    public void setClient(String client) {
        this.client = client;
    }

    public String getLoginIP() {
        return loginIP;
    }

    public void setLoginIP(String loginIP) {
        this.loginIP = loginIP;
    }

    public String getTraceId() {
        return traceId;
    }
}
