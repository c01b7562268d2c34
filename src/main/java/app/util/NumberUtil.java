/*
 * Number helpers: rounding to decimal places or to significant fractional digits, and locale-aware
 * formatting through one shared DecimalFormat. It also converts between numbers and byte arrays
 * little-endian, with readShort and readInt also reading big-endian.
 */
package app.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class NumberUtil {
    /**
     * Pattern "0" with up to 340 fraction digits prints every digit of a double without grouping
     * or forced decimals, using the default locale's decimal separator; the static block builds
     * it.
     */
    public static DecimalFormat formatter;


    public static double roundDecimals(double d, int accuracy, boolean isSignifikant) {
        if (!isFinite(d)) {
            return d;
        }

        // Plain mode rounds to a number of decimal places: 3.14159 with accuracy 2 becomes
        // 314.159, rounds to 314 and divides back to 3.14.
        if (!isSignifikant) {
            double pow = Math.pow(10, accuracy);
            return ((double) Math.round(d * pow)) / pow;
        }

        boolean isNegative = false;
        if (d < 0) {
            isNegative = true;
        }
        // Significant mode keeps the integer part and rounds only the fraction to `accuracy`
        // significant digits. For 12.00347 and accuracy 2, the fraction 0.00347 is scaled by 0.01
        // to 0.347, rounded to 0.35 and scaled back to 0.0035, giving about 12.0035. The sign is
        // restored afterwards.
        double decimals = Math.abs(d) - Math.floor(Math.abs(d));
        if (decimals != 0) {
            double log10 = Math.pow(10, 1 + Math.floor(Math.log10(decimals)));
            decimals = NumberUtil.roundDecimals(decimals / log10, accuracy, false);
            decimals = decimals * log10;
        }

        double rounded = Math.floor(Math.abs(d)) + decimals;
        if (isNegative) {
            rounded = -1 * rounded;
        }
        return rounded;
    }

    public static String format(double value) {
        return formatter.format(value);
    }

    public static double bytesToDouble(byte[] value) {
        // Reads the first eight bytes little-endian, byte 0 being least significant; bytesToFloat
        // does the same with four.
        return Double.longBitsToDouble(0 | ((value[7] & 0xffL) << 56) | ((value[6] & 0xffL) << 48) | ((value[5] & 0xffL) << 40) | ((value[4] & 0xffL) << 32) | ((value[3] & 0xffL) << 24) | ((value[2] & 0xffL) << 16) | ((value[1] & 0xffL) << 8) | ((value[0] & 0xffL) << 0));
    }

    public static float bytesToFloat(byte[] value) {
        return Float.intBitsToFloat(0 | ((value[3] & 0xff) << 24) | ((value[2] & 0xff) << 16) | ((value[1] & 0xff) << 8) | ((value[0] & 0xff) << 0));
    }

    public static int bytesToInt(byte[] value) {
        int ret = 0;
        for (int i = 0; i < value.length; i++) {
            // Little-endian over the whole array, so {0x34, 0x12} gives 0x1234.
            ret |= ((value[i] & 0xff) << (i * 8));
        }
        return ret;
    }

    public static boolean isFinite(double value) {
        return !Double.isNaN(value) && !Double.isInfinite(value);
    }

    public static void putShortLE(byte[] target, int offset, int value) {
        for (int i = 0; i <= 1; i++) {
            int shift = i * 8;
            target[offset++] = (byte) ((value >> shift) & 0xff);
        }
    }

    /**
     * Writes the byteCount low bytes of value little-endian, starting at offset.
     */
    public static void putIntBytes(byte[] target, int byteCount, int offset, int value) {
        for (int i = 0; i < byteCount; i++) {
            int shift = i * 8;
            target[offset++] = (byte) ((value >> shift) & 0xff);
        }
    }

    public static String formatRounded(double value, int accuracy, boolean mode) {
        return formatter.format(roundDecimals(value, accuracy, mode));
    }

    public static byte[] doubleToBytes(double x) {
        long value = Double.doubleToRawLongBits(x);
        byte[] bytes = new byte[Double.BYTES];

        bytes[0] = (byte) (value >> 0 & 0xFF);
        bytes[1] = (byte) (value >> 8 & 0xFF);
        bytes[2] = (byte) (value >> 16 & 0xFF);
        bytes[3] = (byte) (value >> 24 & 0xFF);
        bytes[4] = (byte) (value >> 32 & 0xFF);
        bytes[5] = (byte) (value >> 40 & 0xFF);
        bytes[6] = (byte) (value >> 48 & 0xFF);
        bytes[7] = (byte) (value >> 56 & 0xFF);

        return bytes;
    }

    public static byte[] floatToBytes(float x) {
        int value = Float.floatToRawIntBits(x);
        byte[] bytes = new byte[Float.BYTES];

        bytes[0] = (byte) (value >> 0 & 0xFF);
        bytes[1] = (byte) (value >> 8 & 0xFF);
        bytes[2] = (byte) (value >> 16 & 0xFF);
        bytes[3] = (byte) (value >> 24 & 0xFF);

        return bytes;
    }

    public static byte[] intToBytes(int value) {
        byte[] bytes = new byte[Integer.BYTES];
        for (int i = 0; i < Integer.BYTES; i++) {
            int shift = i * 8;
            bytes[i] = (byte) (value >> shift & 0xFF);
        }
        return bytes;
    }

    public static int readShort(byte[] buffer, int offset, boolean little) {
        int char1 = buffer[offset + 1] & 0xFF;
        int char2 = buffer[offset + 0] & 0xFF;
        // The char cast keeps the result unsigned, 0 to 65535: bytes {0x34, 0x12} read
        // little-endian give 0x1234 and big-endian 0x3412.
        return (char) (little ? char2 | (char1 << 8) : (char2 << 8 | char1));
    }

    public static int readInt(byte[] buffer, int offset, boolean little) {
        if (little) {
            int shift = 0, value = 0;
            for (int i = 0; i < 4; i++) {
                // Each byte lands on its own eight bits, so adding gives the same result as OR;
                // byte 0 is lowest when little and highest otherwise.
                value += (buffer[i + offset] & 0xFF) << shift;
                shift += 8;
            }
            return value;
        } else {
            int value = 0;
            for (int i = 0; i < 4; i++) {
                value += (buffer[i + offset] & 0xFF) << (3 - i) * 8;
            }
            return value;
        }
    }

    static {
        formatter = new DecimalFormat("0", DecimalFormatSymbols.getInstance(Locale.getDefault()));
        formatter.setMaximumFractionDigits(340);
    }
}
