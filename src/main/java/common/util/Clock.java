package common.util;

import java.util.List;

/**
 * Small static helpers for the current time, string building and list access.
 */
public final class Clock {

    private Clock() {
    }

    /** The wall-clock time in milliseconds, as System.currentTimeMillis. */
    public static long now() {
        return System.currentTimeMillis();
    }

    public static StringBuilder newBuilder(String start) {
        return new StringBuilder(start);
    }

    public static String concat(Object... parts) {
        StringBuilder builder = new StringBuilder();
        for (Object part : parts) {
            builder.append(part);
        }
        return builder.toString();
    }

    /** The n-th element counted from the end: 1 is the last one. */
    public static Object fromEnd(List<?> list, int n) {
        return list.get(list.size() - n);
    }

    public static Object getFromEnd(List<?> list, int n) {
        return fromEnd(list, n);
    }
}
