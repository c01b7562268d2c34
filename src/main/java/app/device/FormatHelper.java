/*
 * Holds two precompiled patterns for checking numeric text; getInstance throws until the static
 * instance field is assigned.
 */
package app.device;

import java.util.regex.Pattern;

public class FormatHelper {
    public static FormatHelper instance;
    /**
     * Optional minus, then an integer part without leading zeros, then an optional comma and
     * digits, and the whole number may be empty: "-0,5", "12,", "-" and "" match, but "01" does
     * not.
     */
    public final Pattern decimalPattern = Pattern.compile("^-?((0|[1-9]\\d*)(,\\d*)?)?$");
    /**
     * A positive integer without a leading zero, or empty text; "0" does not match.
     */
    public final Pattern integerPattern = Pattern.compile("^([1-9]\\d*)?$");

    public synchronized static FormatHelper getInstance(){
        if(instance == null) throw new RuntimeException("FormatHelper not initialized");
        return instance;
    }


}
