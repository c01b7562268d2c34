/*
 * Base for named processors that turn each channel sample into a ProcessResult through process.
 */
package app.device.config.processing;

import app.core.Channel;

public abstract class Processor {

    public String name = "";

    public abstract ProcessResult process(double value, Channel channel);

    public Processor(String name) {
        this.name = name;
    }
}
