/*
 * Holds a processor's output for one sample: the value and display lines.
 */
package app.device.config.processing;

import java.util.ArrayList;
import java.util.List;

public class ProcessResult {

    public List<String> lines = new ArrayList<>();

    public double value = Double.NaN;
}
