/*
 * Turns a signed breathing signal, fed one sample per call, into a breath rate. Positive samples
 * count as inhalation and the rest as exhalation. Within a phase, it tracks the most extreme
 * sample beyond the threshold and a rectangle integral of the above-threshold samples. When the
 * sign flips, it appends that extreme to a peak array and calls computeRate, whose result becomes
 * the call's output. computeRate averages recent peak spacings into per-minute rates and recent
 * integrals into averages, then combines them according to the processor's name. All state lives
 * in fields between calls, so one instance follows one stream.
 */
package app.device.config.processing;

import lib.geo.Point;
import app.core.Channel;
import java.util.Arrays;

public class BreathRateProcessor extends Processor {

    /**
     * -1 while waiting for start, 0 during inhalation, 1 during exhalation; once left, -1 is never
     * re-entered.
     */
    public int state = -1;
    /**
     * Write position of the last stored peak; the large negative start makes the 5-second gap
     * check fire on early calls until a peak is stored.
     */
    public int beatIndex = -5000;

    /**
     * Breaths per minute from peak spacing; stay 0 until two peaks of that kind exist, and are
     * reset to 0 after a gap.
     */
    public double fallingRate = 0;
    public double risingRate = 0;

    /**
     * Magnitude a sample must exceed to count toward a peak or an integral; overwritten from
     * channel coefficients by the three named variants.
     */
    public double breathThreshold = 15;
    /**
     * Number of recent intervals and integrals averaged in computeRate.
     */
    public int breathsForRate = 5;

    //данные вычисления временных интервалов
    public Point pendingRise = new Point(-1, 0);//отложеный максимум, пока не перейдем к выдоху
    /**
     * Both pending points go back to X -1, Y 0 after each phase change; a Y still 0 at the next
     * change means no sample passed the threshold, so no peak is stored.
     */
    public Point pendingFall = new Point(-1, 0);//отложеный минимум, пока не перейдем к вдоху

    public Point[] risingPeaks = new Point[0];//массив вдохов -> формат X-индекс пика, Y-величина пика
    public Point[] fallingPeaks = new Point[0];//массив выдохов -> формат X-индекс пика, Y-величина пика

    //интеграл сигнала за вдох и за выдох
    public double risingIntegral = 0;
    public double fallingIntegral = 0;
    /**
     * Index of the previous above-threshold sample in the current phase; -1 after a phase change
     * so the first such sample adds nothing to the integral.
     */
    public int filtPrev = -1;

    /**
     * One integral per completed phase, appended in computeRate; these arrays are not cleared by
     * the gap reset.
     */
    public double[] risingIntervals = new double[0];
    public double[] fallingIntervals = new double[0];

    public double risingAverage = 0;
    public double fallingAverage = 0;
    /**
     * Scale and offset used by the BreathRateB and BreathRateC outputs.
     */
    public double Kdelta = 1;
    public double Cdelta = 0;
    public BreathRateProcessor (String name) {
        super(name);
    }

