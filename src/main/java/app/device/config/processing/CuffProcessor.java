/*
 * Estimates systolic and diastolic pressure and pulse rate from a stream of cuff pressure samples,
 * one sample per call to process. Each sample is mapped back from SI units and passed through two
 * cascaded biquad filters, whose output is the pulse signal. That signal drives a state machine
 * held in the public fields. While the pressure keeps reaching new maxima it only tracks the
 * maximum. Once the maximum has passed 100 and more than 1500 further samples bring no new
 * maximum, it records one amplitude per beat. When the pressure falls below 40, it analyses those
 * beats and resets. History persists between calls, so one instance must receive one channel's
 * samples in order.
 */
package app.device.config.processing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.core.Channel;
import app.util.NumberUtil;

public class CuffProcessor extends Processor {

    /**
     * Filter histories: index 0 holds the current sample and 1 and 2 the two before it. All start
     * at zero, so the first outputs are computed as if earlier samples were zero.
     */
    public double[] stage1Output = new double[3];
    public double[] stage2Output = new double[3];

    public double[] stage1Input = new double[3];
    public double[] stage2Input = new double[3];

    /**
     * times holds the feed-forward coefficients applied to inputs and levels the feedback
     * coefficients applied to past outputs; levels[0] is never read, since the recurrence assumes
     * it is 1.
     */
    public SampleWindow stage1Filter = new SampleWindow() {{
        this.times = new double[]{0.997780979, -1.99556196, 0.997780979};
        this.levels = new double[]{1, -1.99555707, 0.995566905};
    }};

    public SampleWindow stage2Filter = new SampleWindow() {{
        this.times = new double[]{0.000241359114, 0.000482718227, 0.000241359114};
        this.levels = new double[]{1, -1.95557833, 0.956543744};
    }};

    /**
     * Highest pressure since the last reset; each strictly higher sample resets idleCount to 0.
     */
    public double maxPressure = 0D;
    /**
     * Counts samples without a new maximum once maxPressure exceeds 100; past 1500 the deflation
     * branch takes over, and there it no longer grows.
     */
    public int idleCount = 0;
    public double minSignal = 0D;
    public double peakAmplitude = 0D;
    /**
     * Beat detector state: a beat starts when the signal rises above 0.3, its peak is tracked
     * while the signal stays positive, and its trough while the signal stays below 0.02.
     */
    public boolean inPositivePhase = true;
    public boolean pulseStarted = false;
    public int startSample = 0;
    public double peakPressure;

    /**
     * Scratch values for interpolation: the p fields hold the time fields and the t fields the
     * amplitudes of the two beats that bracket a threshold.
     */
    public double pSys = 0D;
    public double pDia = 0D;
    public double tSys = 0D;
    public double tDia = 0D;

    /**
     * Samples since the last analysis; each beat's start index is counted in these units.
     */
    public int sampleCount = 0;
    public String message = "";
    public double pulseRate = Double.NaN;
    public double systolic = Double.NaN;
    public double diastolic = Double.NaN;

    /**
     * One entry per completed beat, in arrival order.
     */
    public List<TimedValue> peaks = new ArrayList<>();
    /**
     * Gaps between consecutive beat start indexes, rebuilt during analysis.
     */
    public List<Integer> intervals = new ArrayList<>();

