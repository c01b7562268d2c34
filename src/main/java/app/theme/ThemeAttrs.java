/*
 * Four two-element int arrays of attribute ids; each Alt array holds the same two values as its
 * counterpart without the suffix.
 */
package app.theme;

public final class ThemeAttrs
{
    public static final int[] primaryAttrs = new int[]{
            2130969078,
            2130969079
    };
    public static final int[] secondaryAttrs = new int[]{
            2130968870,
            2130968871
    };
    public static final int[] secondaryAttrsAlt = new int[]{
            2130968870,
            2130968871
    };
    public static final int[] primaryAttrsAlt = new int[]{
            2130969078,
            2130969079
    };
}
