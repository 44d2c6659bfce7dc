// Stand-in for the Cosmic platform's RequestContext: the current user, tenant and account, per thread with a shared default.
package kd.bos.context;

public class RequestContext {

    private static volatile RequestContext defaultContext = new RequestContext();

    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private long currUserId = 1L;

    private String tenantId = "tenant";

    private String accountId = "account";

    public static RequestContext get() {
        RequestContext context = CURRENT.get();
        return context == null ? defaultContext : context;
    }

    public static RequestContext getOrCreate() {
        return get();
    }

    public static void set(RequestContext context) {
        CURRENT.set(context);
    }

    public static RequestContext copyAndSet(RequestContext context) {
        RequestContext copy = new RequestContext();
        copy.currUserId = context.currUserId;
        copy.tenantId = context.tenantId;
        copy.accountId = context.accountId;
        CURRENT.set(copy);
        return copy;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public String getUserId() {
        return String.valueOf(currUserId);
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }
}
