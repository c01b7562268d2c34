/*
 * Derives a pulse rate from upward crossings of the coefD level. Each crossing more than 0.1 after
 * the previous one, measured as sample count times getSamplingFrequency(), adds an interval. From
 * the second interval on, the output is 60 over the mean of recent intervals.
 */
package app.device.config.processing;

import app.core.Channel;
import java.util.ArrayList;
import java.util.List;

public class PulseRateProcessor extends Processor {

    public int lastPeakIndex = -1;
    public List<Double> intervals = new ArrayList<>();

    public PulseRateProcessor(String name) {
        super(name);
    }

    @Override
    public ProcessResult process(double currentValue, Channel channel) {
        ProcessResult processResult = new ProcessResult();

        // A crossing needs the previous buffered value at or below the level and this sample above
        // it; reading writePos - 2 requires at least two written samples.
        if ( channel.filteredBuffer[channel.writePos - 2] <= channel.getCoefD() && currentValue > channel.getCoefD() ) {
            if (lastPeakIndex != -1) {
                if ( (channel.writePos - 1 - lastPeakIndex) * channel.getSamplingFrequency() > 0.1) {
                    double time = (channel.writePos - 1 - lastPeakIndex) * channel.getSamplingFrequency();
                    intervals.add(time);

                    if (intervals.size() > 1) {
                        double intAverage = 0;
                        int count = 0;
                        int i = intervals.size() - 1;
                        // i stops above 0, so the first stored interval is never averaged; up to
                        // 10 of the newest are used, e.g. with 3 intervals only entries 2 and 1.
                        while (i > 0 && count < 10) {
                            intAverage += intervals.get(i);
                            count++;
                            i--;
                        }

                        intAverage /= count;

                        processResult.value = 60.0 / intAverage;
                    }
                }
            }

            // Updated on every crossing, including ones too close to be recorded, so a rejected
            // crossing restarts the next interval.
            lastPeakIndex = channel.writePos - 1;
        }

        return processResult;
    }
}
