package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;

/** Stand-in for the platform (kd.bos): in-memory, only the members this project calls. */
public class UserServiceHelper {

    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }
}