    @Override
    public ProcessResult process(double currentValue, Channel channel) {
        ProcessResult processResult = new ProcessResult();

        // Coefficients are reread on every call, so channel changes apply at once; other names
        // keep the field defaults.
        if (name.equals("BreathRateA")) {
            breathThreshold = channel.getCoefD();
            breathsForRate = (int) channel.getCoefF();
        } else if (name.equals("BreathRateB")) {
            breathThreshold = channel.getCoefD();
            Kdelta = channel.getCoefE();
            Cdelta = channel.getCoefF();
        } else if (name.equals("BreathRateC")) {
            breathThreshold = channel.getCoefD();
            Kdelta = channel.getCoefE();
            breathsForRate = (int) channel.getCoefF();
        }


        // Until the channel is both pending and set to calc zero on start, the raw sample passes
        // through unchanged.
        if (state == -1) {//запуск
            if (channel.isPending() && channel.isCalcZeroOnStart()) {
                state = 0;
            } else {
                processResult.value = currentValue;
                return processResult;//иначе ждем инициализацию
            }
        }

        // Samples since the last peak, times sample period, gives seconds; e.g. period 0.01 s and
        // 600 samples is 6 s, so the output is 0 and peak lists are cleared, though a peak stored
        // later in the same call overwrites the 0.
        double dif =  channel.writePos - beatIndex;
        if (dif * channel.getSamplePeriod() > 5) {//более 5 сек без событий - сброс
            processResult.value = 0;

            risingPeaks = new Point[0];
            fallingPeaks = new Point[0];

            fallingRate = 0;
            risingRate = 0;
        }

        if (currentValue > 0)//обычное состояние вдоха
        {
            // A positive sample after exhalation closes that phase; returning here keeps this
            // sample out of the new phase's maximum and integral.
            if (state != 0) {//переход из выдоха: сохраняем пик выдоха
                filtPrev = -1;
                if (pendingFall.Y != 0)//если не ноль, иначе пропускаем ошибочные значения
                {
                    //карта событий
                    beatIndex = channel.writePos-1;
                    // Arrays grow by one copy per peak, keeping time order; the pending point is
                    // copied field by field, then replaced, so the stored point is not changed by
                    // later tracking.
                    fallingPeaks = Arrays.copyOf(fallingPeaks, fallingPeaks.length + 1);
                    fallingPeaks[fallingPeaks.length - 1] = new Point();
                    fallingPeaks[fallingPeaks.length - 1].X = pendingFall.X;
                    fallingPeaks[fallingPeaks.length - 1].Y = pendingFall.Y;
                    pendingFall = new Point(-1, 0);
                    processResult.value = computeRate(false, channel.getSamplePeriod());
                }
                fallingIntegral = 0;
                state = 0;
                return processResult;
            }

            if (currentValue > breathThreshold) {
                if (filtPrev != -1) {//если предыдущей точки нет, то и интеграл не считаем
                    // Sample value times the gap in samples to the previous above-threshold sample
                    // times the period, with writePos - 1 as this sample's index; e.g. 20 × 3 ×
                    // 0.02 = 1.2.
                    risingIntegral += currentValue * (channel.writePos-1 - filtPrev) * channel.getSamplePeriod();//интеграл прямоугольником
                }
                filtPrev = channel.writePos - 1;
            }

            if (currentValue > breathThreshold)//тест на порог
            {
                // Strict comparison keeps the earliest sample of equal maxima.
                if (pendingRise.Y < currentValue)//ищем максимум
                {
                    pendingRise.X = channel.writePos - 1;
                    pendingRise.Y = currentValue;
                }
            }
        }
        else//обычное состояние выдоха
        {

            // A zero sample also counts as exhalation and closes inhalation here.
            if (state == 0) {//переход из вдоха: сохраняем пик вдоха
                filtPrev = -1;

                if (pendingRise.Y != 0)//если не ноль, иначе пропускаем ошибочные значения
                {
                    //карта событий

                    beatIndex = channel.writePos-1;

                    risingPeaks = Arrays.copyOf(risingPeaks, risingPeaks.length + 1);
                    risingPeaks[risingPeaks.length - 1] = new Point();
                    risingPeaks[risingPeaks.length - 1].X = pendingRise.X;
                    risingPeaks[risingPeaks.length - 1].Y = pendingRise.Y;
                    pendingRise = new Point(-1, 0);

                    processResult.value = computeRate(true, channel.getSamplePeriod());
                }
                risingIntegral = 0;
                state = 1;
                return processResult;
            }

            if (currentValue < -breathThreshold) {
                if (filtPrev != -1) {//если предыдущей точки нет, то и интеграл не считаем
                    // Absolute value keeps the exhalation integral positive like the inhalation
                    // one.
                    fallingIntegral += Math.abs(currentValue) * (channel.writePos-1 - filtPrev) * channel.getSamplePeriod(); //интеграл прямоугольником
                }

                filtPrev = channel.writePos-1;
            }

            if (currentValue < -breathThreshold)//тест на порог
            {
                // pendingFall.Y starts at 0, so any sample below -breathThreshold replaces it
                // first; strict comparison keeps the earliest minimum.
                if (pendingFall.Y > currentValue)//тест если ниже значения
                {
                    pendingFall.X = channel.writePos - 1;
                    pendingFall.Y = currentValue;
                }
            }
        }


        return processResult;
    }

