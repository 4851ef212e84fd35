package kd.bos.servicehelper;

import java.util.Date;

/** Stand-in for the platform (kd.bos): in-memory, only the members this project calls. */
public class TimeServiceHelper {

    public static Date now() {
        return new Date();
    }
}
