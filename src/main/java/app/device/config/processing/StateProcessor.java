/*
 * Builds a four-line display for a cuff channel from the extra sensors attached to it, switching
 * between two states on the incoming value. In state 0 it shows extra sensor 0's status message if
 * that message is non-empty. Otherwise it copies the value and unit text of extra sensors 1 to 3
 * into the result lines. A value above 50 moves it to state 1. There it tracks the highest value:
 * while that peak is above 100 but at most 140 it blanks the result lines, and above 140 it relays
 * sensor 0's status. A value of 50 or below returns it to state 0.
 */
package app.device.config.processing;

import app.core.Channel;

public class StateProcessor extends Processor {

    /**
     * 0 while the value has not passed 50, 1 while it stays above 50.
     */
    public int state = 0;
    /**
     * Highest value seen in state 1; reset to 0 on returning to state 0.
     */
    public double maxAbove = 0;
    /**
     * The result lines persist across calls, so readings copied in state 0 stay shown until state
     * 1 blanks them.
     */
    public String line1 = "";
    public String line2 = "";
    public String line3 = "";

    @Override
    public ProcessResult process(double value, Channel channel) {
        ProcessResult result = new ProcessResult();
        result.value = value;

        // Four slots are created first so the set calls at the end can replace them by index.
        result.lines.add("");
        result.lines.add("");
        result.lines.add("");
        result.lines.add("");

        // Default status, kept unless sensor 0 reports a non-empty message in the branches that
        // read it.
        String status = "MESSAGE_INFLATE_THE_CUFF";
        switch (state) {
            case 0:
                if (channel.getExtraSensor(0) != null && !channel.getExtraSensor(0).statusMessage.isEmpty()) {
                    status = channel.getExtraSensor(0).statusMessage;
                } else {
                    if (channel.getExtraSensor(1) != null && channel.getExtraSensor(2) != null && channel.getExtraSensor(3) != null) {
                        line1 = channel.getExtraSensor(1).getValueText() + " " + channel.getExtraSensor(1).getSiUnitName();
                        line2 = channel.getExtraSensor(2).getValueText() + " " + channel.getExtraSensor(2).getSiUnitName();
                        line3 = channel.getExtraSensor(3).getValueText() + " " + channel.getExtraSensor(3).getSiUnitName();
                    }
                }
                if (value > 50) state = 1;
                break;
            case 1:
                if (value > 50) {
                    if (maxAbove < value) {
                        maxAbove = value;
                    }
                    if (maxAbove > 140) {
                        if (channel.getExtraSensor(0) != null && !channel.getExtraSensor(0).statusMessage.isEmpty()) {
                            status = channel.getExtraSensor(0).statusMessage;
                        }
                    } else {
                        if (maxAbove > 100) {
                            line1 = "";
                            line2 = "";
                            line3 = "";
                        }
                    }
                } else {
                    state = 0;
                    maxAbove = 0;
                }
                break;
        }
        result.lines.set(0, status);
        result.lines.set(1, line1);
        result.lines.set(2, line2);
        result.lines.set(3, line3);
        return result;
    }

    public StateProcessor(String name) {
        super(name);
    }
}
