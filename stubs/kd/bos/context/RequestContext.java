package kd.bos.context;

/** Host platform stand-in: request context: the signed-in user, set by the host. */
public class RequestContext {

    private static final RequestContext current = new RequestContext();
    private long currUserId;

    public static RequestContext get() {
        return current;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }
}
