package common.factory;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import app.device.config.processing.BreathRateProcessor;
import app.device.config.processing.CuffMessageProcessor;
import app.device.config.processing.CuffProcessor;
import app.device.config.processing.EmptyProcessor;
import app.device.config.processing.OscillometricProcessor;
import app.device.config.processing.PeakAmplitudeBeatProcessor;
import app.device.config.processing.PeakAmplitudeProcessor;
import app.device.config.processing.Processor;
import app.device.config.processing.PulseRateProcessor;
import app.device.config.processing.StateProcessor;
import device.usb.SerialNumbered;
import java.util.List;
import ru.rl.rl4.R;

/**
 * Static factories: list dividers, lookups by serial number, and the signal processor that a
 * sensor's algorithm names.
 */
public final class DividerFactory {

    private DividerFactory() {
    }

    /**
     * A thin horizontal line to put between the rows of a list, with an id of its own so that a
     * ConstraintLayout's rows can be chained through it (the language list).
     */
    public static View createDivider(Context context) {
        View divider = new View(context);
        divider.setId(View.generateViewId());
        divider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                context.getResources().getDimensionPixelSize(R.dimen.divider_height)));
        divider.setBackgroundColor(context.getResources().getColor(R.color.divider));
        return divider;
    }

    /** A thin vertical line to put between the items of a horizontal row. */
    public static View createVerticalDivider(Context context) {
        View divider = new View(context);
        divider.setLayoutParams(new LinearLayout.LayoutParams(
                context.getResources().getDimensionPixelSize(R.dimen.divider_height), LinearLayout.LayoutParams.MATCH_PARENT));
        divider.setBackgroundColor(context.getResources().getColor(R.color.divider));
        return divider;
    }

    /** The first device whose serial number is the given code, or null. */
    public static <T extends SerialNumbered> T findByCode(List<T> devices, String code) {
        for (T device : devices) {
            if (code.equals(device.getSerialNumber())) {
                return device;
            }
        }
        return null;
    }

    public static <T extends SerialNumbered> T findDevice(List<T> devices, String code) {
        return findByCode(devices, code);
    }

    /**
     * The processor that the algorithm names: the processor's class name without "Processor"
     * (BreathRateA, B and C select the breath rate variants). No algorithm gives null.
     */
    public static Processor create(String algorithm) {
        if (algorithm == null || algorithm.isEmpty()) {
            return null;
        }
        switch (algorithm) {
            case "BreathRateA":
            case "BreathRateB":
            case "BreathRateC":
                return new BreathRateProcessor(algorithm);
            case "Cuff":
                return new CuffProcessor(algorithm);
            case "CuffMessage":
                return new CuffMessageProcessor(algorithm);
            case "Oscillometric":
                return new OscillometricProcessor(algorithm);
            case "PeakAmplitude":
                return new PeakAmplitudeProcessor(algorithm);
            case "PeakAmplitudeBeat":
                return new PeakAmplitudeBeatProcessor(algorithm);
            case "PulseRate":
                return new PulseRateProcessor(algorithm);
            case "State":
                return new StateProcessor(algorithm);
            default:
                return new EmptyProcessor(algorithm);
        }
    }
}
