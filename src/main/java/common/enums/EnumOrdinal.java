package common.enums;

/**
 * Turns a one-based enum value into its zero-based ordinal.
 */
public final class EnumOrdinal {

    private EnumOrdinal() {
    }

    public static int of(int value) {
        return value - 1;
    }
}
