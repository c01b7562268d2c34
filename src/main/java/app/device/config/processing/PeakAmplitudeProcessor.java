/*
 * Outputs, on each call, the largest absolute filtered value over about the last 60 seconds of the
 * channel's buffer, ignoring the sample passed in. E.g. a period of 0.01 s reaches 6000 samples
 * back from writePos - 1. If writePos is 0, nothing is scanned and -Double.MAX_VALUE is returned.
 */
package app.device.config.processing;

import app.core.Channel;

public class PeakAmplitudeProcessor extends Processor {

    public PeakAmplitudeProcessor(String name) {
        super(name);
    }


    @Override
    public ProcessResult process(double currentValue, Channel channel) {
        ProcessResult processResult = new ProcessResult();

        //выбираем окно 60 сек
        double windowSize = 60.0 / channel.getSamplePeriod();
        int stIndex = (int) (channel.writePos - 1 - windowSize);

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
