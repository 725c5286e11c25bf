package kd.bos.servicehelper;

/** Host platform stand-in: time service: this machine's clock. */
public class TimeServiceHelper {

    public static long getTimeStamp() {
        return System.currentTimeMillis();
    }
}