    /**
     * Updates the rate and integral average for the phase that just ended, then returns the
     * combined output for this processor's name.
     */
    public final double computeRate (boolean rising, double samplePeriod) {
        int count = 0;
        if (rising) {
            // With fewer than two peaks, the previous rate (0 after a reset) is kept.
            if (risingPeaks.length > 1)//среднее по последним интервалам между пиками
            {
                risingRate = 0;
                int i = risingPeaks.length - 1;
                // Sums up to breathsForRate gaps between consecutive peaks, newest first; e.g.
                // peaks at 100, 350, 600 with period 0.01 s give a mean of 250 samples = 2.5 s, so
                // 60 / 2.5 = 24 per minute.
                while ((i > 0) && (count < breathsForRate)) {
                    risingRate += risingPeaks[i].X - risingPeaks[i - 1].X;
                    count++;
                    i--;
                }
                risingRate = 60.0 / ((risingRate / count) * samplePeriod);
            }
            // The integral is appended even when too few peaks exist to give a rate.
            risingIntervals = Arrays.copyOf(risingIntervals, risingIntervals.length + 1);
            risingIntervals[risingIntervals.length - 1] = risingIntegral;

            if (risingIntervals.length > 1) {
                risingAverage = 0;
                int distance = 0;//на сколько отходим назад - но не раньше 0!
                int i = risingIntervals.length - 1;
                // Unlike the gap loop, i goes down to 0, since each entry is a value rather than a
                // difference, so up to breathsForRate integrals are averaged.
                while ((i >= 0) && (distance < breathsForRate)) {
                    risingAverage += risingIntervals[i];
                    distance++;
                    i--;
                }
                risingAverage = risingAverage / distance;
            }
        } else {//falling - аналогично rising
            if (fallingPeaks.length > 1) {
                fallingRate = 0;
                int i = fallingPeaks.length - 1;
                while ((i > 0) && (count < breathsForRate)) {
                    fallingRate += fallingPeaks[i].X - fallingPeaks[i - 1].X;
                    count++;
                    i--;
                }
                fallingRate = 60.0 /((fallingRate / count) * samplePeriod);
            }

            fallingIntervals = Arrays.copyOf(fallingIntervals, fallingIntervals.length + 1);
            fallingIntervals[fallingIntervals.length - 1] = fallingIntegral;
            if (fallingIntervals.length > 1) {
                fallingAverage = 0;
                int distance = 0;//на сколько отходим назад - но не раньше 0!
                int i = fallingIntervals.length - 1;
                while ((i >= 0) && (distance < breathsForRate)) {
                    fallingAverage += fallingIntervals[i];
                    distance++;
                    i--;
                }
                fallingAverage = fallingAverage / distance;
            }
        }


        double outV = Double.NaN;
// BreathRateA returns the mean of both rates; a name matching none of the three returns NaN.
if (name.equals("BreathRateA"))
        {
    outV = (fallingRate + risingRate) / 2.0;
}
else if (name.equals("BreathRateB"))
{
    //частота, умноженная на средний интеграл с поправкой Kdelta, Cdelta
    double meanIntegral = (fallingAverage + risingAverage) / 2.0;
    // At 1000 or more, the mean integral is scaled and shifted; below, the shift is folded into
    // the factor as Cdelta/1000. E.g. Kdelta 1, Cdelta 50: 2000 becomes 2050, and 500 becomes 1.05
    // × 500 = 525; either is then multiplied by the mean rate.
    if (meanIntegral >= 1000)
    {

        meanIntegral = meanIntegral * Kdelta + Cdelta;
        outV = (fallingRate + risingRate) / 2.0  *meanIntegral;
    }
    else
    {
        meanIntegral = (Kdelta+ Cdelta/1000.0)  *meanIntegral;
        outV = (fallingRate + risingRate) / 2.0  *meanIntegral;
    }
}
else if (name.equals("BreathRateC"))
{
    // BreathRateC gives a value only once both rates are nonzero; otherwise NaN.
    if ((fallingRate != 0) && (risingRate != 0))
        outV = (fallingRate + risingRate) * Kdelta / 2.0;
}
    return outV;
    }
}
