package kd.epm.eb.common.utils;

public class IDUtils {

    /**
     * A number or a numeric string as a long id.
     */
    public static Long toLong(Object id) {
        // Null or a non-numeric string throws NumberFormatException. A fractional Number is
        // truncated.
        return id instanceof Number ? ((Number) id).longValue() : Long.valueOf(String.valueOf(id));
    }
}
