package app.theme;

import java.util.HashMap;

import app.util.NumberUtil;

/**
 * Shows unit abbreviations in the current language. unitKeys maps each abbreviation, as the
 * sensor configurations write it, to its string resource name; unitNames maps it to the text
 * resolved from that resource (both filled at start).
 */
public final class TextFormatter {

    public static final HashMap<String, String> unitKeys = new HashMap<>();
    public static final HashMap<String, String> unitNames = new HashMap<>();

    private TextFormatter() {
    }

    /** The unit's name in the current language; a unit not known as a whole goes through format. */
    public static String formatUnit(String unit) {
        if (unit == null) {
            return null;
        }
        String name = unitNames.get(unit);
        return name != null ? name : format(unit);
    }

    /** A text of words separated by spaces, each known unit among them in the current language. */
    public static String format(String text) {
        if (text == null) {
            return null;
        }
        String[] words = text.split(" ", -1);
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < words.length; i++) {
            String name = unitNames.get(words[i]);
            builder.append(i == 0 ? "" : " ").append(name != null ? name : words[i]);
        }
        return builder.toString();
    }

    /** A value followed by its unit, the unit in the current language. */
    public static String formatValue(String value) {
        return format(value);
    }

    /** A number as the screens show it: the locale's decimal separator, no grouping. */
    public static String formatValue(double value) {
        return NumberUtil.format(value);
    }
}
