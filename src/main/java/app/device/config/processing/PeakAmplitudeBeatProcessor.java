/*
 * Outputs, on each call, the largest absolute filtered value over about the last second of the
 * channel's buffer, ignoring the sample passed in. E.g. a period of 0.004 s reaches 250 samples
 * back from writePos - 1. Near the buffer start, the window is clipped to index 0.
 */
package app.device.config.processing;

import app.core.Channel;

public class PeakAmplitudeBeatProcessor extends Processor {

    public PeakAmplitudeBeatProcessor(String name) {
        super(name);
    }

    @Override
    public ProcessResult process(double currentValue, Channel channel) {
        ProcessResult processResult = new ProcessResult();

        //выбираем окно 1 сек
        double windowSize = 1.0 / channel.getSamplePeriod();
        int stIndex = (int)(channel.writePos - 1 - windowSize);

        if (stIndex < 0) {
            stIndex = 0;
        }

        double maxUp = -Double.MAX_VALUE;
        for (int i = stIndex; i < channel.writePos; i++) {
            if (Math.abs(channel.filteredBuffer[i]) > maxUp) {
                maxUp = Math.abs(channel.filteredBuffer[i]);
            }
        }

        processResult.value = maxUp;
        return processResult;
    }
}
