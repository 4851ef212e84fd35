package kd.bos.context;

/** Stand-in for the platform (kd.bos): in-memory, only the members this project calls. */
public class RequestContext {

    /**
     * One shared instance with user 10 and org 100 serves every caller here, whereas on the
     * platform it carries the logged-in user's request.
     */
    private static RequestContext current = new RequestContext();

    private long userId = 10L;
    private long orgId = 100L;
    private String accountId;

    public static RequestContext get() {
        return current;
    }

    public static void reset() {
        current = new RequestContext();
    }

    public String getUserId() {
        return String.valueOf(userId);
    }

    public long getCurrUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }
}