    @Override
    public ProcessResult process(double value, Channel channel) {
        ProcessResult result = new ProcessResult();
        result.lines = new ArrayList<>();
        result.value = value;

        // Undo the SI conversion so that filtering and all thresholds below work on the channel's
        // unscaled value; e.g. with add 0 and mult 2, a value of 100 becomes 50. Results are
        // mapped back the same way when formatted.
        double pressure = (value - channel.getSiAddAt(channel.config.modeIndex)) / channel.getSiMultAt(channel.config.modeIndex);
        // Two cascaded second-order IIR filters extract the pulse oscillations from the cuff pressure
        for (int k = 2; k > 0; k--) {
            stage1Input[k] = stage1Input[k - 1];
            stage1Output[k] = stage1Output[k - 1];
        }
        // History is shifted before the new sample is stored. The recurrence is y0 = b0*x0 + b1*x1
        // + b2*x2 - a1*y1 - a2*y2, with b taken from times and a from levels.
        stage1Input[0] = pressure;
        stage1Output[0] = stage1Filter.times[0] * stage1Input[0];
        for (int k = 1; k <= 2; k++) {
            stage1Output[0] += stage1Filter.times[k] * stage1Input[k] - stage1Filter.levels[k] * stage1Output[k];
        }
        for (int k = 2; k > 0; k--) {
            stage2Input[k] = stage2Input[k - 1];
            stage2Output[k] = stage2Output[k - 1];
        }
        // The second stage filters the first stage's output, not the raw pressure.
        stage2Input[0] = stage1Output[0];
        stage2Output[0] = stage2Filter.times[0] * stage2Input[0];
        for (int k = 1; k <= 2; k++) {
            stage2Output[0] += stage2Filter.times[k] * stage2Input[k] - stage2Filter.levels[k] * stage2Output[k];
        }
        double heartSignal = stage2Output[0];
        channel.derivedValue = heartSignal;

        // Equal readings do not reset the count, only a strictly higher one. This also applies
        // during deflation, where it sends control back to the inflation branch and discards the
        // collected beats.
        if (pressure > maxPressure) {
            maxPressure = pressure;
            idleCount = 0;
        }
        // Deflation branch: earlier results are cleared on every sample, so readings from a
        // previous measurement are not shown during a new one.
        if (idleCount > 1500) {
            message = "MESSAGE_IN_PROGRESS";
            systolic = Double.NaN;
            diastolic = Double.NaN;
            pulseRate = Double.NaN;

            // A beat passes through three steps: it starts when the signal first exceeds 0.3, its
            // peak is tracked while the signal stays above 0, and its trough is tracked while the
            // signal stays below 0.02. The first sample at or above 0.02 closes the beat.
            if (inPositivePhase) {
                if (!pulseStarted) {
                    if (heartSignal > 0.3) {
                        pulseStarted = true;
                        // The trough starts at 0, so a beat's amplitude is never smaller than its
                        // peak.
                        minSignal = 0D;
                        peakAmplitude = heartSignal;
                        startSample = sampleCount;
                    }
                } else if (heartSignal > 0) {
                    if (peakAmplitude < heartSignal) {
                        peakAmplitude = heartSignal;
                        peakPressure = pressure;
                    }
                } else {
                    inPositivePhase = false;
                }
            } else if (heartSignal < 0.02f) {
                if (minSignal > heartSignal) {
                    minSignal = heartSignal;
                }
            } else {
                inPositivePhase = true;
                pulseStarted = false;
                // Amplitude is peak to trough, e.g. peak 1.2 and trough -0.5 give 1.7; the stored
                // pressure is the peak pressure minus that amplitude.
                peakAmplitude = peakAmplitude - minSignal;
                peaks.add(new TimedValue(peakAmplitude, peakPressure - peakAmplitude, startSample));
            }

            // Below 40 the cuff is treated as deflated: the collected beats are analysed, then
            // state is reset for the next measurement whatever the outcome.
            if (pressure < 40) {

                analysis:
                if (peaks.size() > 7) {

                    double max = 0;
                    for (TimedValue p : peaks) {
                        if (p.value > max) {
                            max = p.value;
                        }
                    }

                    // Last index whose amplitude matches the maximum within 0.0001, so among equal
                    // maxima the later beat wins.
                    int maxIndex = 0;
                    for (int i = 0; i < peaks.size(); i++) {
                        if (Math.abs(peaks.get(i).value - max) < 0.0001) {
                            maxIndex = i;
                        }
                    }

                    for (int i = 1; i < peaks.size(); i++) {
                        int dt = peaks.get(i).index - peaks.get(i - 1).index;
                        intervals.add(dt);
                    }
                    Collections.sort(intervals);

                    // Median gap between beat starts, plus the exclusive range l..h of gaps
                    // accepted later; for m = 100, l = 25 + 50 = 75 and h = 50 + 100 = 150, with
                    // integer division rounding each part down.
                    int m = intervals.get(intervals.size() / 2);
                    int l = m / 4 + m / 2;
                    int h = m / 2 + m;

                    // Walking left from the strongest beat, the first gap longer than 1.5 times
                    // the median drops every beat before that gap, keeping only the regular run
                    // that leads to the maximum.
                    for (int i = maxIndex; i > 0; i--) {
                        if (peaks.get(i).index - peaks.get(i - 1).index > m * 1.5) {
                            peaks.subList(0, i).clear();
                            break;
                        }
                    }

                    // Drop beats weaker than a tenth of the maximum; i-- re-checks the element
                    // that slid into the removed slot.
                    for (int i = 0; i < peaks.size(); i++) {
                        if (peaks.get(i).value < max / 10) {
                            peaks.remove(i--);
                        }
                    }

                    // Removals shift positions, so the strongest beat's index is found again.
                    for (int i = 0; i < peaks.size(); i++) {
                        if (Math.abs(peaks.get(i).value - max) < 0.0001) {
                            maxIndex = i;
                        }
                    }

                    intervals.clear();
                    // Only gaps strictly inside (l, h) count toward the rate, so gaps far from the
                    // median are ignored.
                    for (int i = 1; i < peaks.size(); i++) {
                        int dt = peaks.get(i).index - peaks.get(i - 1).index;
                        if (dt > l && dt < h) {
                            intervals.add(dt);
                        }
                    }
                    if (intervals.isEmpty()) {
                        message = "MESSAGE_SHORT_DURATION";
                        break analysis;
                    }
                    int sum = 0;
                    for (Integer dt : intervals) {
                        sum += dt;
                    }
                    // Integer arithmetic equal to 60000 divided by the mean accepted gap,
                    // truncated: gaps of 1000 and 1000 give 2 * 600000 / 2000 / 10 = 60.
                    pulseRate = intervals.size() * 600 * 1000 / sum / 10;

//                  Поиск ударов сердца вправо и влево от полученного по максимуму максимального удара
                    double rSys = 0.7 * max;
                    // The left-side search below uses 0.35 of the maximum amplitude and the
                    // right-side search uses 0.7 of it.
                    double rDia = 0.35 * max;
                    pSys = 0.0;
                    pDia = 0.0;
                    tSys = 0.0;
                    tDia = 0.0;

//                  Поиск систолического ударв
                    for (int i = maxIndex - 1; i >= 0; i--) {
                        // The first beat left of the maximum that falls below rDia, together with
                        // its right neighbour, brackets that threshold.
                        if (peaks.get(i).value < rDia) {
                            pSys = peaks.get(i).time;
                            pDia = peaks.get(i + 1).time;
                            tSys = peaks.get(i).value;
                            tDia = peaks.get(i + 1).value;
                            break;
                        }
                    }

                    // No beat on the left fell below the threshold, so a virtual zero-amplitude
                    // beat is placed one step before the first, at twice the first time minus the
                    // second.
                    if (pSys == 0.0) {
                        pSys = peaks.get(0).time * 2 - peaks.get(1).time;
                        pDia = peaks.get(0).time;
                        tSys = 0.0;
                        tDia = peaks.get(0).value;
                    }

                    // Linear interpolation of the time fields at amplitude rDia: times 120 and 110
                    // with amplitudes 0.2 and 0.6 and rDia 0.35 give 120 + 0.15 * (110 - 120) /
                    // 0.4 = 116.25.
                    systolic = pSys + (rDia - tSys) * (pDia - pSys) / (tDia - tSys);

//                  поиск диастолических ударов
                    pSys = 0.0;
                    pDia = 0;
                    tSys = 0.0;
                    tDia = 0;

                    // Mirror search on the right: the first beat below rSys and its left neighbour
                    // bracket 0.7 of the maximum, and the same interpolation gives diastolic.
                    for (int i = maxIndex + 1; i < peaks.size(); i++) {
                        if (peaks.get(i).value < rSys) {
                            pSys = peaks.get(i - 1).time;
                            pDia = peaks.get(i).time;
                            tSys = peaks.get(i - 1).value;
                            tDia = peaks.get(i).value;
                            break;
                        }
                    }

                    // The fallback mirrors the left one, with a zero-amplitude point one step past
                    // the last beat.
                    if (pSys == 0.0) {
                        pSys = peaks.get(peaks.size() - 1).time;
                        pDia = peaks.get(peaks.size() - 1).time * 2 - peaks.get(peaks.size() - 2).time;
                        tSys = peaks.get(peaks.size() - 1).value;
                        tDia = 0.0;
                    }

                    diastolic = pSys + (rSys - tSys) * (pDia - pSys) / (tDia - tSys);
                    // A finished analysis asks for the next inflation; the three values stay shown
                    // until the next deflation branch clears them.
                    message = "MESSAGE_INFLATE_THE_CUFF";
                } else {
                    message = "MESSAGE_SHORT_DURATION";
                    systolic = Double.NaN;
                    diastolic = Double.NaN;
                    pulseRate = Double.NaN;
                }

                // The reset runs after every outcome, including the break out of analysis, so the
                // next measurement starts from zero.
                maxPressure = 0D;
                idleCount = 0;
                peaks.clear();
                intervals.clear();

                sampleCount = 0;
                inPositivePhase = true;
                pulseStarted = false;
                minSignal = 0D;
                peakAmplitude = 0D;
            }
        } else {
            // idleCount only advances once the maximum has passed 100, so low-pressure readings
            // never start a measurement.
            if (maxPressure > 100) idleCount++;
            // Beats collected so far are discarded whenever this branch runs.
            peaks.clear();
            intervals.clear();
            if (pressure > 150) {
                message = "MESSAGE_THE_CUFF_IS_INFLATED";
            } else if (pressure > 50 || message.isEmpty()) {
                message = "MESSAGE_INFLATE_THE_CUFF";
            }
        }
        sampleCount++;

        // Four lines in fixed order: message, systolic, diastolic and pulse rate, each left blank
        // while its value is NaN.
        result.lines.add(message);
        if (Double.isNaN(systolic)) {
            result.lines.add("");
        } else {
            result.lines.add(NumberUtil.formatRounded(systolic * channel.getSiMultAt(channel.config.modeIndex) + channel.getSiAddAt(channel.config.modeIndex), 2, false) + " " + channel.getSiUnitName());
        }
        if (Double.isNaN(diastolic)) {
            result.lines.add("");
        } else {
            result.lines.add(NumberUtil.formatRounded(diastolic * channel.getSiMultAt(channel.config.modeIndex) + channel.getSiAddAt(channel.config.modeIndex), 2, false) + " " + channel.getSiUnitName());
        }
        if (Double.isNaN(pulseRate)) {
            result.lines.add("");
        } else {
            result.lines.add(NumberUtil.formatRounded(pulseRate, 2, false) + " уд/мин");
        }

        return result;
    }

    public CuffProcessor(String name) {
        super(name);
    }


}
