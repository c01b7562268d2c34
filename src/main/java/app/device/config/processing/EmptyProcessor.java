/*
 * Ignores its input and returns a new ProcessResult with nothing set.
 */
package app.device.config.processing;

import app.core.Channel;

public class EmptyProcessor extends Processor {

    public EmptyProcessor(String name) {
        super(name);
    }


    @Override
    public ProcessResult process(double currentValue, Channel channel) {
        return new ProcessResult();
    }
}
